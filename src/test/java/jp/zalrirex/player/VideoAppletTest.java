/*
 * Plays pages through PlayerPage and checks what VideoApplet does with them: a clip played to its
 * end at its frame rate, a file naming no stream, and a page set to manual play. Each test assigns
 * the shared page field first, and the @After method closes that page once the test is over.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * Pages played through the stand-in applet host, over the stand-in server on loopback:
 * VideoApplet, StreamPlayer and VideoStreamLoader joined as the program joins them.
 */
public class VideoAppletTest
{
	/**
	 * Assigned first in each test so close() can release the page the test opened.
	 */
	PlayerPage page;

	@After
	public void close() throws Exception
	{
		page.close();
	}

	@Test
	public void playsTheClipAtItsFrameRateToItsLastPicture() throws Exception
	{
		page = new PlayerPage();
		long start = System.currentTimeMillis();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\">");
		assertTrue("the clip ends", page.waitFor(ReaderEvent.ENDED, 0, 20000));
		// Time is taken before open, so a clip that runs too fast ends under the 3.5 s bound.
		assertTrue("shown at 10 fps", System.currentTimeMillis() - start > 3500);

		int shown = 0;
		long last = -1;
		for (int i = 0; i < page.events.size(); i++)
		{
			long[] e = (long[]) page.events.elementAt(i);
			// Counts only TIME events later than the last counted one, so a repeated time counts
			// once; times 0, 100, 100, 200 give 3.
			if (e[0] == ReaderEvent.TIME && e[1] > last)
			{
				shown++;
				last = e[1];
			}
		}
		assertTrue(shown + " pictures shown", shown >= 20);

		// the window holds the clip's last picture
		int[] expected = StreamMaker.lastPicture();
		BufferedImage window = new BufferedImage(160, 130, BufferedImage.TYPE_INT_RGB);
		// Paints several times with pauses, giving the applet time to draw its last picture before
		// pixels are compared.
		for (int i = 0; i < 10; i++)
		{
			applet.paint(window.getGraphics());
			Thread.sleep(50);
		}
		// Samples every fifth column and every seventh row of the top 112 rows, above the control
		// bar that starts at y=112, masking alpha on both sides.
		for (int y = 0; y < 112; y += 7)
			for (int x = 0; x < 160; x += 5)
				assertEquals(expected[y * 160 + x] & 0xFFFFFF, window.getRGB(x, y) & 0xFFFFFF);
	}

	@Test
	public void aFileThatNamesNoStreamShowsTheNotFoundPicture() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"nosuch\">");
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms for up to 10 s, since the flag may be set after open returns.
		while (!applet.showNotFound && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(applet.showNotFound);
		assertEquals(0, applet.getStatus());
	}

	@Test
	public void startsFromThePageReadyToPlay() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = (VideoApplet) page.openPage("<applet code=\"jp.zalrirex.player.DummyApplet\" width=\"1\" height=\"1\"></applet>"
				+ "<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"160\" height=\"130\"><param name=\"file\" value=\"demo\">"
				+ "<param name=\"play\" value=\"manual\"><param name=\"status\" value=\"demo clip\"></applet>").elementAt(1);
		assertTrue(applet.isReady());
		assertEquals(new java.awt.Rectangle(0, 112, 160, 18), applet.motionControl.getBounds());
		assertTrue(page.printed().indexOf("Copyright 2000-2003, Sample Vendor Ltd. All rights reserved.") >= 0);
		assertTrue(page.printed().indexOf("status: demo clip") >= 0);
		// without "auto" the clip waits for the play button
		assertTrue(page.waitForStatus(applet, 2, 10000));
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		ControlBarTest.click(bar, bar.buttonBounds[1]);
		assertEquals(1, applet.getStatus());
	}
}
