/*
 * Audio line that converts 16-bit little-endian PCM to 8-bit mu-law and writes it into a
 * BufferedPipe. A ThrottledInputStream reads the other end of the pipe and an AudioController
 * plays it, handling pause, resume and mute. If the AudioController cannot be created, the line
 * runs in fallback mode: it still opens, but it drops data and ignores controls. open sets up the
 * pipe, writeData fills it and release closes every stream and shuts the controller down.
 */
package jp.zalrirex.player;

import java.io.IOException;
import java.io.OutputStream;

public class FAP1SourceLine implements MediaPlayer
{
	private boolean open;
	/**
	 * Set when the AudioController constructor throws; from then on sampleStream, pcmBuffer and
	 * output stay null.
	 */
	private boolean fallback;
	private int sampleRate;
	private int channels;
	private byte[] encodedBuffer;
	private int bufferSize;
	private AudioController pacer;
	private ThrottledInputStream sampleStream;
	private OutputStream output;
	private BufferedPipe pcmBuffer=null ;
	
	public String getName()
	{
		return "FAP1";
	}
	
	public void drain()
	{
		if (this.output!=null)
		{
			try
			{
				output.close();
			}
			catch (IOException exception)
			{
			}
		}
	}
	
	/**
	 * Returns the index of the first segment end at or above val, or size when val is above every
	 * end.
	 */
	private static int findSegment(int val, short[] segEnds, int size)
	{
		for (int pos = 0; pos < size; pos++)
		{
			if (val <= segEnds[pos])
				return pos;
		}
		
		return size;
	}
	
	// 16-bit linear PCM sample to 8-bit mu-law
	private static byte encodeMuLaw(int value)
	{
		int result;
		int id;
		int bias = 132;
		short segEnds[] = new short[8];
		
		segEnds[0] = (short) 0x00FF;
		segEnds[1] = (short) 0x01FF;
		segEnds[2] = (short) 0x03FF;
		segEnds[3] = (short) 0x07FF;
		segEnds[4] = (short) 0x0FFF;
		segEnds[5] = (short) 0x1FFF;
		segEnds[6] = (short) 0x3FFF;
		segEnds[7] = (short) 0x7FFF;
		
	    if (value < 0)
	    {
	      // The bias is added to the magnitude. The sign is kept in the XOR mask, 0x7f for
	      // negative input and 0xff for positive, so the output is the inverted mu-law byte.
	      value = bias-value;
	      result = 0x7f;
	    }
	    else
	    {
	      value = value + bias;
	      result = 0xff;
	    }

	      // Example: 1000 plus 132 is 1132, which falls in segment 3 (up to 0x07FF). The mantissa
	      // is (1132 >> 6) & 0xF = 1, so the code 0x31 XOR 0xff gives 0xCE.
	      id = findSegment(value, segEnds, 8);

	      // Magnitudes above 0x7FFF are clipped to the largest code.
	      if (id >= 8)
	        return((byte) (0x7F ^ result));
	      else
	      {
	        return((byte)((byte)(id << 4 | ((value >>(id+3)) & 0xF)) ^ result));
	      }
	    }
	
	public int getAvailable()
	{
		int result = 0;
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		if(fallback)
			result = bufferSize;
		else
		{
			result = bufferSize;
			try
			{
				// Free space is the buffer size minus the bytes still waiting to be read by the
				// player; an I/O failure reports no space.
				result -= sampleStream.available();
			}
			catch(IOException exception)
			{
				result = 0;
			}
		}
		
		return result;
	}
	
	public int getBufferSize()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		return bufferSize;
	}
	
	public long getPosition()
	{
		if(open && !fallback)
			return sampleStream.getPlayTime();
		return -1;
	}
	public void setMuted(boolean muted)
	{
		if(!this.open || fallback)
			return;
		else
		{
			sampleStream.setMuted(muted);
			pacer.restartPlayback();
			return;
		}
	}
	
	public void pause() 
	{
		if(!this.open || this.fallback)
			return;
		else
		{
			pacer.stopPlayback();
			return;
		}
	}
	
	public void resume()
	{
		if(!this.open || this.fallback)
			return;
		else
		{
			pacer.startPlayback();
			return;
		}
	}
	
	public boolean isOpen()
	{
		return open;
	}
	
	public void release()
	{
		if(!this.open)
			return;
		if(!this.fallback)
		{
			try
			{
				sampleStream.close();
				pcmBuffer.close();
				output.close();
				
			}
			catch(IOException exception)
			{		
			}
		}
		if(!this.fallback)
			pacer.shutdown();
		bufferSize = -1;
		pacer = null;
		sampleStream = null;
		pcmBuffer = null;
		output = null;
		this.open = false;
	}
	
	public void writeData(byte[] data, int offset, int length)
	{
		if(!this.open || fallback)
			return;
		// Every two input bytes become one mu-law byte, and an odd trailing byte is dropped. The
		// low byte is masked to unsigned and the high byte keeps its sign, so 0x18 then 0xFC gives
		// -1000.
		int size = length/2;
		// The encode buffer only grows and is reused between calls.
		if(encodedBuffer==null || size > encodedBuffer.length)
			encodedBuffer = new byte[size];
		for(int index=0;index < size;index++)
		{
			int value = data[offset+index*2] & 0xff | data[offset+index*2+1]<<8;
			encodedBuffer[index]= encodeMuLaw(value);
		}
		try
		{
			// Write failures, including those after drain has closed the output, are silently
			// ignored.
			output.write(encodedBuffer,0,size);
		} catch(Exception exception)
		{
		}
		return;
	}
	
	public void open(int channels, int samplerate, int bufferSize)
	{
		if(pcmBuffer!=null)
			throw new IllegalStateException("The line is already opened");
		this.bufferSize = bufferSize;
		this.channels = channels;
		this.sampleRate = samplerate;
		
		try
		{
			pacer = new AudioController();
		}
		catch(Exception exception)
		{
			fallback = true;
		}		
		if(!fallback)
		{
			pcmBuffer = new BufferedPipe(bufferSize, 32000);
			output = pcmBuffer.asOutputStream();
			sampleStream = new ThrottledInputStream(pcmBuffer);
			pacer.setClip(sampleStream);
		}
		open = true;
	}
	
	public FAP1SourceLine()
	{
		output = null;
		sampleStream = null;
		pacer = null;
		bufferSize = -1;
		encodedBuffer = null;
		fallback = false;
		open = false;		
	}
}
