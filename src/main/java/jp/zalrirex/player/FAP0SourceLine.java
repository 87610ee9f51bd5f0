package jp.zalrirex.player;

public class FAP0SourceLine implements MediaPlayer
{
	private boolean open;
	private int bufferSize = -1;
	
	public String getSourceUrl()
	{
		return "FAP0";
	}
	public void start()
	{
	}	
	public int getWidth()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		return bufferSize;
	}	
	public int getHeight()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		return bufferSize;
	}
	public long getDuration()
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
	public void stop()
	{
		if(!this.open)
			throw new IllegalStateException("The line is closed");
		else
			return;		
	}	
	public boolean isPlaying()
	{		
		return open;
	}	
	public void release()
	{
		if(!this.open)
			throw new IllegalStateException("The line is already closed");
		else
		{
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
	public void drawFrame(int channelCount, int sampleRate, int bufferSize)
	{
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
