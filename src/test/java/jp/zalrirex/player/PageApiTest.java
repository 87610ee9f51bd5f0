/*
 * Opens the applet on local pages and queries what a page script would: switching clips, ids,
 * timing and rates. It then checks a 16-bit zoomed picture pixel by pixel, and how two players
 * share one page or pause one another.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/** What a page asks of the applet, the picture options, and two players on one page. */
public class PageApiTest
{
	PlayerPage page;

	@After
	public void close() throws Exception
	{
		page.close();
	}

	@Test
	public void pageApiWhileAClipPlays() throws Exception
	{
		page = new PlayerPage();
		page.clip("data/cat/clip1/a", 1);
		page.clip("data/cat/clip1/b", 1);
		VideoApplet applet = page.open("<param name=\"id\" value=\"cat,clip1,acc,1\"><param name=\"dataroot\" value=\"/data\">"
				+ "<param name=\"clip\" value=\"a,b\">");
		assertTrue(page.waitForStatus(applet, 1, 10000));
		applet.playClip(2);
		long[] last = null;
		// Polls for up to 5 s, keeping the last CLIP_START event, until it names clip 2, which is
		// b.
		for (int i = 0; i < 100 && (last == null || last[1] != 2); i++)
		{
			Thread.sleep(50);
			for (int k = 0; k < page.events.size(); k++)
				if (((long[]) page.events.elementAt(k))[0] == ReaderEvent.CLIP_START)
					last = (long[]) page.events.elementAt(k);
		}
		assertEquals(2, last[1]);
		assertTrue(page.waitForStatus(applet, 1, 5000));
		assertTrue(applet.isReady());
		assertEquals("b", applet.getClipID());
		assertEquals("cat", applet.getCID());
		assertEquals("clip1", applet.getMID());
		assertEquals("acc", applet.getUID());
		assertEquals(1000, applet.getTotalTime());
		assertEquals(10, applet.getTotalFrames());
		// FPS is given in thousandths: 10000 over a scale of 1000 is 10 frames a second, so 10
		// frames last the 1000 ms of getTotalTime.
		assertEquals(10000, applet.getFPS());
		assertEquals(1000, applet.getFPSScale());
		assertTrue(applet.getUsedBPS() > 0 && applet.getDetectedBPS() > 0);
		assertTrue(applet.getCurrentTime() >= 0 && applet.getCurrentTime() <= 1000);
	}

	@Test
	public void sixteenBitColourAndZoom() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\"><param name=\"colordepth\" value=\"16\"><param name=\"vbufsize\" value=\"7\">"
				+ "<param name=\"play\" value=\"auto,zoom\">", 320, 258);
		assertTrue(page.waitFor(ReaderEvent.ENDED, 0, 20000));
		BufferedImage window = new BufferedImage(320, 258, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 10; i++)
		{
			applet.paint(window.getGraphics());
			Thread.sleep(50);
		}
		// the last picture, stretched over the whole preview, in 5 bits a colour
		int[] expected = StreamMaker.lastPicture();
		for (int y = 5; y < 240; y += 24)
			for (int x = 5; x < 320; x += 30)
				assertEquals(expected[(2 * y + 1) * 112 / 480 * 160 + x / 2] & 0xF8F8F8, window.getRGB(x, y) & 0xF8F8F8);
		// The buffer holds 8 frames, although vbufsize asks for 7.
		assertEquals(8, applet.videoPlayer.frameBuffer.capacity);
	}

	@Test
	public void startingASecondPlayerPausesTheFirst() throws Exception
	{
		page = new PlayerPage();
		VideoApplet first = page.open("<param name=\"file\" value=\"demo\">");
		assertTrue(page.waitForStatus(first, 1, 10000));
		page.write("second.html", "<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"160\" height=\"130\"><param name=\"file\" value=\"demo\"></applet>");
		VideoApplet other = (VideoApplet) page.open(new URL(page.url("second.html"))).lastElement();
		// Opening the second page must drop the first player to status 0 within 3 s while the
		// second one starts.
		assertTrue(page.waitForStatus(first, 0, 3000));
		assertTrue(page.waitForStatus(other, 1, 10000));
	}

	@Test
	public void twoPlayersOnOnePagePlayAtOnce() throws Exception
	{
		page = new PlayerPage();
		page.clip("other", 4);
		String tag = "<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"160\" height=\"130\"><param name=\"file\" value=\"";
		java.util.Vector applets = page.openPage(tag + "demo\"></applet>" + tag + "other\"></applet>");
		VideoApplet first = (VideoApplet) applets.elementAt(0);
		VideoApplet second = (VideoApplet) applets.elementAt(1);
		assertTrue(page.waitForStatus(first, 1, 10000) && page.waitForStatus(second, 1, 10000));
		Thread.sleep(1000);
		// each clock follows the sound its player has played
		assertTrue(first.getCurrentTime() + " ms", first.getCurrentTime() > 300);
		assertTrue(second.getCurrentTime() + " ms", second.getCurrentTime() > 300);
	}
}
