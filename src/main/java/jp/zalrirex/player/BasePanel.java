/*
 * Base for the player's AWT panels, which receive events through receiveEvent and have subclasses
 * supply setActive and init. It keeps the drawing state those subclasses share: a bounds
 * rectangle, an offset, an image and graphics pair, a position string, an integer state and a
 * one-shot repaint flag. Callers set values through the setters, and takeRepaintFlag reads the
 * flag and clears it in one step.
 */
package jp.zalrirex.player;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.EventObject;

/*--------------------------------------------------------------------------------*
 *	class: BasePanel                                                   			*
 *--------------------------------------------------------------------------------*/
public abstract class BasePanel extends Panel implements EventReceiver
{

/*--------------------------------------------------------------------------------*
 * Private attributes.											*
 *--------------------------------------------------------------------------------*/
    private Rectangle bounds = null;
    /**
     * One-shot flag: setRepaintFlag raises it and takeRepaintFlag consumes it.
     */
    private boolean repaintPending = false;
    protected int offset = 0;
    protected Image image = null;
    protected Graphics graphics = null;
    protected EventBroadcaster controller;
    /**
     * Stored exactly as passed to setPosition, with no check of the value.
     */
    private String position = "bottom";
    protected VideoApplet applet;
    public boolean enabled = false;
    int state = 0;
    private boolean dirty = false;

	public abstract void receiveEvent (EventObject event);

	/**
	 * Calling paint directly skips the default AWT update, which fills the panel with its
	 * background colour before painting.
	 */
	public void update(Graphics g)
	{
		paint (g);
	}


	/**
	 * Builds a new image from the idw by idh region whose top-left corner is at (idx, idy); for
	 * example (10, 0, 20, 15) yields a 20 by 15 piece starting 10 pixels from the left edge.
	 */
	protected Image cropImage (Image aImage, int idx, int idy, int idw, int idh)
	{
		CropImageFilter crop = new CropImageFilter (idx, idy, idw, idh);
		return createImage (new FilteredImageSource (aImage.getSource (), crop));
	}

   	public void setRect (int x, int y, int width, int height)
    {
        bounds = new Rectangle (x, y, width, height);
    }
    
    public Rectangle getRect ()
    {
        // Returns the stored rectangle itself, so a caller that changes it changes these bounds;
        // before setRect it returns a new empty rectangle at the origin on each call.
        if (bounds != null)
        {
            return bounds;
        }
        else
        {
            return new Rectangle (0, 0,0,0);
        }
    }
    public boolean takeRepaintFlag ()
    {
        // After setRepaintFlag(true), the first call returns true and a second returns false until
        // the flag is raised again.
        boolean	tmp	= repaintPending;
        repaintPending	= false;
        return tmp;
    }
    public void setRepaintFlag (boolean repaintPending)
    {
        this.repaintPending = repaintPending;
    }

	public void setPosition (String position)
	{
		this.position	= position;
	}

	public String getPosition ()
	{
		return this.position;
	}

	public abstract void setActive (boolean active);
		
	public abstract void init (VideoApplet applet, EventBroadcaster listener);

	public void setState (int state)
	{
		this.state	= state;
	}

	/** narrows the panel by the given width (the channel strip beside it) */
	public void setOffset (int width)
	{
		this.offset	= width;
	}


    public BasePanel()
    {
        bounds = null;
        repaintPending = false;
        offset = 0;
        image = null;
        graphics = null;
        state = 0;
        enabled = false;
        dirty = false;
    }

}
