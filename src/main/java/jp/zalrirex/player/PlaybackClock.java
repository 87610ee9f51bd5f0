package jp.zalrirex.player;

/**
 * Class PlaybackClock implements a pausable clock for the player.
 * 
 * While running and not paused, the position follows the position reported by the
 * source plus an offset, or counts elapsed time from the offset when the source reports -1.
 */
public class PlaybackClock
{
	/** indicates if the clock is running */
	boolean running;
	
	/** internal current clock position */
	long position;

	/** time of the last position update */
	long timestamp;
	
	/** offset which is added to the position to adjust the clock time */
	long offset;
	
	/** true while the clock is suspended, false when running */
	boolean paused = false;
	
	/** player of the stream tracked by this clock instance */
	MediaPlayer source;

	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	public boolean isPaused() { return paused; }

	/**
	 *  pause or resume the clock
	 */
	public synchronized void setPaused(boolean paused)
	{
		// Wakes sleepWhilePaused waiters even when the state does not change.
		notifyAll();
		
		if (this.paused == paused) return;
	
		this.paused = paused;
		
		// Resetting the base time keeps the paused interval out of the elapsed count when the
		// source reports -1.
		if (!paused) timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Sleep for a given period of time, then wait while paused.
	 */
	public void sleepWhilePaused(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
		
		synchronized(this)
		{
			while (running && paused) wait();
		}
		
		if (!running) throw new InterruptedException("stopped");
	}	
	
	/**
	 *  Stops the clock.
	 */
	public synchronized void stop()
	{
		// Unpausing first wakes any waiters and resets the base time. Waiters then leave their
		// loop because running is false and throw. paused is forced true so getPosition stops
		// advancing.
		setPaused(false);
		running = false;
		paused = true;
	}
	
	public synchronized void start(MediaPlayer source)
	{
		running = true;
		this.source = source;
		timestamp = position = 0;
		// The clock starts paused, and the position stays 0 until setPaused(false).
		paused = true;
	}
	
	/**
	 * Returns the current playback position.
	 */
	public long getPosition()
	{
		if (!running) return 0;
		
		if (!paused)
		{
			long now = System.currentTimeMillis();
			long sourcePosition = source.getPosition();
			
			// A source position of -1 means none is known, so the wall-clock time since the last
			// call is added instead.
			if (sourcePosition == -1) position += now - timestamp;
			else position = sourcePosition;
			
			timestamp = now;
		}
			
		return position + offset;
	}
	
	public PlaybackClock()
	{
		running = false;
		position = timestamp = offset = 0;
	}
}
