package jp.zalrirex.player;

/**
 * <p>Class AppletHolder holds a reference to the video applet.</p>
 */
public class AppletHolder
{
	private final VideoApplet applet;
	
	public AppletHolder(VideoApplet applet)
	{
		this.applet = applet;
	}
}
