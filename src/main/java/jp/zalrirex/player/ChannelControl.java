/*
 * Panel that shows a channel-selection image and turns clicks on its regions into clip changes.
 * init reads the applet parameter "channel" as a comma list: an image path, a position word, x, y,
 * width and height of the background crop, then x, y, width and height of a highlight sheet.
 * Parameters channel1, channel2 and so on each give a numeric channel name and a hit rectangle. A
 * click calls playClip with that number, a CLIP_START event records the selected channel, and
 * paint draws that channel's highlight crop over the background through a back buffer.
 */
package jp.zalrirex.player;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.EventObject;
import java.util.StringTokenizer;
import java.util.Vector;

public class ChannelControl extends BasePanel
{
	/**
	 * One-based channel number, matching the order of the channelN parameters; -1 means no channel
	 * is selected.
	 */
	private int selectedChannel;
	/**
	 * Crops of the highlight sheet, one per hit rectangle, taken at the rectangle's own
	 * coordinates, so the sheet is laid out like the panel.
	 */
	private Image[] channelImages;
	private Image background = null;
	private Vector hitRects;
    private Vector channelNames;
    private int channelCount;
    private Image backBuffer;
    private Image highlightSheet;
    Thread thread;
	
	public void setActive(boolean flag)
    {
    }
    
    public boolean mouseMove(Event event, int x, int y)
    {
		Rectangle rect;
		
		// Returns on the first rectangle under the pointer with a hand cursor; rectangles checked
		// before it reset the cursor to default.
		for(int index=0;index< channelCount;index++)
		{
			try
        	{
                rect = (Rectangle)hitRects.elementAt(index);
                if(rect.contains(x, y)&& !applet.videoPlayer.isBuffering() )
                {
                	setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                	return true;
                }
                else
                	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            catch(Exception exception)
            {
            }
		}
        return true;
    }
    
    public boolean mouseDown(Event event, int x, int y)
    {
    	Rectangle rect;
    	
        setRepaintFlag(true);
        
    	// Clicks are ignored while the player is buffering.
    	if(!applet.videoPlayer.isBuffering())
    	{
    			for(int index=0;index < channelCount;index++)
    			{
    				rect = (Rectangle)hitRects.elementAt(index);
    				if( rect.contains(x, y))
    				{
		    			try 
		    			{
		    				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    			} catch(Exception exception)
		                {
		    			}
    					
		    			// The channel name must be an integer string; Integer.parseInt throws
		    			// NumberFormatException otherwise, and it is not caught here.
		    			selectedChannel=Integer.parseInt((String)this.channelNames.elementAt(index));
    					applet.playClip(selectedChannel);
    					return true;
    				}
    			}
    	}
    	return true;
    }
    
    public void paint(Graphics g)
    {
        if(backBuffer==null)
        	backBuffer = createImage(size().width, size().height);        
        Graphics buffer = backBuffer.getGraphics();
        
        buffer.setColor(Color.white);
        buffer.fillRect(0, 0, size().width, size().height);
        buffer.drawImage(background, 0, 0, this);
      
        // selectedChannel is one-based: a value of 3 draws channelImages[2] at hitRects[2]. It
        // only applies when a highlight sheet exists, because the sheet's width and height were
        // both non-zero.
        if(highlightSheet != null && selectedChannel>0)
    	{
    		Rectangle r = (Rectangle)hitRects.elementAt(selectedChannel-1);    		
    		buffer.drawImage(channelImages[selectedChannel-1],r.x,r.y, this);
    	}
    	g.drawImage(backBuffer, 0, 0, this);
    	buffer.dispose();
    }
    
    public void receiveEvent(EventObject event)
    {
    	if (!(event instanceof ReaderEvent))
            return;
    	
        ReaderEvent request = (ReaderEvent)event;
           
        if(request.code==ReaderEvent.CLIP_START)
        {
        	// The event's timestamp carries the channel number of the clip that started.
        	selectedChannel = (int)request.timestamp;
        }
        repaint();
    }
    
    public void init(VideoApplet applet, EventBroadcaster controller)
    {
     
    	StringTokenizer token;
    	String bg,value;
        int x,y,w,h;
        int cx,cy,cw,ch;
        Image channelMask = null;
        MediaTracker mt = null;
        
        this.applet=applet;
        this.controller=controller;
        value = this.applet.getParameter("channel");
        mt=new MediaTracker(this);
        
        token=new StringTokenizer(value,",");
        
        try
        {
        	value=(String)token.nextElement();
        	// A path starting with "/" is resolved against the player's base URL; any other path
        	// is resolved against the applet code base.
        	if(value.indexOf("/")!=0)
        		bg=this.applet.getCodeBase().toString()+value;
        	else
        		bg=this.applet.videoPlayer.baseUrl+value;
        	channelMask=this.applet.getImage(new URL(bg));
	        mt.addImage(channelMask,0);
        	// Blocks until the image has loaded. Load errors are swallowed, so channelMask may
        	// stay null.
        	mt.waitForAll();
        }
        catch(Exception exception)
        {
        }
        
       
        value=token.nextElement().toString().toLowerCase();
        setPosition(value);
        
        // Parameters are read in this fixed order; a missing or non-numeric field throws, because
        // nothing here catches it.
        x=Integer.parseInt((String)token.nextElement());
        y=Integer.parseInt((String)token.nextElement());
        w=Integer.parseInt((String)token.nextElement());
        h=Integer.parseInt((String)token.nextElement());
        
        cx=Integer.parseInt((String)token.nextElement());
        cy=Integer.parseInt((String)token.nextElement());
        cw=Integer.parseInt((String)token.nextElement());
        ch=Integer.parseInt((String)token.nextElement());
        
        setRect(x,y,w,h);
        reshape(x,y,w,h);
        background = cropImage(channelMask,x,y,w,h);
        if(cw!=0&&ch!=0)
        {
        	highlightSheet=cropImage(channelMask,cx,cy,cw,ch);
        }
        
        this.channelNames= new Vector();
        this.hitRects = new Vector();
        int index=1;
        // Stops at the first missing index, so channel numbering must run from 1 with no gaps.
        while((value=this.applet.getParameter("channel"+index))!=null)
        {
        	token=new StringTokenizer(value,",");
        	this.channelNames.addElement(token.nextElement());
        	this.hitRects.addElement(new Rectangle(Integer.parseInt((String)token.nextElement()),Integer.parseInt((String)token.nextElement()),Integer.parseInt((String)token.nextElement()),Integer.parseInt((String)token.nextElement())));
            index++;
        }
        channelCount=this.channelNames.size();
        if(cw!=0&&ch!=0)// initialize the channel images
    	{
    		this.channelImages=new Image[channelCount];
    		for(index=0;index<channelCount;index++)
    		{
    			Rectangle r = (Rectangle)hitRects.elementAt(index);
    			this.channelImages[index] = cropImage(highlightSheet,r.x,r.y,r.width,r.height);
    		}
    	}
        repaint();
    }
    
    public ChannelControl()
    {
    	 
    	 highlightSheet = null;
         backBuffer = null;
    	 channelCount=0;
    	 channelImages=null;
    	 thread = null;
    	 selectedChannel=-1;
    }
}
