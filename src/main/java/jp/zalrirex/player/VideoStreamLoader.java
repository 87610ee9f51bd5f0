package jp.zalrirex.player;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * Reads a chunked stream from a file, an HTTP connection, a raw socket or a servlet, and splits
 * its chunks into an audio pipe and a video pipe on its own thread.
 */
public
class VideoStreamLoader implements Runnable
{
/*--------------------------------------------------------------------------------*
 * Private attributes.											*
 *--------------------------------------------------------------------------------*/
	private Thread				thread			= null;
	private EventBroadcaster	listener;
	private DataInputStream		input;
	private InputStream			videoStream;
	private InputStream			audioStream;
	private int[]				indexTable;
	private ReaderEvent			progress;
	/**
	 * stop() clears active to end the copy loop; running is true while run() executes, and stop()
	 * polls it.
	 */
	private volatile boolean	active;
	private volatile boolean	running;
	private Socket				socket;
	private InputStream			socketStream;
	private VideoApplet			applet;
	private StreamPlayer		player;
	private byte[]				preloadBuffer;
	private int					bytesLoaded;
	private int					bytesRead;
	private boolean				ready;
	int							contentLength;

/*--------------------------------------------------------------------------------*
 * Run method for the I/O thread.								*
 *--------------------------------------------------------------------------------*/
	public void run ()
	{
		running = true;

		bytesRead     = 0;
		
		// Version codes of 10000 and above keep the version in the upper digits, e.g. 3800012
		// gives 380.
		int	version = (player.streamInfo.getVersion () < 10000) ? player.streamInfo.getVersion () : player.streamInfo.getVersion () / 10000; 
		
		/*
		 *	Send prebuffered data immediately if any
		 */
		if ((preloadBuffer != null) && ready)
		{
			try
			{
				// The preload holds all content after the 256-byte index, so all of it counts as
				// loaded and read at once.
				bytesLoaded += contentLength;
				bytesRead = contentLength;
				((BufferedPipe)audioStream).writeBytes (preloadBuffer, 0, preloadBuffer.length);
			}
			catch (Exception evt)
			{
				running = false;
				return;
			}
		}
		/*
		 *  Notify receivers of initial buffer fill
		 */
		progress.timestamp	= bytesLoaded;
		listener.fireEvent (progress);

		/*
		 *  Copy the stream data to the pipes.
		 */
		BufferedPipe	audio	= (BufferedPipe)audioStream;
		BufferedPipe	video	= (BufferedPipe)videoStream;
		int				chunkType	= 0;
		Object			msg		= null;
		boolean			firstAudioFrame		= true;
		boolean			firstVideoFrame		= true;
		boolean			startKeyFrame		= true;
		int				frameTime			= 0;
		byte[]			buffer;
		int				length;
		
		// progress is one reused event object; its code stays BYTES_LOADED except briefly while
		// other events are fired.
		progress.code	 = ReaderEvent.BYTES_LOADED;
		
		try
		{
			while (active)
			{
				try
				{
					chunkType	= input.readInt ();
				}
				catch (EOFException evt)
				{
					break;
				}
				if (version == 380)
				{
					// Stored lengths exceed the payload by chunkLengthOffset, and in version 380
					// also by the 4-byte frame time, e.g. stored 1016 with offset 12 gives 1000
					// payload bytes.
					length	= input.readInt () - applet.chunkLengthOffset - 4;
					frameTime	= input.readInt ();
				}
				else
				{
					length	= input.readInt () - applet.chunkLengthOffset;
				}
				
				buffer	= new byte[length];
                int total = 0;
                int got = 0;

                // Fill the whole chunk; stop early at end of stream or when stop() clears active.
                while (total < length && (got = input.read(buffer, total, length - total)) >= 0 && active)
                {
                    total += got;
                }

				// A chunk is dispatched only if it was read fully and the loader is still active;
				// otherwise the loop ends.
				if (active && (got>=0))
				{
					switch (chunkType)
					{
					// Types 2 and 3 go to audio, -2 to video; any other type is read and dropped.
					case 2:
					case 3:
						audio.writeBytes (buffer, 0, length);
						// The first version 380 audio chunk is kept as rawBytes so that a loader
						// resuming at an offset can replay it first.
						if ((firstAudioFrame) && (version == 380) && (player.streamInfo.rawBytes == null))
						{
							player.streamInfo.rawBytes	= buffer;
							firstAudioFrame				= false;
						}

						// On the first version 380 audio chunk, announce its frame time as clock
						// offset and time, with a position reset between them. The code is set
						// back afterwards because progress is shared.
						if ((startKeyFrame) && (version == 380))
						{
							progress.code = ReaderEvent.CLOCK_OFFSET;
							progress.timestamp = frameTime;
							listener.fireEvent (progress);
							progress.code = ReaderEvent.POSITION_RESET;
							listener.fireEvent (progress);
							progress.code = ReaderEvent.TIME;
							progress.timestamp = frameTime;
							listener.fireEvent (progress);
							progress.code	= ReaderEvent.BYTES_LOADED;
							startKeyFrame = false;
						}
						// Each chunk counts as its payload plus 12 header bytes.
						bytesRead += length + 12;
						break;
						
					case -2:
						video.writeBytes (buffer, 0, length);
						if ((firstVideoFrame) && (version == 380))
						{
							progress.code = ReaderEvent.FRAME_POSITION;
							// Frame index from the first video chunk's time, e.g. getFrameRate
							// 25000 and frameTime 4000 give 25 * 4 = 100.
							progress.timestamp = (int)(player.streamInfo.getFrameRate() / 1000f * (frameTime / 1000f));
							listener.fireEvent (progress);
							progress.code	= ReaderEvent.BYTES_LOADED;
							firstVideoFrame = false;
						}
						bytesRead += length + 12;
						break;

					default:
						bytesRead += length + 12;
						break;
					}
					progress.timestamp = bytesRead;
					listener.fireEvent (progress);
					/*
					 *  Sleep while paused
					 */
					Throttle.waitIfPaused ();
				}
				else
				{
					break;
				}
			}

		}
		catch (Exception eio)
		{
			/*
			 *  Catch operation complete.
			 */
		}
		finally
		{
			/*
			 *  Close the streams and finish both pipes.
			 */
			try
			{
				// Reached on end of stream, on stop and on error alike; both pipes are finished
				// even if closing fails.
				if (input != null)
				{
					input.close ();
				}
				if (this.socketStream != null)
				{
					this.socketStream.close ();
				}
			}
			catch (IOException e)
			{
				/*
				 *  Failed to close stream.
				 */
			}
			audio.finish ();
			video.finish ();
		}
		// stop() waits on this flag.
		running = false;
	}

/*--------------------------------------------------------------------------------*
 * Unscramble URL with embedded control characters.				*
 * If there are no escape characters, return URL unchanged.			*
 *--------------------------------------------------------------------------------*/	
	public String unescapeUrl (String url)
	{
		/*
		 *  Is this a URL at all ?
		 */
		if (url.indexOf ("http:") == 0)
		{
			// URLs starting with http: are returned without unescaping.
			return url;
		}
		/*
		 *  No it isn't
		 */
		String base = "0123456789abcdef";
		String esc  = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
		int	pos = -1;
		int digit1;
		int digit2;
		int code;
		// Each %xy, with lowercase hex digits, becomes the character at index code-32 of esc, e.g.
		// %41 is 65, which is index 33.
		while ((pos = url.indexOf ("%")) >= 0 )
		{
			digit1 = base.indexOf (url.substring (pos+1, pos+2));
			digit2 = base.indexOf (url.substring (pos+2, pos+3));
			code   = (digit1 * 16) + digit2;
			url    = url.substring (0, pos) + esc.substring (code-32, code-31) + url.substring (pos+3);
		}
		return url;
	}

/*--------------------------------------------------------------------------------*
 * Return number of bytes loaded so far.					*
 *--------------------------------------------------------------------------------*/
	public int getBytesLoaded ()
	{
		return bytesLoaded;
	}

/*--------------------------------------------------------------------------------*
 * Get the video stream.						*
 *--------------------------------------------------------------------------------*/
	public InputStream getVideoStream ()
	{
		return videoStream;
	}

/*--------------------------------------------------------------------------------*
 * Get the audio stream.						*
 *--------------------------------------------------------------------------------*/
	public InputStream getAudioStream ()
	{
		return audioStream;
	}

/*--------------------------------------------------------------------------------*
 * Get the amount taken off every chunk length (from the index version)		*
 *--------------------------------------------------------------------------------*/
	public int getChunkLengthOffset ()
	{
		return applet.chunkLengthOffset;
	}

/*--------------------------------------------------------------------------------*
 * Shut down thread gracefully.							 	*
 *--------------------------------------------------------------------------------*/
	public void stop ()
	{
		// Ask the loop to end, then wait up to about 3 seconds (101 sleeps of 30 ms) for run()
		// before closing the pipes anyway.
		active	= false;
		int		count	= 0; 
		while (running)
		{
			try
			{
				Thread.sleep (30);
				count++;
				if (count > 100)
				{
					break;
				}
			}
			catch (Exception re)
			{
				continue; // keep eating...  
			}
		}
		thread = null;
		try
		{
			audioStream.close ();
			videoStream.close ();
		}
		catch (Exception eio)
		{
			// nothing to do
		}
	}

/*--------------------------------------------------------------------------------*
 * Start thread running.							 		*
 *--------------------------------------------------------------------------------*/
	public void start ()
	{
		active = true;
		thread = new Thread (this);
		// Runs below Thread.NORM_PRIORITY, which is 5.
		thread.setPriority (3);
		thread.start ();
	}

	/**
	 * A startOffset of -1 loads and parses the index of the first playlist entry that can be read.
	 * Any other value reuses player.streamInfo and resumes the data at that byte offset.
	 */
	public VideoStreamLoader (VideoApplet applet, EventBroadcaster parent, long startOffset, long endOffset) throws ConnectException, StreamException, IOException, MalformedURLException
	{
		active       = false;
		running      = false;
		preloadBuffer= null;
		contentLength= 0;
		bytesLoaded  = 0;
		bytesRead    = 0;
		progress     = null;
		socket		 = null;
		socketStream = null;
		input        = null;
		this.applet  = null;
		player		 = null;

		this.applet  = applet;
		listener     = parent;
		Enumeration		e 			= applet.videoPlayer.playlist.enumerate ();
		String			urlString	= null;
		player		 = applet.videoPlayer;
		indexTable   = new int[64];
		long			tm;
		int				preloadOffset	= 0;
		int				bytes;

		tm	= 0;
		bytes	= 0;

		/*
		 *	1. Get Url from playlist enumeration
		 */
		if (player.playlist.isRepeat ())
		{
			// In repeat mode the first entry is taken before the search below starts.
			urlString = (String)e.nextElement ();
		}

		boolean    ok = false;
		boolean    showWarning = false;

		/*
		 *	Access modes:	0. HTTP/1.0
		 *					1. HTTP/1.1 (Range request property)
		 *					2. HTTP/1.1 (own request over a socket)
		 *					3. Servlet
		 *
		 * 	  Without a "protocol" parameter the mode depends on java.version: 1.2.x to 1.5.x -> mode 1,
		 * 	  others -> mode 2, or mode 0 once HTTP/1.1 access is disabled.
		 */
		 
		int	protocol	= 2;

		if (startOffset == -1)
		{

			while (e.hasMoreElements ())
			{
				try
				{
					urlString = (String)e.nextElement ();
				
					/*
				 	 *	2. Run through eventual URL obfuscation (the escape character)
				 	 */
					urlString = unescapeUrl (urlString);

					// With a clip list and no random order, the URL is built from the playlist's
					// base path and current name instead.
					if ((applet.videoPlayer.playlist.isRandom () == false) && (applet.clipList != null))
					{
						urlString = player.playlist.getBasePath () + player.playlist.getCurrentName () + ".w";
					}

					if ((applet.videoPlayer.modeFlags & 2) != 0)
					{
						System.out.println ("source=" + urlString + "0");
					}
					// The index file is the stream URL with "0" appended; data files append the
					// level index instead.
					URL 			resource	= new URL (urlString + "0");
					URLConnection 	connection 	= resource.openConnection ();

					connection.setUseCaches (true);

					// Minus the 64-int, 256-byte index, so contentLength is the size of the data
					// after it.
					contentLength = connection.getContentLength () - 256;
					/*
					 *	Try up to three times
					 */
					for (int tries = 0; tries < 3; tries++)
					{
						// Only a NullPointerException from getInputStream is retried; after the
						// third one it reaches the catch below, which moves on to the next name.
						try
						{
							input = new DataInputStream (connection.getInputStream ());
							break;
						}
						catch (NullPointerException ne)
						{
							if (tries == 2)
							{
								throw ne;
							}
						}
					}
					/*
					 *  Read the index and the data into memory.
					 */
					for (int i = 0; i < indexTable.length; i++)
					{
						indexTable[i] = input.readInt ();
					}
					preloadBuffer = new byte[contentLength];
					tm = System.currentTimeMillis ();
					// Read until the buffer is full or the stream ends; preloadOffset then holds
					// the bytes actually read.
					while ((bytes = input.read (preloadBuffer, preloadOffset, preloadBuffer.length - preloadOffset)) >= 0)
					{
						preloadOffset += bytes;
						if (preloadOffset >= preloadBuffer.length)
						{
							break;
						}
					}
					tm = System.currentTimeMillis () - tm;
					input.close ();
					ok = true;
					break;
				}
				catch (Exception eio)
				{
					// no index here (or no Content-Length): try the next name
					continue;
				}
			}
			if (ok == false)
			{
				applet.showNotFound	= true;
				applet.repaint ();
				throw new FileNotFoundException ();
			}
			/*
			 *	Determine version of stream
			 */
			int 	version	=  (indexTable[0] < 10000) ? indexTable[0] : indexTable[0] / 10000;
			// Codes below 10000 have no length offset; 3800012 gives version 380 with offset 12.
			applet.chunkLengthOffset	=  (indexTable[0] < 10000) ? 0 : indexTable[0] % 10000;
			/*
			 *	Check if this is a valid version
			 */
			boolean	found	= false;
			for (int b = 0; b < AppInfo.versions.length; b++)
			{
				if (version == AppInfo.versions[b])
				{
					/*
					 *	Version is valid.
					 */
					found	= true;
					break;
				}
			}
			if (found == false)
			{
				throw new StreamException ("Invalid stream");
			}
			// Keeps the division below from failing when the preload took under 1 ms.
			if (tm < 1)
			{
				tm  = 1;
			}
			// Measured rate, e.g. 500000 bytes in 2000 ms give 2,000,000 bits per second. The long
			// cast keeps preloadOffset*8000 from overflowing. A nonzero playlist rate overrides
			// it.
			int bitsPerSecond = (int)(((long) preloadOffset * 8 * 1000) / tm);
			if (player.playlist.getBitsPerSecond() != 0)
			{
				bitsPerSecond = player.playlist.getBitsPerSecond();
			}

			applet.checkPerformance ();

			player.streamInfo = new VideoIndex (indexTable, bitsPerSecond, applet);
			// ready decides whether run() sends the preload buffer into the audio pipe.
			ready			  = player.streamInfo.preloadsAudio ();

			if (version == 380)
			{
				player.streamInfo.parseIndex (preloadBuffer);
			}
			// From here on, data reading starts at the beginning.
			startOffset	= 0;
		}
		else
		{
			urlString = (String)e.nextElement ();
			if ((applet.videoPlayer.playlist.isRandom () == false) && (applet.clipList != null))
			{
				urlString = player.playlist.getBasePath () + player.playlist.getCurrentName () + ".w";
			}
		}
		boolean usingFile	= false;
		boolean connected	= false;
		// substring(5) drops "file:" and keeps the path; the level index is appended as for HTTP.
		if (urlString.toLowerCase ().indexOf ("file:/") >= 0)
		{
			/*
			 *	Local (file based playback)
			 */
			usingFile	= true;
			if ((applet.videoPlayer.modeFlags & 2) != 0)
			{
				System.out.println ("source=" + urlString.substring (5) + player.streamInfo.getLevelIndex ());
			}
				
			FileInputStream		fis		= new FileInputStream (urlString.substring (5) + player.streamInfo.getLevelIndex ());
			fis.skip (startOffset);
			input = new DataInputStream (fis);
		}
		else
		{
			/*
			 *	Remote (http based playback)
			 */
			if (VideoApplet.enabled)
			{
				// While HTTP/1.1 is on, Java 1.2 to 1.5 use the Range property; other versions
				// keep socket mode 2.
				if ((applet.videoPlayer.javaVersion.indexOf ("1.2") == 0) || (applet.videoPlayer.javaVersion.indexOf ("1.3") == 0) || (applet.videoPlayer.javaVersion.indexOf ("1.4") == 0) || (applet.videoPlayer.javaVersion.indexOf ("1.5") == 0))
				{
					/*
					 *	Java versions 1.2 to 1.5: HTTP/1.1 with Range request property
					 */
					protocol				= 1;
				}
			}
			else
			{
				/*
				 *	HTTP/1.1 access disabled: plain HTTP/1.0
				 */
				protocol			= 0;
			}
			/*
			 *	Protocol requested by the "protocol" parameter, -1 if none
			 */
			int		requested	= -1;
			// Matched case-insensitively; unknown values count as not given.
			String	parameter	= applet.getParameter ("protocol");
			if (parameter == null)
			{
				requested = -1;
			}
			else if (parameter.toLowerCase ().compareTo  ("http/1.0") == 0)
			{
				requested = 0;
			}
			else if (parameter.toLowerCase ().compareTo  ("http/1.1") == 0)
			{
				requested = 1;
			}
			else if (parameter.toLowerCase ().compareTo  ("http/1.1 java1") == 0)
			{
				requested = 2;
			}
			else if (parameter.toLowerCase ().compareTo  ("http/1.1 servlet") == 0)
			{
				requested = 3;
			}
			if (requested >= 0)
			{
				protocol		= requested;
			}

			/*
			 *	Up to three connection attempts
			 */
			for (int trycount = 0; trycount < 3; trycount++)
			{
				URL				src;
				URLConnection 	connection;

				long		start = System.currentTimeMillis ();
				try
				{
					src = null;
					// Modes 0 to 2 fetch the stream file directly. Mode 3 needs stream name,
					// category, clip id and current URL, and otherwise falls back to the file URL.
					if (protocol < 3)
					{
						/*
						 *	Direct access to the stream file
						 */
						src = new URL (urlString + player.streamInfo.getLevelIndex ());
						if ((applet.videoPlayer.modeFlags & 2) != 0)
						{
							System.out.println ("source=" + urlString + player.streamInfo.getLevelIndex ());
						}
					}
					else if ((player.streamName != null) && (player.category != null) && (player.clipId != null) && (player.getCurrentUrl () != null))
					{
						// The servlet receives the offset as a query parameter, so no Range header
						// is sent for it.
						String	urlBase	= "?o=" + player.category + "&m=" + player.clipId + "&c=" + player.getCurrentUrl () + "&sv=380" + "&sid=" + player.streamInfo.getLevelIndex () + "&offset=" + startOffset;
						src 	= new URL (player.baseUrl + player.streamName + urlBase);
						if ((applet.videoPlayer.modeFlags & 2) != 0)
						{
							System.out.println ("servlet=" + player.baseUrl + player.streamName + urlBase);
						}
					}					
					else
					{
						if (requested < 0)
						{
							/*
							 *	No servlet data and no protocol given: fall back to HTTP/1.0
							 */
							protocol = 0;
						}
						src = new URL (urlString + player.streamInfo.getLevelIndex ());
					}
					connection 	= src.openConnection ();
					
					
					if (protocol == 2)
					{
						// Range is sent only for a positive offset; Connection: close lets the
						// body end at end of stream.
						String	request	= 	"GET " + src.getFile () + " HTTP/1.1\r\n" +
											((startOffset > 0) ? "Range: bytes=" + (startOffset) + "- \r\n" : "" ) +
											"Host: " + src.getHost () + "\r\n" +
											"Connection: close\r\n" +
											"\r\n";
						socket = new Socket (src.getHost (), (src.getPort () == -1) ? 80 : src.getPort ());
						if ((applet.videoPlayer.modeFlags & 2) != 0)
						{
							System.out.println ("Using Socket: contents length = " + connection.getContentLength ());
						}
						socketStream	= socket.getInputStream ();
						OutputStream	output	= socket.getOutputStream ();
						output.write (request.getBytes ());
						output.flush ();
						input	= new DataInputStream (socketStream);
						boolean	statusOk	= false;
						// Consume up to 128 header lines, stopping at the blank one, so input is
						// left at the body. An HTTP/1.1 line containing 200 or 206 counts as
						// success.
						for (int s = 0; s < 128; s++)
						{
							String 	l				= input.readLine ().toLowerCase ();
							if (l.length () == 0)
							{
								break;
							}
							if ((applet.videoPlayer.modeFlags & 2) != 0)
							{
								System.out.println (l);
							}
							if ((l.indexOf ("http/1.1") >= 0 ) && ((l.indexOf ("200") >= 0) || (l.indexOf ("206") >= 0 )))
							{
								statusOk	= true;
							}
						}
						if (statusOk == false)
						{
							throw new Exception ("HTTP/1.1 404");
						}
					}
					else
					{
						connection.setUseCaches (true);
						if (protocol == 1)
						{
							/*
							 * 	HTTP/1.1: request from the start offset
							 */
							connection.setRequestProperty ("Range", "bytes=" + startOffset + "-");
						}
						else if (protocol == 0)
						{
							/*
							 * 	HTTP/1.0: disable HTTP/1.1 access from now on
							 */
							VideoApplet.enabled	= false;
						}

						if (((applet.videoPlayer.modeFlags & 2) != 0) && (protocol != 3))
						{
							System.out.println ("contents length = " + connection.getContentLength ());
						}
						// Same 256-byte index deduction as for the preload.
						contentLength = connection.getContentLength () - 256;
						input = new DataInputStream (connection.getInputStream ());
					}
					connected	= true;
					if ((applet.videoPlayer.modeFlags & 2) != 0)
					{
						System.out.println ("Access Mode = "+ protocol + " /duration = " + (System.currentTimeMillis () - start));
					}
					break;
				}
				catch (NullPointerException ne)
				{
					if (trycount == 3)
					{
						throw ne;
					}
				}
				catch (Exception eio2)
				{
					try
					{
						if (socket != null)
						{
							socket.close ();
						}
					}
					catch (IOException ce)
					{
					}
					if ((applet.videoPlayer.modeFlags & 2) != 0)
					{
						System.out.println ("Access Timeout /Access Mode = "+ protocol + " /duration = " + (System.currentTimeMillis () - start));
					}
					// Without a protocol parameter, a failed servlet attempt, or a failed socket
					// attempt when a stream name exists, moves on to the servlet.
					if ((requested < 0) && ((protocol == 3) || ((protocol == 2) && (player.streamName != null))))
					{
						/*
						 *	No protocol given: try the servlet next
						 */
						protocol = 3;
						continue;
					}
					// Any other failure turns HTTP/1.1 off for every later loader, since enabled
					// is static, and retries over HTTP/1.0 unless a protocol was given. The proxy
					// notice appears only if HTTP/1.1 was on.
					if (VideoApplet.enabled)
					{
						/*
						 *	Was enabled: show proxy notice
						 */
						showWarning			= true;
					}
					/*
					 *	Now instantly disable HTTP/1.1 access and try again.
					 */
					VideoApplet.enabled	= false;
					if (requested < 0)
					{
						/*
						 * 	Force http 1.0 again
						 */
						protocol = 0;
					}
				}
			}
			// After three failed attempts the constructor returns without creating the pipes or
			// the progress event.
			if (connected == false)
			{
				applet.showNotFound	= true;
				applet.repaint ();
				return;
			}
			if (showWarning)
			{
				/*
				 *	error with proxy
				 */
				new NoticeFrame (applet, "Example\u304b\u3089\u306e\u304a\u77e5\u3089\u305b", AppInfo.proxyWarningLines, player.proxyLink);
			}
		}
		/*
		 *  Create the audio and video pipes.
		 */
		audioStream = new BufferedPipe (player.streamInfo.getAudioBufferSize ());
		videoStream = new BufferedPipe (player.streamInfo.getVideoBufferSize ());
		/*
		 *	When resuming at an offset, replay the stream header data first
		 */
		if (startOffset > 0)
		{
			BufferedPipe	audio		= (BufferedPipe)audioStream;
			BufferedPipe	video		= (BufferedPipe)videoStream;
			/*
			 *	Replay the first audio frame
			 */
			audio.writeBytes (player.streamInfo.rawBytes, 0, player.streamInfo.rawBytes.length);
			/*
			 *	Past the first key frame: resend the two frame buffer values as big-endian ints
			 */
			if (startOffset > player.streamInfo.keyOffsets[0])
			{
				// Width, then height, as big-endian ints, e.g. 320 gives the bytes 0 0 1 64.
				int		size	= player.frameBuffer.width;
				byte[]	buffer	= new byte[4];
				buffer[0]	= (byte)(size >>> 24 & 255);
				buffer[1]	= (byte)(size >>> 16 & 255);
				buffer[2]	= (byte)(size >>> 8 & 255);
				buffer[3]	= (byte)(size & 255);
				video.writeBytes (buffer, 0, buffer.length);
				size	= player.frameBuffer.height;
				buffer[0]	= (byte)(size >>> 24 & 255);
				buffer[1]	= (byte)(size >>> 16 & 255);
				buffer[2]	= (byte)(size >>> 8 & 255);
				buffer[3]	= (byte)(size & 255);
				video.writeBytes (buffer, 0, buffer.length);
			}
		}
		// Created last; run() reuses this one event for every report.
		progress = new ReaderEvent (this, ReaderEvent.BYTES_AVAILABLE);
	}
}
