/*
 * Decodes a video stream on a worker thread. The stream starts with two ints, width and height,
 * followed by frames that are each an int length and that many payload bytes; a length of zero
 * ends the stream. After each frame is decoded, a RESERVE_FRAME event asks listeners for a
 * VideoFrame, and the frame is written into it and committed once the playback position has
 * reached the frame's timestamp. The volatile enabled and running flags link start and stop to the
 * worker. position is set by FRAME_POSITION events from outside and goes up by one for each frame
 * read. setSource must be called before start.
 */
package jp.zalrirex.decoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Hashtable;

import jp.zalrirex.player.EventBroadcaster;
import jp.zalrirex.player.EventReceiver;
import jp.zalrirex.player.ReaderEvent;
import jp.zalrirex.player.VideoFrame;

public class StreamDecoder implements Runnable, EventReceiver
{
	private int position;
	private volatile boolean enabled  = false;
	private volatile boolean running = false;
	/**
	 * Non-null while a worker thread exists; start creates a thread only when this is null.
	 */
	private Thread worker;
	private EventBroadcaster dispatcher;
	private DataInputStream input;
	
	public void stop()
	{
		enabled  = false;
		
		// wait up to about three seconds for the worker to finish
		int c = 0;
		while (running)
		{
			try
			{
				Thread.sleep(30);
				if (++c > 100)
					break;
			}
			catch (Exception e)
			{
			}
		}
		// Clearing the reference lets a later start create a fresh thread, even if the old one is
		// still finishing after the three-second wait.
		worker = null;
	}
	
	public void start()
	{
		enabled=true;
		if (worker==null)
		{
			worker = new Thread(this);
			worker.setPriority(2);
			worker.start();
		}
	}
	
	public void receiveEvent(EventObject event)
	{
		if(!(event instanceof ReaderEvent))
			return;

		ReaderEvent request = (ReaderEvent)event;
		switch(request.code)
		{
			case ReaderEvent.FRAME_POSITION:
				// The long timestamp is cut down to an int frame position; the worker compares it
				// with the timestamp of each reserved frame.
				position = (int)request.timestamp;
				break;
		}
	}
	
	public void setSource(InputStream inputstream, EventBroadcaster dispatcher)
	{
		input = new DataInputStream(inputstream);
		this.dispatcher = dispatcher;
		position = 0;
	}
	
	public void run()
    {
		this.running = true;
		int frameSize = 0;
		int estimatedPosition = 0;
		int length = 0;
		int count = 0;
		byte[] buffer = null;
		
		try
        {
			int width;
            int height;
            DecoderState decoder;
            Hashtable table;
            ReaderEvent request;
            
			// If the header cannot be read, the thread ends without firing any event, so listeners
			// never see VIDEO_FORMAT or END_OF_STREAM.
			try {
				width = input.readInt();
				height = input.readInt();
			} catch (IOException ioex) {
				this.running = false;
				return;
			}
            
            decoder = new DecoderState();
            decoder.allocate(width, height, 32);
            
            // The one ReaderEvent object is reused for every event in this run, with its code,
            // payload and timestamp changed each time, so listeners must read its fields while
            // handling the event.
            request = new ReaderEvent(this,ReaderEvent.VIDEO_FORMAT);
            table = new Hashtable();
            table.put("width", new Integer(width));
            table.put("height", new Integer(height));
            table.put("scanwidth",new Integer(width));
            table.put("scanheight", new Integer(height));
            request.payload = table;
            dispatcher.fireEvent(request);
            
            request.code = ReaderEvent.DECODER_STARTED;
            dispatcher.fireEvent(request);

		    while (enabled) 
		    {			    	
		    	try
		    	{
		    		length = input.readInt();
		    		
			    	if (length == 0)
			    		break;

	            	// The buffer only grows and is reused across frames, so a frame shorter than
	            	// an earlier one leaves old bytes after its end.
	            	if (buffer==null || buffer.length < length)
	            		buffer = new byte[length];

	            	count = 0;
	            	// read can return fewer bytes than asked for, so the loop advances by count
	            	// until the frame is full; a count below zero means end of stream.
	            	for (int i=0;i<length;i+=count)
	            	{
	            		count = input.read(buffer, i, length-i);
	            		if (!enabled || count < 0)
	            			break;	            		
	            	}
	            	if (!enabled || count < 0)
                		break;	            		
	            	
	            	decoder.decode(buffer);
                   
	            	request.code = ReaderEvent.RESERVE_FRAME;
	            	request.payload = null;
	            	dispatcher.fireEvent(request);
                    
	            	// A receiver of RESERVE_FRAME places a VideoFrame in payload; if none does,
	            	// the frame is decoded but not shown.
	            	if (request.payload instanceof VideoFrame)
	            	{
	            		VideoFrame videoframe = (VideoFrame)request.payload;
	            		if (position >= videoframe.timestamp && !decoder.hasPendingFrame)
	                    {
	                        decoder.output(videoframe.pixels, videoframe.format);
	                        request.code = ReaderEvent.COMMIT_FRAME;
	                        dispatcher.fireEvent(request);
                        }
                        else if (decoder.hasPendingFrame)
	                    {
	                        request.code = ReaderEvent.FRAME_POSITION;
	                        request.timestamp=position;      	                        
	                        dispatcher.fireEvent(request);
	                    }
                    }
                }
                catch(Exception exception)
                {
                	// Any failure while reading or decoding a frame ends the loop, but
                	// END_OF_STREAM is still fired and the decoder is released.
                	break;
                }
                position++;
            }

            request.code = ReaderEvent.END_OF_STREAM;
            request.payload = null;
            request.timestamp = 0;
            dispatcher.fireEvent(request);
            decoder.release();
        }
        catch(Exception ex)
        {
        }
        this.running = false;
    }
}
