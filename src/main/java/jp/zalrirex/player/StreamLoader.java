package jp.zalrirex.player;

import java.io.InputStream;

/**
 * Interface StreamLoader defines methods for loading and decoding a stream.
 */
public interface StreamLoader
{
	/**
	 * Starts the stream loading and decoding.
	 */
	public void start();
	
	/**
	 * Stops the stream loading and decoding.
	 */
	public void stop();
	
	/**
	 * Returns true if stream has been completely loaded.
	 */
	public boolean isLoaded();
	
	/**
	 * Loads the stream.
	 * @param is stream input
	 * @param player stream player instance
	 * @param bufferSize size of the sound line's buffer
	 */
	public void load(InputStream is, MediaPlayer player, int bufferSize);
}
