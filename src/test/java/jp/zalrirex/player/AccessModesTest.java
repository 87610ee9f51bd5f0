/*
 * Serves clips from a local page and drives the applet through socket, Range, servlet and HTTP/1.0
 * access. The request lines the server logged show which form each mode used. Other cases feed the
 * applet a bare HTTP/1.0 reply, a host reachable only through a proxy, and index headers with a
 * bad version, frame rate or audio type. They then check the error text, the status or the frames
 * shown.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The ways to the level file (access modes and the servlet), and the error paths. */
public class AccessModesTest
{
	PlayerPage page;
	long offset;

	/**
	 * VideoApplet.enabled and the proxy properties are static JVM state, so each test puts them
	 * back. The method is also called inside a test to close one page before the next is opened.
	 */
	@After
	public void close() throws Exception
	{
		page.close();
		VideoApplet.enabled = true;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Plays clip a by id in this mode, seeks to 3 s and returns what the server was asked. */
	String playAndSeek(String protocol) throws Exception
	{
		page = new PlayerPage();
		page.clip("cat/m1/a", 4);
		VideoApplet applet = page.open("<param name=\"id\" value=\"cat,m1\"><param name=\"clip\" value=\"a\">"
				+ "<param name=\"strm\" value=\"/servlet/strm\">"
				+ (protocol == null ? "" : "<param name=\"protocol\" value=\"" + protocol + "\">"));
		assertTrue(page.waitForStatus(applet, 1, 10000));
		// The byte offset of 3 s is kept in offset, since the assertions expect the seek's request
		// to start there.
		offset = applet.videoPlayer.resolveTimestamp(3000);
		VideoApplet.getEventQueue(applet).fireEvent(new ReaderEvent(this, ReaderEvent.SEEK, offset, null));
		assertTrue(page.waitForEvent(ReaderEvent.FRAME_POSITION, 30, 10000));
		return page.printed();
	}

	@Test
	public void socketModeAsksForARange() throws Exception
	{
		// With no protocol, and again with "http/1.1 java1", the seek must reach the server as a
		// request carrying a Range header from that offset.
		assertTrue(playAndSeek(null).indexOf("GET /cat/m1/a.w1 HTTP/1.1 Range: bytes=" + offset + "-") >= 0);
		close();
		assertTrue(playAndSeek("http/1.1 java1").indexOf("GET /cat/m1/a.w1 HTTP/1.1 Range: bytes=" + offset + "-") >= 0);
	}

	@Test
	public void rangePropertyMode() throws Exception
	{
		// This mode asks for the file from byte 0 on opening, and again from the seek offset.
		String asked = playAndSeek("http/1.1");
		assertTrue(asked.indexOf("GET /cat/m1/a.w1 HTTP/1.1 Range: bytes=0-") >= 0);
		assertTrue(asked.indexOf("GET /cat/m1/a.w1 HTTP/1.1 Range: bytes=" + offset + "-") >= 0);
	}

	@Test
	public void servletMode() throws Exception
	{
		String asked = playAndSeek("http/1.1 servlet");
		// The servlet gets the clip's ids as the fields o, m and c, and the offset as a query
		// field in place of a Range header.
		assertTrue(asked.indexOf("GET /servlet/strm?o=cat&m=m1&c=a&sv=380&sid=1&offset=0 ") >= 0);
		assertTrue(asked.indexOf("GET /servlet/strm?o=cat&m=m1&c=a&sv=380&sid=1&offset=" + offset + " ") >= 0);
	}

	@Test
	public void withoutTheLevelFileSocketModeFallsBackToTheServlet() throws Exception
	{
		page = new PlayerPage();
		page.clip("cat/m1/a", 1);
		new File(page.dir, "data/cat/m1").mkdirs();
		// The index now sits only under the dataroot, no longer at cat/m1, and the player must
		// still start by asking the servlet.
		new File(page.dir, "cat/m1/a.w0").renameTo(new File(page.dir, "data/cat/m1/a.w0"));
		VideoApplet applet = page.open("<param name=\"id\" value=\"cat,m1\"><param name=\"clip\" value=\"a\">"
				+ "<param name=\"dataroot\" value=\"/data\"><param name=\"strm\" value=\"/servlet/strm\">");
		assertTrue(page.waitForStatus(applet, 1, 10000));
		assertTrue(page.printed().indexOf("GET /servlet/strm?o=cat&m=m1&c=a&sv=380&sid=1&offset=0 ") >= 0);
	}

	@Test
	public void http10TurnsHttp11AccessAndSeekingOff() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\"><param name=\"protocol\" value=\"http/1.0\">"
				+ "<param name=\"starttime\" value=\"00:00:02.0\">", 320, 258);
		// no seek to starttime: the clip plays from its start to its end
		assertTrue(page.waitForStatus(applet, 1, 10000) && page.waitFor(ReaderEvent.ENDED, 0, 10000));
		// HTTP/1.0 turns off the shared enabled flag, which close() sets back. A press on the seek
		// bar is refused, and the file is fetched with a request line that has no Range header.
		assertFalse(VideoApplet.enabled);
		MotionControl2 bar = (MotionControl2) applet.motionControl;
		assertFalse(bar.mouseDown(null, bar.buttonBounds[9].x + 60, 9));
		assertTrue(page.printed().indexOf("GET /demo.w1 HTTP/1.1\n") >= 0);
	}

	@Test
	public void anIndexWithoutContentLengthIsNotFound() throws Exception
	{
		page = new PlayerPage();
		final byte[] index = java.nio.file.Files.readAllBytes(new File(page.dir, "demo.w0").toPath());
		// Port 0 takes any free port on the loopback address. The thread answers each connection
		// with a status line and no headers, so no Content-Length is sent, then writes the index
		// bytes. It ends when server.close() makes accept throw.
		final java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						java.net.Socket s = server.accept();
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
						s.getOutputStream().write(index);
						s.close();
					}
				}
				catch (java.io.IOException closed)
				{
				}
			}
		}.start();
		VideoApplet applet = page.open("<param name=\"file\" value=\"http://127.0.0.1:" + server.getLocalPort() + "/demo\">");
		// Polls up to 100 times at 50 ms, about 5 s, for the error before closing the server.
		for (int i = 0; i < 100 && page.printed().indexOf("ERROR-913") < 0; i++)
			Thread.sleep(50);
		server.close();
		assertTrue(applet.showNotFound);
		assertTrue(page.printed().indexOf("ERROR-913: Stream file not found") >= 0);
	}

	@Test
	public void proxyNoticeOpensTheFaqPage() throws Exception
	{
		page = new PlayerPage();
		// the page's host is reached only through the proxy: the player's own socket fails
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Both properties point at the page's own server, so requests for media.test reach it as
		// the proxy.
		System.setProperty("http.proxyPort", "" + page.server.getPort());
		page.write("proxied.html", "<applet code=\"jp.zalrirex.player.VideoApplet\" width=\"160\" height=\"130\">"
				+ "<param name=\"file\" value=\"demo\"></applet>");
		VideoApplet applet = (VideoApplet) page.open(new java.net.URL("http://media.test/proxied.html")).elementAt(0);
		assertTrue(page.waitForStatus(applet, 1, 10000));
		// The notice is the last NoticeFrame among all open frames. Clicking it must open the FAQ
		// address with the target _blank.
		Frame[] frames = Frame.getFrames();
		NoticeFrame notice = null;
		for (int i = 0; i < frames.length; i++)
			if (frames[i] instanceof NoticeFrame)
				notice = (NoticeFrame) frames[i];
		notice.mouseDown(null, 10, 10);
		notice.mouseUp(null, 10, 10);
		assertTrue(page.documents.contains("http://media.test/liveMail/faq.html#java1proxy _blank"));
	}

	/** Plays the demo with one index header field changed. */
	VideoApplet badDemo(int field, int value) throws Exception
	{
		page = new PlayerPage();
		// setHeader rewrites one field of the demo's index before the page opens it. Here field 0
		// set to 123 gives the version error, field 27 set to 0 the frame rate error, and field 18
		// set to 3 the audio type error.
		StreamMaker.setHeader(page.dir, "demo", field, value);
		return page.open("<param name=\"file\" value=\"demo\">");
	}

	@Test
	public void badVersionAndZeroFrameRateStopBeforePlaying() throws Exception
	{
		VideoApplet applet = badDemo(0, 123);
		// Waits a fixed time, as no awaited event marks a refused stream; status 0 shows that
		// playing never began.
		Thread.sleep(2000);
		assertTrue(page.printed().indexOf("ERROR-911: Bad Stream - Invalid Version") >= 0);
		assertEquals(0, applet.getStatus());
		close();
		applet = badDemo(27, 0);
		Thread.sleep(2000);
		assertTrue(page.printed().indexOf("ERROR-917: Invalid FPS Parameter") >= 0);
		assertEquals(0, applet.getStatus());
	}

	@Test
	public void unknownAudioTypePlaysThePicture() throws Exception
	{
		badDemo(18, 3);
		assertTrue(page.waitFor(ReaderEvent.ENDED, 0, 15000));
		assertTrue(page.printed().indexOf("ERROR-920: Unsupported audio type.") >= 0);
		// pictures were shown to the end, past the time the sound would have filled its pipe
		long shown = 0;
		// Events are long pairs of type and value, and the largest TIME value shows how far the
		// pictures ran.
		for (int i = 0; i < page.events.size(); i++)
			if (((long[]) page.events.elementAt(i))[0] == ReaderEvent.TIME)
				shown = Math.max(shown, ((long[]) page.events.elementAt(i))[1]);
		assertTrue(shown + " ms shown", shown >= 3000);
	}

	@Test
	public void unescapeUrl() throws Exception
	{
		page = new PlayerPage();
		VideoApplet applet = page.open("<param name=\"file\" value=\"demo\">");
		assertTrue(page.waitForStatus(applet, 1, 10000));
		VideoStreamLoader loader = applet.videoPlayer.streamConnection;
		// An absolute URL keeps its escapes, while in a path %41 and %20 are turned into A and a
		// space.
		assertEquals("http://h/a%41", loader.unescapeUrl("http://h/a%41"));
		assertEquals("/data/A b", loader.unescapeUrl("/data/%41%20b"));
	}
}
