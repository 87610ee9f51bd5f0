package jp.zalrirex.player;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.Vector;

import standin.AppletHost;
import standin.StreamServer;

/**
 * Test helper: a folder served by the stand-in server on loopback, pages opened in the
 * stand-in applet host, and what the applets do recorded.
 */
public class PlayerPage extends AppletHost
{
	/**
	 * Temporary folder the server serves; tests write pages and clips into it.
	 */
	public File dir;
	public StreamServer server;

	/** events of the applets, as {code, timestamp} */
	public Vector events = new Vector();

	/** display texts of the applets (events 18) */
	public Vector messages = new Vector();

	/** documents opened, as "url target" */
	public Vector documents = new Vector();

	private Vector opened = new Vector();

	/**
	 * The real streams are kept so close() can put them back after the constructor redirects them.
	 */
	private PrintStream out = System.out;
	private PrintStream err = System.err;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public PlayerPage() throws IOException
	{
		// One autoflushing stream takes both output and error, so printed() holds everything
		// written so far, in order.
		PrintStream capture = new PrintStream(printed, true);
		// Redirected before the server starts, so its lines are captured too; tests look for lines
		// such as "request: GET ...".
		System.setOut(capture);
		System.setErr(capture);
		dir = Files.createTempDirectory("player").toFile();
		StreamMaker.writeDemo(dir, "");
		server = new StreamServer(dir, dir, 0);
		server.start();
	}

	/** What was printed on standard output and error since the page was made. */
	public String printed()
	{
		return printed.toString();
	}

	public String url(String path)
	{
		// The path is given without a leading slash; the port is whatever the running server
		// reports.
		return "http://127.0.0.1:" + server.getPort() + "/" + path;
	}

	/** Writes a text file into the served folder. */
	public void write(String path, String text) throws IOException
	{
		// Unlike clip(), this makes no folders, so the path's parent must already exist.
		FileOutputStream out = new FileOutputStream(new File(dir, path));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Writes a clip of the first seconds of the demo, with its sound, as dir/path.w0 and .w1. */
	public void clip(String path, int seconds) throws IOException
	{
		File file = new File(dir, path);
		// Clip paths are nested, such as data/cat/clip1/a, so the folders are made first.
		file.getParentFile().mkdirs();
		Vector pictures = StreamMaker.pictures(StreamMaker.media("clip.m4v"), 160, 112, 10);
		// Ten pictures per second. If seconds asks for more than the demo holds, setSize pads with
		// null pictures.
		pictures.setSize(10 * seconds);
		// 8000 mu-law bytes per second. The copy throws if the tone is shorter than that.
		byte[] sound = new byte[8000 * seconds];
		System.arraycopy(StreamMaker.media("tone.ulaw.gz"), 0, sound, 0, sound.length);
		StreamMaker.writeClip(file.getParentFile(), file.getName(), pictures, 160, 112, 10, 1,
				StreamMaker.fa1Header(), sound, 8000);
	}

	/** Opens a page holding these applet tags; returns its applets. */
	public Vector openPage(String tags) throws Exception
	{
		write("page.html", tags);
		Vector applets = open(new URL(url("page.html")));
		// Remembered so close() can stop these applets.
		opened = applets;
		for (int i = 0; i < applets.size(); i++)
		{
			// Only VideoApplets get a listener; other applets on the page are returned but not
			// recorded.
			if (applets.elementAt(i) instanceof VideoApplet)
				VideoApplet.getEventQueue((VideoApplet) applets.elementAt(i)).addListener(new EventReceiver()
				{
					public void receiveEvent(EventObject event)
					{
						if (!(event instanceof ReaderEvent))
							return;
						ReaderEvent e = (ReaderEvent) event;
						// Index 0 is the code and index 1 the timestamp; the wait methods read
						// them this way.
						events.addElement(new long[] {e.code, e.timestamp});
						if (e.code == ReaderEvent.MESSAGE)
							messages.addElement(e.payload);
					}
				});
		}
		return applets;
	}

	/** Opens a page with one VideoApplet of 160x130 and these params. */
	public VideoApplet open(String params) throws Exception
	{
		return open(params, 160, 130);
	}

	/** Opens a page with one VideoApplet of this size and these params. */
	public VideoApplet open(String params, int width, int height) throws Exception
	{
		return (VideoApplet) openPage("<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"" + width
				+ "\" height=\"" + height + "\">" + params + "</applet>").elementAt(0);
	}

	/** Waits up to the given time for an event of this code after the first 'from' events. */
	public boolean waitFor(int code, int from, long millis) throws InterruptedException
	{
		// Polls every 50 ms. Events before index 'from' are ignored, so a test can pass
		// events.size() taken before an action.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			for (int i = from; i < events.size(); i++)
				if (((long[]) events.elementAt(i))[0] == code)
					return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits for an event of this code and timestamp, such as the first picture of a restart (25). */
	public boolean waitForEvent(int code, long timestamp, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			// Scans from the first event, so one recorded before this call also counts.
			for (int i = 0; i < events.size(); i++)
				if (((long[]) events.elementAt(i))[0] == code && ((long[]) events.elementAt(i))[1] == timestamp)
					return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits until the applet's status is this one. */
	public boolean waitForStatus(VideoApplet applet, int status, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (applet.getStatus() != status && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// Checked again after the loop, so a status reached at the deadline still counts.
		return applet.getStatus() == status;
	}

	public void showDocument(URL url, String target)
	{
		// Recorded before the host handles it.
		documents.addElement(url + " " + target);
		super.showDocument(url, target);
	}

	public void close() throws IOException
	{
		// Restored first, so anything printed while stopping goes to the real streams.
		System.setOut(out);
		System.setErr(err);
		server.close();
		// stop the applets as the host does, but give up on one that does not stop
		Thread stopping = new Thread()
		{
			public void run()
			{
				for (int i = 0; i < opened.size(); i++)
				{
					try
					{
						((java.applet.Applet) opened.elementAt(i)).stop();
					}
					catch (RuntimeException e)
					{
						// a clip that never started has no index to clear
					}
				}
			}
		};
		// Daemon and a 5 s join, so an applet whose stop() hangs delays close() by at most 5 s and
		// does not keep the JVM alive.
		stopping.setDaemon(true);
		stopping.start();
		try
		{
			stopping.join(5000);
		}
		catch (InterruptedException e)
		{
		}
		// Disposes every frame in the JVM, not only this page's.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			frames[i].dispose();
	}
}
