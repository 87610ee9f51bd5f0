/*
 * Opens the demo with a given ctrlbar setting and presses the bar's buttons at their centres. It
 * checks where the bar is placed, pause and resume by the clock, mute, and the help link opened
 * with its target.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.After;
import org.junit.Test;

/** The control bar (MotionControl2) of a playing applet, clicked as a user clicks it. */
public class ControlBarTest
{
	PlayerPage page;

	@After
	public void close() throws Exception
	{
		page.close();
	}

	static void click(BasePanel bar, Rectangle button)
	{
		// A button at (10, 2) sized 20 x 14 is pressed at (20, 9).
		int x = button.x + button.width / 2;
		int y = button.y + button.height / 2;
		bar.mouseDown(null, x, y);
		bar.mouseUp(null, x, y);
	}

	VideoApplet open(String ctrlbar) throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\"><param name=\"ctrlbar\" value=\"" + ctrlbar + "\">", 320, 258);
		assertTrue(page.waitForStatus(applet, 1, 10000));
		return applet;
	}

	@Test
	public void playPauseMuteAndHelp() throws Exception
	{
		VideoApplet applet = open("bottom,true,http://help.example/faq,_top");
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		// In a 320 x 258 applet, the 18-pixel bar at the bottom starts at 258 - 18 = 240.
		assertEquals(new Rectangle(0, 240, 320, 18), bar.getBounds());

		click(bar, bar.buttonBounds[1]);
		assertEquals(3, applet.getStatus());
		long paused = applet.getCurrentTime();
		Thread.sleep(600);
		// While paused, the clock may move less than 150 ms in 600 ms. After resuming, it must be
		// more than 300 ms past the paused time.
		assertTrue(applet.getCurrentTime() - paused < 150);
		click(bar, bar.buttonBounds[1]);
		assertEquals(1, applet.getStatus());
		Thread.sleep(600);
		assertTrue(applet.getCurrentTime() - paused > 300);

		click(bar, bar.buttonBounds[2]);
		assertTrue(applet.videoPlayer.isMuted());
		click(bar, bar.buttonBounds[2]);
		assertTrue(!applet.videoPlayer.isMuted());

		click(bar, bar.buttonBounds[0]);
		// The third and fourth ctrlbar values become the help address and its target.
		assertEquals("http://help.example/faq _top", page.documents.elementAt(0));
	}

	@Test
	public void aBarTooNarrowForTheSeekBarTakesADrag() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\">");
		assertTrue(page.waitForStatus(applet, 1, 10000));
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		// At the default size there is no seek bar button, and a drag on the bar must still not
		// throw.
		assertNull(bar.buttonBounds[9]);
		bar.mouseDrag(null, 80, 9);
	}

	@Test
	public void barAtTheTopOrNone() throws Exception
	{
		VideoApplet applet = open("top");
		assertEquals(new Rectangle(0, 0, 320, 18), applet.motionControl.getBounds());
		close();
		applet = open("false");
		// With ctrlbar set to false, no control bar is made.
		assertNull(applet.motionControl);
	}
}
