package jp.zalrirex.player;

/**
 * Class EventPostThread posts a single event with code 0
 * to the applet's event queue.
 */
class EventPostThread extends Thread
{
	private final VideoApplet applet;

	/**
	 * Runs once per thread start and posts a single START reader event, with this thread as the
	 * source.
	 */
	public void run()
	{
		VideoApplet.getEventQueue(applet).fireEvent(new ReaderEvent(this, ReaderEvent.START));
	}
	
	EventPostThread(VideoApplet applet, String name)
	{
		super(name);
		this.applet = applet;
	}
}
