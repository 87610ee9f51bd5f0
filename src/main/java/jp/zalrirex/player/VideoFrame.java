package jp.zalrirex.player;

import java.awt.image.ColorModel;

/**
 * Class VideoFrame holds the pixels of one frame of a FrameQueue together
 * with its timestamp and color model index.
 */
public class VideoFrame
{
	private final FrameQueue queue;
	
	/** frame timestamp */
	public int timestamp;
	
	/** array of decoded pixels */
	public int[] pixels;
	
	/** image format */
	public final int format;
	
	/** sets pixels to null - allows to release the memory occupied by the frame */
	public void clearPixels()
	{
		pixels = null;
	}
	
	public ColorModel getColorModel()
	{
		return FrameQueue.getColorModels()[format];
	}
	
	protected VideoFrame(FrameQueue queue, int[] pixels, int format)
	{
		this.queue = queue;
		timestamp = -1;
		this.pixels = pixels;
		this.format = format;
	}
}
