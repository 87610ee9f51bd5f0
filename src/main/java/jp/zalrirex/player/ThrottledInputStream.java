package jp.zalrirex.player;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Class ThrottledInputStream wraps a BufferedPipe and tracks the playback position
 * from the number of bytes read and the current time. It handles pauses, fills in
 * filler bytes for data dropped on a pause, and can replace the data it reads
 * with filler bytes.
 * @see BufferedPipe
 */
public class ThrottledInputStream extends FilterInputStream
{
	/** true if we've reached end of stream or had an I/O error */
	private boolean ended;
	
	/** true if we've been paused */
	private boolean paused;
	
	/** true if the data read is replaced by filler bytes */
	private boolean muted;
	
	/** filler bytes to deliver when resuming after pause */
	private int skipBytes;
	
	/** reusable buffer of filler bytes used when muted */
	private byte[] silence;
	
	/** length of the silence buffer */
	private int silenceLength;
	
	/** time of the last playback position update */
	private long lastTick;
	
	/** total length of the data read so far in milliseconds */
	private long totalTime;
	
	/** current playback position in milliseconds */
	private long playTime;
	
	/** number of bytes read so far */
	private long bytesRead = 0;

	/** bytes of input data per second */
	private static final int BYTES_PER_SECOND = 8000;
	
	/** 
	 * Updates the timing info to keep track of playback position.
	 */
	private void updateElapsed()
	{
		long now = System.currentTimeMillis();
		
		// The first call only sets the base time. playTime never exceeds totalTime, the length of
		// the data read so far.
		if (lastTick > 0)
		{
			playTime += now - lastTick;
			
			if (playTime > totalTime) playTime = totalTime;
		}
		lastTick = now;
	}
	
	/** 
	 * Returns the number of milliseconds played so far, or -1 once the
	 * stream has ended and all of it has been played.
	 */
	public synchronized long getPlayTime()
	{
		// -1 signals the end only after playback has caught up with all the data read.
		if (ended && (playTime >= totalTime)) return -1;
		
		updateElapsed();
		
		return playTime;
	}
	
	/** 
	 * Pauses and resumes the playback. When pausing, the bytes not yet played are
	 * discarded from the pipe and subtracted from the byte count; those that could
	 * not be discarded are later delivered as filler bytes.
	 * @param paused true to pause, false to resume
	 * @see BufferedPipe
	 */
	public synchronized void setPaused(boolean paused)
	{
		updateElapsed();
		
		this.paused = paused;
		
		if (paused)
		{
			BufferedPipe bp = (BufferedPipe) in;
			// Bytes read but not yet played. For example, 16000 bytes read and 1500 ms played give
			// 16000 - 12000 = 4000.
			int totalBytes = (int) (bytesRead - ((playTime * BYTES_PER_SECOND) / 1000));
			int discarded = bp.discard(totalBytes);
			
			// The byte count falls back to the played position. Whatever the pipe could not
			// discard is delivered as the same number of filler bytes on later reads.
			bytesRead -= totalBytes;
			skipBytes = totalBytes - discarded;
			
			// Play time and total time now match, so the position stands still during the pause.
			totalTime = playTime;
			ended = false;
		}
	}
	
	/** 
	 * Turns replacing the data read by filler bytes on or off.
	 * @see #readChunk(byte[], int, int)
	 */
	public synchronized void setMuted(boolean muted)
	{
		this.muted = muted;
	}
	
	/** 
	 * Does nothing; the underlying stream stays open.
	 * @see FilterInputStream#close()
	 */
	public void close() throws IOException {}

	/** Reads a part of the stream. */
	private synchronized int readChunk(byte[] buf, int off, int len) throws IOException
	{
		// While paused, reads report end of data without setting ended.
		if (paused) return -1;
		
		int bytesRead;
		
		for (bytesRead = 0; (skipBytes > 0) && (bytesRead < len); bytesRead++)
		{
			buf[off + bytesRead] = (byte) -1; // filler byte
			
			skipBytes--;
		}
		
		try
		{
			// an end of stream after filler bytes leaves their count
			if (len > bytesRead) bytesRead += Math.max(in.read(buf, off + bytesRead, len - bytesRead), bytesRead > 0 ? 0 : -1);
		}
		catch (IOException ioe)
		{
			ended = true;
			
			return -1;
		}
		
		// Reached with -1 only when no filler bytes were written and the pipe returned no data.
		if (bytesRead == -1)
		{
			ended = true;
			
			return bytesRead;
		}
		
		if (muted)
		{
			// The filler buffer grows to the largest chunk seen and is reused.
			if ((silence == null) || (silenceLength < bytesRead))
			{
				silence = new byte[silenceLength = bytesRead];
				
				for (int i = 0; i < silenceLength; i++) silence[i] = (byte) -1;
			}
			
			System.arraycopy(silence, 0, buf, off, bytesRead);
		}
		
		this.bytesRead += bytesRead;
		
		// For example, 4000 bytes give 500 ms.
		totalTime = (1000 * this.bytesRead) / BYTES_PER_SECOND;
		updateElapsed();
		
		return bytesRead;
	}
	
	/** 
	 * Reads a part of the stream.
	 * @see #readChunk(byte[], int, int)
	 * @see BufferedPipe
	 */
	public synchronized int read(byte[] buf, int off, int len) throws IOException
	{
		int bytesRead = 0;
		
		// Loops until len bytes are read. A -1 after partial data returns the partial count
		// instead.
		while (bytesRead < len)
		{
			int b = readChunk(buf, off + bytesRead, len - bytesRead);
			
			if (b == -1)
			{
				if (bytesRead == 0) bytesRead = -1;
				
				break;
			}
			
			bytesRead += b;
		}
		
		return bytesRead;
	}
	
	public ThrottledInputStream(BufferedPipe bp)
	{
		super(bp);
	}
}
