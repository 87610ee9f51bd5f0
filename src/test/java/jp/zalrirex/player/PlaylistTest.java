/*
 * Checks Playlist on its own, built by list(). Then, through PlayerPage, it checks which clips a
 * page plays from an id and in what order, read from the server's request log or from the applet's
 * clip id. page stays null in the tests that need no server, hence the null check before closing.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Playlists: the rules of Playlist, and clips by id played one after the other. */
public class PlaylistTest
{
	PlayerPage page;

	@After
	public void close() throws Exception
	{
		if (page != null)
			page.close();
	}

	/**
	 * Uses fixed host, dataroot and id fields with sources c1 to cN. The tests use flags 5 to wrap
	 * around at the ends, 1 not to, and 3 for random order.
	 */
	static Playlist list(int flags, int size)
	{
		Playlist list = new Playlist("http://host", "http://host/", "/data", 1, "cat", "clip1", "u", "3", "1", null);
		for (int i = 1; i <= size; i++)
			list.addSource("c" + i, "title" + i);
		list.setFlags(flags);
		return list;
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessLooping()
	{
		Playlist plain = list(1, 3);
		assertTrue(plain.hasNext() && plain.hasPrevious() == false);
		assertEquals(1, plain.next());
		assertEquals(2, plain.next());
		assertFalse(plain.hasNext());
		// Past the last source, next gives -1 instead of wrapping.
		assertEquals(-1, plain.next());
		assertEquals(-1, plain.previous());

		Playlist loop = list(5, 3);
		loop.setCurrentIndex(2);
		assertTrue(loop.hasNext());
		// From index 2 of 3, next wraps to 0 and previous wraps back to 2.
		assertEquals(0, loop.next());
		assertEquals(2, loop.previous());
		assertEquals(0, list(5, 1).next());
		assertEquals(-1, list(1, 1).next());
		// Host, dataroot, category, clip id and first source name, with .ctl appended.
		assertEquals("http://host/data/cat/clip1/c1.ctl", list(1, 3).getControlUrl());
		Playlist single = new Playlist("http://host", "http://host/", "/data", 1, "cat", "clip1", "u", "3", "1", "https://media.example/demo");
		single.addSource("demo", "demo");
		single.setSupportedChars(new char[] {'w'});
		// With a base URL given, the source enumerates as that URL plus a supported char as its
		// extension.
		assertEquals("https://media.example/demo.w", single.enumerate().nextElement());
	}

	@Test
	public void randomPlaysTheShuffledNames()
	{
		Playlist random = list(3, 20);
		random.shuffle();
		assertTrue(random.isRandom());
		Vector seen = new Vector();
		boolean moved = false;
		for (int i = 0; i < 20; i++)
		{
			random.setCurrentIndex(i);
			seen.addElement(random.getCurrentName());
			// Records whether any index holds a name other than its unshuffled one; seen must
			// still hold all 20, so the shuffle is a permutation.
			moved |= !random.getCurrentName().equals("c" + (i + 1));
		}
		assertTrue(moved);
		for (int i = 1; i <= 20; i++)
			assertTrue(seen.contains("c" + i));
	}

	/** The clips the page plays within the time given, in the order their index files are asked for. */
	Vector played(String params, long millis) throws Exception
	{
		page = new PlayerPage();
		page.clip("data/cat/clip1/a", 1);
		page.clip("data/cat/clip1/b", 1);
		page.open("<param name=\"id\" value=\"cat,clip1,acc,1\"><param name=\"dataroot\" value=\"/data\">" + params);
		Thread.sleep(millis);
		Vector clips = new Vector();
		String[] lines = page.printed().split("\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("request: GET /data/cat/clip1/") && lines[i].indexOf(".w0 ") > 0)
				clips.addElement(lines[i].substring(29, lines[i].indexOf(".w0 ")));
		return clips;
	}

	@Test
	public void theEndOfAClipGoesOnToTheNext() throws Exception
	{
		// Two 1 s clips; 7 s leaves time for both.
		assertEquals("[a, b]", played("<param name=\"clip\" value=\"a,b\">", 7000).toString());
	}

	@Test
	public void startClipAndLoop() throws Exception
	{
		// clip1 and clip2 list the clips one param each; startclip 2 begins with b, and loop
		// brings a and b round again.
		Vector clips = played("<param name=\"clip1\" value=\"a\"><param name=\"clip2\" value=\"b\">"
				+ "<param name=\"startclip\" value=\"2\"><param name=\"play\" value=\"auto,loop\">", 9000);
		assertTrue(clips.toString(), clips.size() >= 3 && clips.toString().startsWith("[b, a, b"));
	}

	@Test
	public void nextAndPreviousButtons() throws Exception
	{
		page = new PlayerPage();
		page.clip("data/cat/clip1/a", 3);
		page.clip("data/cat/clip1/b", 3);
		VideoApplet applet = page.open("<param name=\"id\" value=\"cat,clip1,acc,1\"><param name=\"dataroot\" value=\"/data\">"
				+ "<param name=\"clip\" value=\"a,b\">", 320, 258);
		assertTrue(page.waitForStatus(applet, 1, 10000));
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		// Button 4 moves to the next clip: status drops to 0 and returns to 1 with b. Button 3
		// then goes back to a.
		ControlBarTest.click(bar, bar.buttonBounds[4]);
		assertTrue(page.waitForStatus(applet, 0, 3000) && page.waitForStatus(applet, 1, 5000));
		assertEquals("b", applet.getClipID());
		ControlBarTest.click(bar, bar.buttonBounds[3]);
		assertTrue(page.waitForStatus(applet, 0, 3000) && page.waitForStatus(applet, 1, 5000));
		assertEquals("a", applet.getClipID());
	}
}
