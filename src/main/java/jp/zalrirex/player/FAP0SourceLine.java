/*
 * Audio line that discards all data. It tracks only an open flag and the buffer size given to
 * open, and it reports that whole buffer as free and the position as -1. Calls other than getName,
 * drain, getPosition and isOpen throw IllegalStateException while the line is closed.
 */
package jp.zalrirex.player;

public class FAP0SourceLine implements MediaPlayer
{
	private boolean open;
	private int bufferSize = -1;
	
	public String getName()
	{
		return "FAP0";
	}
	public void drain()
	{
	}	
	public int getAvailable()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		// Always the full buffer, so a caller that waits for free space never waits.
		return bufferSize;
	}	
	public int getBufferSize()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		return bufferSize;
	}
	public long getPosition()
	{
		return -1;		
	}
	public void setMuted(boolean flag)
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		else
			return;		
	}	
	public void pause()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		else
			return;
	}	
	public void resume()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		else
			return;		
	}	
	public boolean isOpen()
	{		
		return open;
	}	
	public void release()
	{
		if(!this.open)
			throw new IllegalStateException("The line is already closed");
		else
		{
			// -1 marks no buffer while the line is closed.
			bufferSize = -1;
			this.open = false;
			return;
		}		
	}	
	public void writeData(byte[] buffer, int offset,int size)
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		else
			return;		
	}	
	public void open(int channelCount, int sampleRate, int bufferSize)
	{
		// open and release must alternate: opening twice or releasing twice throws.
		if(this.open)
			throw new IllegalStateException("The line is already open");
		this.bufferSize = bufferSize;
		this.open = true;
	}	
	public FAP0SourceLine()
	{
		open = false;
	}
}
