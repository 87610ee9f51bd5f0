/*
 * Two tests feed VideoIndex a hand-made header or index bytes, using an applet opened on a missing
 * file for context. The others play the demo clip and wait for the FRAME_POSITION value that a
 * seek bar click, a start time or the forward button leads to.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

/** Seeking in version-380 streams: level choice, seek tables, and restarts at a byte offset. */
public class SeekTest
{
	PlayerPage page;

	@After
	public void close() throws Exception
	{
		page.close();
	}

	@Test
	public void levelChoiceFollowsBandwidthCpuAndStreamId() throws Exception
	{
		page = new PlayerPage();
		// nosuch loads nothing; the applet is needed only for its performanceCount and playlist.
		VideoApplet applet = page.open("<param name=\"file\" value=\"nosuch\">");
		int[] header = new int[64];
		// Fields 26 and 30 describe two levels of 100 and 300, in the rate unit StreamMaker writes
		// to field 26.
		header[26] = 100;
		header[30] = 300;
		header[3] = header[4] = 1024;
		applet.performanceCount = 2000;
		// With 500*1024 and a count of 2000, the 300 level is picked; 200*1024, or a count of 400,
		// keeps level 1.
		assertEquals(2, new VideoIndex(header, 500 * 1024, applet).getLevelIndex());
		assertEquals(1, new VideoIndex(header, 200 * 1024, applet).getLevelIndex());
		applet.performanceCount = 400;
		assertEquals(1, new VideoIndex(header, 500 * 1024, applet).getLevelIndex());
		applet.videoPlayer.playlist.setLevel(2);
		// A level set on the playlist wins even when 0 is given.
		assertEquals(2, new VideoIndex(header, 0, applet).getLevelIndex());
	}

	/**
	 * Same layout as StreamMaker's table: tag, then a byte length that counts these 8 header
	 * bytes, then the ints.
	 */
	static void block(DataOutputStream out, int tag, int[] pairs) throws Exception
	{
		out.writeInt(tag);
		out.writeInt(8 + 4 * pairs.length);
		for (int i = 0; i < pairs.length; i++)
			out.writeInt(pairs[i]);
	}

	@Test
	public void seekTablesOfALevelAndTheOffsetOfATime() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"nosuch\"><param name=\"streamid\" value=\"2\">");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		block(out, 1, new int[] {1, 0});
		block(out, 1, new int[] {100, 0, 300, 1000, 500, 2000});
		// A block of another tag sits between the tag 1 and tag 2 tables.
		block(out, 131072, new int[] {7, 7});
		block(out, 2, new int[] {2, 0});
		block(out, 2, new int[] {50, 0, 400, 1500});
		VideoIndex index = new VideoIndex(new int[64], 0, applet);
		index.parseIndex(bytes.toByteArray());
		applet.videoPlayer.streamInfo = index;
		// These results pin resolveTimestamp against the tables for a time at 0, times between
		// entries and times past the last.
		assertEquals(50, applet.videoPlayer.resolveTimestamp(0));
		assertEquals(300, applet.videoPlayer.resolveTimestamp(900));
		assertEquals(400, applet.videoPlayer.resolveTimestamp(1200));
		assertEquals(400, applet.videoPlayer.resolveTimestamp(1800));
		assertEquals(400, applet.videoPlayer.resolveTimestamp(9000));
	}

	@Test
	public void theSeekBarRestartsAtTheKeyPictureOfItsTime() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\">", 320, 258);
		assertTrue(page.waitForStatus(applet, 1, 10000));
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		java.awt.Rectangle seek = bar.buttonBounds[9];
		// 3/4 of the bar plus one pixel is 3000 ms of the 4000 ms demo, a key picture, so the
		// restart reports position 30.
		bar.mouseDown(null, seek.x + seek.width * 3 / 4 + 1, seek.y + 9);
		bar.mouseUp(null, seek.x + seek.width * 3 / 4 + 1, seek.y + 9);
		assertTrue(page.waitForEvent(ReaderEvent.FRAME_POSITION, 30, 10000));
		assertTrue(page.waitForStatus(applet, 1, 5000));
		assertTrue(applet.getCurrentTime() >= 3000);
	}

	@Test
	public void startTimeStartsAtItsKeyPicture() throws Exception
	{
		page = new PlayerPage();
		// 2.0 s is position 20 at 10 pictures a second.
		page.open("<param name=\"file\" value=\"demo\"><param name=\"starttime\" value=\"00:00:02.0\">");
		assertTrue(page.waitForEvent(ReaderEvent.FRAME_POSITION, 20, 10000));
	}

	@Test
	public void forwardSkipsBySkipInterval() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\"><param name=\"skipinterval\" value=\"2500\">", 320, 258);
		assertTrue(page.waitForStatus(applet, 1, 10000));
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		// Button 6 skips forward by the 2500 ms interval, and the restart reports position 30.
		ControlBarTest.click(bar, bar.buttonBounds[6]);
		assertTrue(page.waitForEvent(ReaderEvent.FRAME_POSITION, 30, 10000));
	}
}
