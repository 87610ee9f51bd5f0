/*
 * Exercises the player through PlayerPage. Each test fills a temporary served folder with clips
 * and text files and opens an applet page with params. It then polls what the page recorded
 * (events as {code, timestamp}, display messages, opened documents, printed output) or the
 * applet's status. The field page is assigned at the start of every test and closed after it,
 * which restores standard output, stops the server and applets and disposes the frames. Every wait
 * is bounded, so a player that never reaches a state fails the assertion instead of hanging.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** Chapters, links, page callbacks, channel mode, the settings file and local files. */
public class PageJobsTest
{
	PlayerPage page;

	@After
	public void close() throws Exception
	{
		page.close();
	}

	/**
	 * Polls the messages the page collects from MESSAGE event payloads, 100 times 50 ms apart, so
	 * it gives up after about five seconds.
	 */
	boolean waitForMessage(VideoApplet applet, String text) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			if (page.messages.contains(text))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void chaptersFromTheMetaFile() throws Exception
	{
		page = new PlayerPage();
		// A 4 s clip at 10 pictures a second is 40 pictures, written as data/cat/m1/demo.w0 and
		// .w1 to match the id's cat,m1 under dataroot /data.
		page.clip("data/cat/m1/demo", 4);
		// Each chapter line gives a clip, a start and end time, and a text whose fields are clip,
		// title and chapter name. The title is what later arrives as a message, and the name is
		// what startchapname and playClip pick.
		page.write("meta.txt", "# chapters\n"
				+ "i demo 00:00:00.0 00:00:01.9 demo&&Opening&&one\n"
				+ "i demo 00:00:01.9\n"
				+ "i demo 00:00:02.0 00:00:02.9 demo&&Middle&&two\n"
				+ "i demo 00:00:03.0 00:00:04.0 demo&&Ending&&three\n");
		VideoApplet applet = page.open("<param name=\"id\" value=\"cat,m1,acc,1\"><param name=\"dataroot\" value=\"/data\"><param name=\"meta\" value=\"/meta.txt\">"
				+ "<param name=\"display\" value=\"left\"><param name=\"startchapname\" value=\"two\">", 320, 276);
		// Starting at chapter two means 2000 ms, which at 10 pictures a second is the position
		// value 20 awaited here.
		assertTrue(page.waitForEvent(ReaderEvent.FRAME_POSITION, 20, 10000));
		assertTrue(page.waitForStatus(applet, 1, 5000));
		assertTrue(waitForMessage(applet, "Middle"));
		// the stop button goes to the next chapter
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		// Ending begins at 3000 ms, so the jump reports position 30.
		ControlBarTest.click(bar, bar.buttonBounds[4]);
		assertTrue(page.waitForEvent(ReaderEvent.FRAME_POSITION, 30, 10000));
		assertTrue(waitForMessage(applet, "Ending"));
		// the page asks for a chapter of the clip that plays
		int from = page.events.size();
		applet.playClip(1, "two");
		assertTrue(page.waitFor(ReaderEvent.FRAME_POSITION, from, 10000));
		long restart = -1;
		// waitFor has already seen a FRAME_POSITION after from, so this scan always stops, taking
		// the first such timestamp.
		for (int i = from; restart < 0; i++)
			if (((long[]) page.events.elementAt(i))[0] == ReaderEvent.FRAME_POSITION)
				restart = ((long[]) page.events.elementAt(i))[1];
		assertEquals(20, restart);
	}

	@Test
	public void aStartChapterWithoutAMetaFilePlaysFromTheStart() throws Exception
	{
		page = new PlayerPage();
		// No meta file holds chapter two, so the 4000 ms demo plays from 0 and must end within 10
		// s.
		page.open("<param name=\"file\" value=\"demo\"><param name=\"startchapname\" value=\"two\">");
		assertTrue(page.waitFor(ReaderEvent.ENDED, 0, 10000));
	}

	@Test
	public void linksFromTheCtlFile() throws Exception
	{
		page = new PlayerPage();
		// In the first link, [CID] and [MID] become cat and m1 from the id param, and the relative
		// /after.html is resolved against the server, as the expected documents below show.
		page.write("demo.ctl", "# links\n"
				+ "l 00:00:00.0 00:00:04.0 x&&_blank&&http://link.example/[CID]/[MID]\n"
				+ "u 00:00:01.0 00:00:02.0 x&&_top&&http://timed.example/\n"
				+ "s 00:00:00.0 00:00:09.0 x&&_self&&/after.html\n");
		VideoApplet applet = page.open("<param name=\"file\" value=\"" + page.url("demo") + "\"><param name=\"ctrl\" value=\"true\">"
				+ "<param name=\"id\" value=\"cat,m1\">");
		assertTrue(page.waitForStatus(applet, 1, 10000));
		// A click inside the picture opens the click link; the other two links open from the
		// playback time alone.
		applet.mouseDown(null, 80, 50);
		assertTrue(page.waitFor(ReaderEvent.ENDED, 0, 10000));
		// Waiting for status 0 after ENDED lets the last link be recorded before the count.
		assertTrue(page.waitForStatus(applet, 0, 3000));
		assertEquals(3, page.documents.size());
		assertTrue(page.documents.contains("http://link.example/cat/m1 _blank"));
		assertTrue(page.documents.contains("http://timed.example/ _top"));
		assertTrue(page.documents.contains(page.url("after.html") + " _self"));
	}

	@Test
	public void noClickOpensNoLink() throws Exception
	{
		page = new PlayerPage();
		page.write("demo.ctl", "l 00:00:00.0 00:00:04.0 x&&_blank&&http://link.example/\n");
		VideoApplet applet = page.open("<param name=\"file\" value=\"" + page.url("demo") + "\"><param name=\"ctrl\" value=\"true\">"
				+ "<param name=\"play\" value=\"auto,noclick\">");
		assertTrue(page.waitForStatus(applet, 1, 10000));
		applet.mouseDown(null, 80, 50);
		assertEquals(1, applet.getStatus());
		assertTrue(page.documents.isEmpty());
	}

	@Test
	public void pageCallbacksFireAtTheirMoments() throws Exception
	{
		page = new PlayerPage();
		String[] names = {"ready", "start", "cstart", "pause", "resume", "stop", "cend", "end"};
		String params = "<param name=\"file\" value=\"demo\">";
		// Each callback,NAME param names the page function run at that moment; the test reads the
		// calls back as "JavaScript call: " lines of the output PlayerPage captures.
		for (int i = 0; i < names.length; i++)
			params += "<param name=\"callback," + names[i] + "\" value=\"on_" + names[i] + "\">";
		VideoApplet applet = page.open(params);
		assertTrue(page.waitForStatus(applet, 1, 10000));
		// The first click pauses and the second, 300 ms later, resumes, giving on_pause and
		// on_resume.
		applet.mouseDown(null, 80, 50);
		Thread.sleep(300);
		applet.mouseDown(null, 80, 50);
		assertTrue(page.waitFor(ReaderEvent.ENDED, 0, 10000));
		assertTrue(page.waitForStatus(applet, 0, 3000));
		// Gives the callbacks fired at the end time a moment to print.
		Thread.sleep(300);
		String calls = "";
		String[] lines = page.printed().split("\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("JavaScript call: "))
				calls += lines[i].substring(17) + " ";
		// The expected order puts on_cend before on_stop.
		assertEquals("on_ready on_start on_cstart on_pause on_resume on_cend on_stop on_end ", calls);
	}

	@Test
	public void channelStripPlaysTheChannelClicked() throws Exception
	{
		page = new PlayerPage();
		page.clip("data/cat/m1/a", 2);
		page.clip("data/cat/m1/b", 2);
		// A 120x130 strip, black on the left half and yellow on the right, matching the two 60x130
		// rectangles the channel param lists.
		BufferedImage strip = new BufferedImage(120, 130, BufferedImage.TYPE_INT_RGB);
		Graphics g = strip.getGraphics();
		g.setColor(Color.yellow);
		g.fillRect(60, 0, 60, 130);
		ImageIO.write(strip, "png", new File(page.dir, "channels.png"));
		// channel2 covers x 5 to 55 and y 50 to 85, so the click at (30, 60) below hits it and
		// plays the second clip, b; channel1 spans y 5 to 40 and would keep a.
		VideoApplet applet = page.open("<param name=\"id\" value=\"cat,m1,acc,1\"><param name=\"dataroot\" value=\"/data\"><param name=\"clip\" value=\"a,b\">"
				+ "<param name=\"channel\" value=\"channels.png,left,0,0,60,130,60,0,60,130\">"
				+ "<param name=\"channel1\" value=\"1,5,5,50,35\"><param name=\"channel2\" value=\"2,5,50,50,35\">", 320, 130);
		assertEquals(new Rectangle(0, 0, 60, 130), applet.channelControl.getBounds());
		// The channel strip takes the left 60 of 320, so the motion bar gets the remaining 260
		// along the bottom: y 112 = 130 - 18.
		assertEquals(new Rectangle(60, 112, 260, 18), applet.motionControl.getBounds());
		assertTrue(page.waitForStatus(applet, 1, 10000));
		assertEquals("a", applet.getClipID());
		applet.channelControl.mouseDown(null, 30, 60);
		assertTrue(page.waitForEvent(ReaderEvent.CLIP_START, 2, 5000));
		assertTrue(page.waitForStatus(applet, 1, 5000));
		assertEquals("b", applet.getClipID());
	}

	@Test
	public void settingsFileStandsInForParams() throws Exception
	{
		page = new PlayerPage();
		new File(page.dir, "data").mkdirs();
		// The settings file under dataroot supplies the params the page lacks, while the page's
		// own status wins over the file's. display=right reads as flag 4, and the two mode words
		// as 3.
		page.write("data/.mvrc", "# settings\n\nplay=auto,zoom\nstatus=from the settings\ndisplay=right\nmode=standalone,test\nkey=abc\n");
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\"><param name=\"dataroot\" value=\"/data\">"
				+ "<param name=\"status\" value=\"from the page\">");
		StreamPlayer player = applet.videoPlayer;
		assertEquals("from the page", player.statusText);
		assertTrue(player.zoomEnabled);
		assertEquals(4, player.displayFlags);
		assertEquals(3, player.modeFlags);
		assertEquals("[abc]", player.keys.toString());
	}

	@Test
	public void localPlaybackFromAFileCodebase() throws Exception
	{
		page = new PlayerPage();
		// The page is opened from a file: URL, so the codebase and the demo clip are local files;
		// 4000 is 40 pictures at 10 per second.
		page.write("local.html", "<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"160\" height=\"130\">"
				+ "<param name=\"file\" value=\"demo\"></applet>");
		VideoApplet applet = (VideoApplet) page.open(new File(page.dir, "local.html").toURI().toURL()).elementAt(0);
		assertTrue(applet.getCodeBase().toString().startsWith("file:"));
		assertTrue(page.waitForStatus(applet, 1, 10000));
		assertEquals(4000, applet.getTotalTime());
	}
}
