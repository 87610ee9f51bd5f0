package jp.zalrirex.player;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * Class FrameQueue implements a frame queue for the video player.
 * @see VideoFrame
 */
public class FrameQueue implements EventReceiver
{
	private int lowWater;
	private boolean skipMode;
	private int producedCount;
	private int consumedCount;
	private int pendingTimestamp;
	private int nextTimestamp;
	
	/** queue of frames available for display */
	private VideoFrame[] frames;
	
	private static final ColorModel[] COLOR_MODELS =
		{
			new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF),
			new DirectColorModel(32, 0x00007C00, 0x000003E0, 0x0000001F),
			new DirectColorModel(32, 0x7C000000, 0x03E00000, 0x001F0000)
		};
	
	boolean done;
	boolean closed;
	
	/** default frame dimensions */
	public int width = 0;
	
	/** default frame dimensions */
	public int height = 0;
	
	/** scan dimensions of the frame buffers */
	public int scanWidth = 0;
	
	/** scan dimensions of the frame buffers */
	public int scanHeight = 0;
	
	/** maximum size of the queue */
	public int capacity = 0;
	
	/** colormodel bit depth */
	private int bitDepth = 0;
	
	private final int noIndex;
	
	static ColorModel[] getColorModels()
	{
		return COLOR_MODELS;
	}
	
	/**
	 * Disables skip mode, in which a frame timestamp is skipped
	 * while the queue holds fewer frames than half its capacity.
	 */
	public void disableSkipMode()
	{
		skipMode = false;
	}
	
	/**
	 * Enables skip mode.
	 */
	public void enableSkipMode()
	{
		skipMode = true;
	}

	/**
	 * Returns true if the frame with the given timestamp is available.
	 * @param timestamp timestamp of the requested frame
	 */
	public boolean isAvailable(int timestamp)
	{
		// A frame is available only if the requested timestamp is before the next one to be
		// produced and at least one committed frame is still unconsumed.
		return (timestamp < nextTimestamp) && (consumedCount < producedCount);
	}
	
	/**
	 * Processes an event received on the event queue
	 * @param ev event instance
	 */
	public void receiveEvent(EventObject ev)
	{
		if (!(ev instanceof ReaderEvent)) return;

		ReaderEvent rev = (ReaderEvent) ev;
		
		if (rev.code == ReaderEvent.RESERVE_FRAME)
		{
			try
			{
				rev.payload = reserveFrame();
			}
			catch (InterruptedException ie)
			{
				rev.payload = null;
			}
		}
		else if (rev.code == ReaderEvent.VIDEO_FORMAT)
		{
			Hashtable streamInfo = (Hashtable) rev.payload;
			Object prop;
			
			if ((prop = streamInfo.get("width")) != null) width = ((Integer) prop).intValue();
			if ((prop = streamInfo.get("height")) != null) height = ((Integer) prop).intValue();
	 		if ((prop = streamInfo.get("scanwidth")) != null) scanWidth = ((Integer) prop).intValue();
			if ((prop = streamInfo.get("scanheight")) != null) scanHeight = ((Integer) prop).intValue();

			// Frames are rebuilt only when both scan sizes are known. allocateFrames must have run
			// before this, because the loop fills the frames array.
			if ((scanWidth != 0) && (scanHeight != 0))
			{
				int[] pixels = null;
				
				for (int i = 0; i < capacity; i++)
				{
					if (bitDepth > 16)
					{
						pixels = new int[scanWidth * scanHeight];

						frames[i] = new VideoFrame(this, pixels, 0);
					}
					else
					{
						// two frames share one pixel array, using its two halves of each int
						if ((i & 1) == 0) pixels = new int[scanWidth * scanHeight];
						
						// An even index uses slot 1 and an odd index uses slot 2 of the shared
						// array. For example, capacity 5 gives frames 0 and 1 one array, frames 2
						// and 3 another, and frame 4 an array of its own.
						frames[i] = new VideoFrame(this, pixels, (i & 1) + 1);
					}
				}
			}
			
			closed = false;
			done = false;
		}
		else if (rev.code == ReaderEvent.COMMIT_FRAME)
		{
			commitFrame((VideoFrame) rev.payload);
		}
		else if (rev.code == ReaderEvent.END_OF_STREAM)
		{
			synchronized (this)
			{
				notifyAll();
				
				done = true;
			}
		}
		else if (rev.code == ReaderEvent.FRAME_POSITION)
		{
			synchronized (this)
			{
				// A seek sets both counts and nextTimestamp to the same value, so the queue reads
				// as empty and the slot index keeps following the count.
				producedCount = consumedCount = nextTimestamp = (int) rev.timestamp;
				pendingTimestamp = (int) rev.timestamp - 1;
			}
		}
	}
			
	public boolean isDone()
	{
		return done;
	}
			
	public synchronized void release()
	{
		if (frames != null) for (int i = 0; i < capacity; i++) frames[i].clearPixels();
	
		frames = null;

		producedCount = consumedCount = nextTimestamp = 0;
		pendingTimestamp = -1;
		closed = done = true;
		
		notifyAll();
	}
	
	public synchronized void advanceTo(int timestamp)
	{
		notifyAll();
		
		// At or past the producer, every queued frame is dropped and production jumps to timestamp
		// + 1. Otherwise only the queued frames stamped at or before timestamp are dropped.
		if (timestamp >= nextTimestamp)
		{
			nextTimestamp = timestamp + 1;
			consumedCount = producedCount;
			pendingTimestamp = -1;
		}
		else
		{
			while ((consumedCount < producedCount) && (frames[consumedCount % capacity].timestamp <= timestamp)) consumedCount++;
		}
	}
	
	public synchronized void releaseFrame(VideoFrame frame)
	{		
		notifyAll();
		
		// Only the frame last handed out by takeFrame advances the consumer. A repeated release
		// has no effect, because pendingTimestamp is then -1.
		if (frame.timestamp == pendingTimestamp) consumedCount++;
		
		pendingTimestamp = -1;
	}
	
	public synchronized VideoFrame takeFrame() throws InterruptedException
	{			
		// When the stream is done and nothing is queued, release() sets closed and null is
		// returned.
		while (!closed && (consumedCount >= producedCount))
		{
			notifyAll();
			
			if (done)
			{
				release();
				break;
			}
			else
			
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				throw ie;
			}
		}
		
		if (closed) return null;
		
		VideoFrame vf = frames[consumedCount % capacity];
		
		// The frame stays queued until releaseFrame or advanceTo, so calling takeFrame again
		// returns the same frame.
		pendingTimestamp = vf.timestamp;

		return vf;
	}
	
	public synchronized void commitFrame(VideoFrame frame)
	{			
		notifyAll();
		
		// A frame counts only if it was reserved for the current nextTimestamp. Frames reserved
		// before a seek or advance are dropped.
		if (nextTimestamp == frame.timestamp)
		{
			producedCount++;
			
			// In skip mode, while fewer than lowWater frames are queued, one timestamp is skipped.
			// For example, capacity 8 with 3 frames queued moves nextTimestamp from 10 to 12.
			if (skipMode & ((producedCount - consumedCount) < lowWater)) nextTimestamp += 2;
			else nextTimestamp++;
		}
	}
	
	public synchronized VideoFrame reserveFrame() throws InterruptedException
	{
		// Waits while every slot holds an unconsumed frame. The slot reused is producedCount
		// modulo capacity.
		while (!closed && ((producedCount - consumedCount) >= capacity))
		{
			notifyAll();
			
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				throw ie;
			}
		}
		
		// Closing while waiting surfaces as InterruptedException, which receiveEvent turns into a
		// null payload.
		if (closed) throw new InterruptedException("Buffer closed");
		
		VideoFrame vf = frames[producedCount % capacity];
		
		vf.timestamp = nextTimestamp;
		
		return vf;
	}
	
	/** allocates the internal frame queue */
	public void allocateFrames()
	{
		done = false;
		frames = new VideoFrame[capacity];
	}
	
	public FrameQueue(int capacity, int bitDepth)
	{
		pendingTimestamp = -1;
		this.capacity = capacity;
		this.bitDepth = bitDepth;
		closed = false;
		noIndex = -1;
		// Half the capacity, rounded down. For example, 5 gives 2.
		lowWater = capacity >> 1;
		skipMode = false;
	}
}
