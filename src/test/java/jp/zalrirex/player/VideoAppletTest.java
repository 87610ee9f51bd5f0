package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.Vector;

import jp.zalrirex.decoder.DecoderState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AppletHost;
import standin.StreamServer;

/**
 * Pages played through the stand-in applet host, over the stand-in server on loopback:
 * VideoApplet, StreamPlayer and VideoStreamLoader joined as the program joins them.
 */
public class VideoAppletTest
{
	File dir;
	StreamServer server;
	Vector events = new Vector();

	@Before
	public void serve() throws Exception
	{
		dir = Files.createTempDirectory("player").toFile();
		StreamMaker.writeDemo(dir, "");
		server = new StreamServer(dir, dir, 0);
		server.start();
	}

	@After
	public void close() throws Exception
	{
		server.close();
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			frames[i].dispose();
	}

	/** Opens a page of these params, records the applet's events and returns the applet. */
	VideoApplet open(String params) throws Exception
	{
		FileOutputStream page = new FileOutputStream(new File(dir, "page.html"));
		page.write(("<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"160\" height=\"130\">"
				+ params + "</applet>").getBytes("UTF-8"));
		page.close();
		VideoApplet applet = (VideoApplet) new AppletHost()
				.open(new URL("http://127.0.0.1:" + server.getPort() + "/page.html")).elementAt(0);
		VideoApplet.getEventQueue(applet).addListener(new EventReceiver()
		{
			public void receiveEvent(EventObject event)
			{
				if (event instanceof ReaderEvent)
					events.addElement(new long[] {((ReaderEvent) event).code, ((ReaderEvent) event).timestamp});
			}
		});
		return applet;
	}

	/** Waits up to the given time for an event of this code; returns its index or -1. */
	int waitFor(int code, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			for (int i = 0; i < events.size(); i++)
				if (((long[]) events.elementAt(i))[0] == code)
					return i;
			Thread.sleep(50);
		}
		return -1;
	}

	@Test
	public void playsTheClipAtItsFrameRateToItsLastPicture() throws Exception
	{
		long start = System.currentTimeMillis();
		VideoApplet applet = open("<param name=\"file\" value=\"demo\">");
		assertTrue("the clip ends", waitFor(20, 20000) >= 0);
		assertTrue("shown at 10 fps", System.currentTimeMillis() - start > 3500);

		int shown = 0;
		long last = -1;
		for (int i = 0; i < events.size(); i++)
		{
			long[] e = (long[]) events.elementAt(i);
			if (e[0] == 17 && e[1] > last)
			{
				shown++;
				last = e[1];
			}
		}
		assertTrue(shown + " pictures shown", shown >= 20);

		// the window holds the clip's last picture
		Vector pictures = StreamMaker.pictures(StreamMaker.media("clip.m4v"), 160, 112, 10);
		DecoderState decoder = new DecoderState();
		decoder.allocate(160, 112, 32);
		int[] expected = new int[160 * 112];
		for (int n = 0; n < pictures.size(); n++)
			decoder.decode((byte[]) pictures.elementAt(n));
		decoder.output(expected, 0);
		BufferedImage window = new BufferedImage(160, 130, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 10; i++)
		{
			applet.paint(window.getGraphics());
			Thread.sleep(50);
		}
		for (int y = 0; y < 112; y += 7)
			for (int x = 0; x < 160; x += 5)
				assertEquals(expected[y * 160 + x] & 0xFFFFFF, window.getRGB(x, y) & 0xFFFFFF);
	}

	@Test
	public void aFileThatNamesNoStreamShowsTheNotFoundPicture() throws Exception
	{
		VideoApplet applet = open("<param name=\"file\" value=\"nosuch\">");
		long end = System.currentTimeMillis() + 10000;
		while (!applet.showNotFound && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(applet.showNotFound);
		assertEquals(0, applet.getStatus());
	}
}
