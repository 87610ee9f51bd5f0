package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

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

	void write(String path, String text) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(page.dir, path));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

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
		page.clip("data/cat/m1/demo", 4);
		write("meta.txt", "# chapters\n"
				+ "i demo 00:00:00.0 00:00:01.9 demo&&Opening&&one\n"
				+ "i demo 00:00:02.0 00:00:02.9 demo&&Middle&&two\n"
				+ "i demo 00:00:03.0 00:00:04.0 demo&&Ending&&three\n");
		VideoApplet applet = (VideoApplet) page.openPage("<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"320\" height=\"276\">"
				+ "<param name=\"id\" value=\"cat,m1,acc,1\"><param name=\"dataroot\" value=\"/data\"><param name=\"meta\" value=\"/meta.txt\">"
				+ "<param name=\"display\" value=\"left\"><param name=\"startchapname\" value=\"two\"></applet>").elementAt(0);
		assertTrue(page.waitForEvent(25, 20, 10000));
		assertTrue(page.waitForStatus(applet, 1, 5000));
		assertTrue(waitForMessage(applet, "Middle"));
		// the stop button goes to the next chapter
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		ControlBarTest.click(bar, bar.buttonBounds[4]);
		assertTrue(page.waitForEvent(25, 30, 10000));
		assertTrue(waitForMessage(applet, "Ending"));
	}
}
