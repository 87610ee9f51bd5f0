package jp.zalrirex.player;

import java.util.EventObject;

/**
 * Class DefaultPlayerListener is a panel that does nothing and ignores all events.
 */
public class DefaultPlayerListener extends BasePanel 
{
	/**
	 * Does nothing.
	 */
	public void setActive(boolean active) {}

	/**
	 * Ignores the event.
	 * @param ev event instance
	 */
	public void receiveEvent(EventObject ev) {}
	
	/**
	 * Does nothing.
	 */
	public void init(VideoApplet applet, EventBroadcaster broadcaster) {}
}
