/*
 * Plays signed 16-bit little-endian PCM through a Java Sound SourceDataLine. The line starts
 * paused: writeData blocks on this object's monitor until resume or release calls notifyAll. If
 * the line exists but cannot be opened, unavailable is set and the line acts as a sink that
 * reports fixedBufferSize as both free space and capacity. If the format is not supported, line
 * stays null and most calls report -1 or do nothing.
 */
package jp.zalrirex.player;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class FAP2SourceLine implements MediaPlayer
{
	private boolean drained;
	private boolean unavailable;
	private int fixedBufferSize;
	private boolean paused;
	private SourceDataLine line = null;
	
	public String getName()
	{
		return "FAP2";
	}
	
	public void drain()
	{
		try
		{
			if(line!=null)
				line.drain();
			drained = true;
		}
		catch(Exception exception)
		{
			System.out.println("no audio device?");
		}
		return;
	}
	
	private void openLine(int channels, int samplerate, int bufferSize)
	{
		fixedBufferSize = bufferSize;
	    AudioFormat format = new AudioFormat(samplerate, 16, channels, true, false);
	    DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, -1);
		
	    if(!AudioSystem.isLineSupported(info))
	    {
	      System.out.println("Line " + info + " not supported.");
	      return;
	    }
	    try
	    {
	    	line = (SourceDataLine)AudioSystem.getLine(info);
	    	line.open(format);
	    }
	    catch(LineUnavailableException exception)
	    {
	      // When getLine itself throws, line stays null; when only open throws, line is kept and
	      // unavailable makes it a sink.
	      unavailable = true;
	    }
	    catch(IllegalArgumentException exception)
	    {
	      unavailable = true;
	    }
	}
	public int getAvailable()
	{
		if(line != null)
			return unavailable ? fixedBufferSize : line.available();
		else
			return -1;
	}
	
	public int getBufferSize()
	{
		 if(line != null)
			  return unavailable ? fixedBufferSize : line.getBufferSize();
		 else
			 return -1;
	}	
	public long getPosition()
	{
	    if(line != null)
	    	return unavailable || drained ? -1L : line.getMicrosecondPosition() / 1000L;
	    else
	    	return -1L;
	}
	
	public void setMuted(boolean flag)
	{
		if(line != null && !unavailable)
			((BooleanControl)line.getControl(BooleanControl.Type.MUTE)).setValue(flag);
	}

	public synchronized void pause()
	{
		if(!paused)
		{
		  if(line != null)
		  {
			  if(!unavailable)
				  line.stop();
		      paused = true;
		  }
		}
	}
	
	public synchronized void resume()
	{
		if(paused)
		{
			if(line != null)
			{
				if(!unavailable)
					line.start();
				paused = false;
				notifyAll();
			}
		}
	
	}	
	public boolean isOpen()
	{
		if(line == null)
			return false;
		else
			return unavailable ? true : line.isOpen();
	}
	
	public synchronized void release()
	{
	    if(line != null)
	    {
	    	if(!unavailable)
	    	{
	    		// The line is stopped, its queued data discarded and then closed. notifyAll wakes
	    		// a writer blocked in wait so it sees line set to null and returns.
	    		pause();
	    		line.flush();
	    		line.close();
	    	}
	    	line = null;
	    	notifyAll();
	    }
	}
	
	public synchronized void open(int channelCount, int sampleRate, int bufferSize)
	{
	    if(line == null)
	    {
	    	openLine(channelCount, sampleRate, bufferSize);
	    	if(!unavailable && line != null)
	    		line.flush();
	    }
	}
	
	public synchronized void writeData(byte[] data,int offset, int length)
	{
		if(line==null)
			return;
		if(paused)
			try
			{
				// wait releases the monitor, so resume or release can run while a writer is
				// blocked here.
				wait();
			}
			catch(InterruptedException exception) { }
		if(line == null)
			return;
		
		if(unavailable)
			return;
		
		while(length > 0) 
		{
			if(line == null)
				return;
			
			int written = 0;
			// Writes only when the line has room for the whole request, or for a full buffer if
			// the request is larger. For example, 1000 bytes with 600 free skips the write and
			// retries after the short wait below.
			if(line.available() >= Math.min(length, line.getBufferSize()))
			{
				try
				{
					written = line.write(data, offset, length);
				}
				catch(IllegalArgumentException exception) { written = -1; }
				if(written== 0)
					try
					{
						wait(10L);
					}
					catch(Exception exception)
					{
					}
			}
			if(written > 0)
			{
				length -= written;
				offset += written;
			}
			else if(written < 0)
				length = 0;
			try
			{
				// The one-millisecond wait releases the monitor on every pass, letting pause,
				// resume or release run between chunks; the null check at the top of the loop then
				// ends the write after a release.
				wait(1L);
			}
			catch(Exception exception)
			{
			}
			Thread.yield();			
		}
	}
	
	public FAP2SourceLine()
	{
		paused = true;
	    unavailable = false;
	    drained = false;
	}
}
