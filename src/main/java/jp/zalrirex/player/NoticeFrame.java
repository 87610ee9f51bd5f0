/*
 * Pops up a separate window that lists text lines and sizes itself to fit them, becoming visible
 * as soon as it is constructed. Closing the window or clicking in it hides it. When a link is
 * given, the cursor turns to a hand and the click also opens the link through the applet's
 * tracker.
 */
package jp.zalrirex.player;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;

public
class NoticeFrame extends Frame
{
/*--------------------------------------------------------------------------------*
 * Reference back to enclosing applet.						*
 *--------------------------------------------------------------------------------*/
	private VideoApplet	applet	= null;
	private String[]	lines	= null;
	private String		linkUrl	= null;
	/**
	 * Set by mouseDown and never cleared, so after one press every later mouseUp hides the frame.
	 */
	private boolean		mousePressed	= false;
	
	public boolean handleEvent (Event evt)
	{
		if (evt.id == Event.WINDOW_DESTROY)
		{
			hide ();
			return true;
		}
		return super.handleEvent(evt);
	}
	public boolean mouseMove (Event event, int x, int y)
	{
		if (linkUrl != null)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		return true;
	}
	public boolean mouseUp (Event event, int x, int y)
	{
		// Returning false leaves the event unhandled by this frame.
		if (mousePressed == false)
		{
			/*
			 *	mouse down event has been eaten...
			 */
			return false;
		}
		hide ();
		if (linkUrl != null)
		{
			applet.tracker.openTrackingLink (linkUrl, "_blank", 2);
		}
		return true;
	}
	public boolean mouseDown (Event event, int x, int y)
	{
		mousePressed	= true;
		return true;
	}
/*--------------------------------------------------------------------------------*
 * Paint method. Draw the notice lines and fit the frame to them.		*
 *--------------------------------------------------------------------------------*/
	public void paint (Graphics g)
	{
		g.setColor (Color.black);
		g.setFont (new Font ("monospaced", Font.PLAIN , 12));
		FontMetrics	fm	= g.getFontMetrics ();
		// Lines must not be null; an empty array gives a 50 by 85 frame.
		int			size	= lines.length;
		int			m		= 0;
		int			w;
		for (int i = 0; i < size; i++)
		{
			if ((w = fm.stringWidth (lines[i])) > m)
			{
				m	= w;
			}
		}
		// Width is the widest line plus 25 pixels on each side; height is 85 plus one line height
		// per line, so three 15-pixel lines with a widest line of 200 give 250 by 130.
		resize (50 + m, 60 + 25 + fm.getHeight () * size);
		for (int i = 0; i < size; i++)
		{
			// Line i sits on the baseline at 50 plus i line heights, 25 pixels from the left.
			g.drawString (lines[i], 25, 50 + fm.getHeight () * i);
		}
	}

/*--------------------------------------------------------------------------------*
 * Create the notice frame and show it.						*
 *--------------------------------------------------------------------------------*/
	public NoticeFrame (VideoApplet applet, String title, String[] lines, String linkUrl)
	{
		setTitle (title);
		this.lines			= lines;
		this.applet			= applet;
		this.linkUrl		= linkUrl;
		// Starting size, used until the first paint refits the frame to the text.
		resize (422, 184);
		setBackground (Color.white);
		setForeground (Color.black);
		show ();
	}
}
