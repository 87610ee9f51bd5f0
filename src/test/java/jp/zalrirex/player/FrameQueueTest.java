/*
 * Runs a four-frame queue of 2 x 2 pictures through reserve, commit, take and release. Timestamps
 * show which frames skip mode passes over, and the end of stream and release must end waiting
 * calls.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/** The frame queue between the decoder and the player: skip mode, done and release. */
public class FrameQueueTest
{
	static FrameQueue queue()
	{
		FrameQueue queue = new FrameQueue(4, 32);
		queue.allocateFrames();
		Hashtable size = new Hashtable();
		size.put("scanwidth", new Integer(2));
		size.put("scanheight", new Integer(2));
		queue.receiveEvent(new ReaderEvent(queue, ReaderEvent.VIDEO_FORMAT, 0, size));
		return queue;
	}

	@Test
	public void skipModeDropsAPictureWhileTheQueueRunsLow() throws Exception
	{
		FrameQueue queue = queue();
		queue.commitFrame(queue.reserveFrame());
		VideoFrame first = queue.takeFrame();
		assertEquals(0, first.timestamp);
		queue.releaseFrame(first);
		queue.enableSkipMode();
		queue.commitFrame(queue.reserveFrame());
		// With skip mode on, the frame reserved after timestamp 1 has timestamp 3, so 2 is passed
		// over. After skip mode is turned off, the next checked reserve gives 4.
		assertEquals(3, queue.reserveFrame().timestamp);
		assertTrue(queue.isAvailable(2));
		assertEquals(1, queue.takeFrame().timestamp);
		queue.disableSkipMode();
		queue.commitFrame(queue.reserveFrame());
		assertEquals(4, queue.reserveFrame().timestamp);
	}

	@Test
	public void doneAndReleaseEndTheWaits() throws Exception
	{
		FrameQueue queue = queue();
		queue.receiveEvent(new ReaderEvent(queue, ReaderEvent.END_OF_STREAM));
		// After END_OF_STREAM, takeFrame returns null rather than blocking. After release,
		// reserveFrame throws InterruptedException.
		assertNull(queue.takeFrame());
		queue.release();
		try
		{
			queue.reserveFrame();
			fail();
		}
		catch (InterruptedException closed)
		{
		}
	}
}
