package jp.zalrirex.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * <p>A ring buffer between a writing and a reading thread. Readers wait while the
 * buffer is empty and writers wait while it is filled beyond its write limit.
 * The extra size given at construction is kept free above the write limit.</p>
 * @see BufferOutputStream
 */
public class BufferedPipe extends InputStream
{
	/** buffer for data */
	private byte[] buffer;
	
	/** total number of bytes written */
	private int writePos = 0;
	
	/** number of unread bytes above which writers wait */
	private int writeLimit;
	
	/** total number of bytes read */
	private int readPos;
	
	/** number of threads waiting on the pipe */
	private int waiters;
	
	/** indicates the thread currently writing on the pipe */
	private Thread writer;
	
	/** signals end of stream */
	private boolean finished;
	
	private boolean closed;
	
	/** internal stored error */
	private IOException error;
	
	private static final int WAIT_MILLIS = 1000;
	private static final int CHUNK_SIZE = 1024;
	
	protected void finalize()
	{
		finish();
	}
	
	public OutputStream asOutputStream()
	{
		return new BufferOutputStream(this, this);
	}
	
	/** Marks end of input. */
	public synchronized void finish()
	{
		writer = null;
		finished = true;
		
		if (waiters > 0) notifyAll();
	}
	
	public synchronized void close() throws IOException
	{
		closed = true;
		
		fail(new IOException("InputStream closed"));
	}
	
	/** Moves the read position back by at most length bytes and returns the actual number of bytes moved. */
	public synchronized int discard(int length)
	{
		if (readPos < length) length = readPos;
		
		readPos -= length;
		
		int freeSpace = buffer.length - (writePos - readPos);
		
		if (freeSpace < 0)
		{
			readPos -= freeSpace;
			length += freeSpace;
		}
		
		if (closed)
		{
			closed = false;
			error = null;
		}
		
		return length;
	}
	
	public synchronized int available() throws IOException
	{
		return writePos - readPos;
	}
	
	/** Reads at most length bytes, waiting while the pipe is empty; returns the number of bytes read or -1. */
	public synchronized int read(byte[] buf, int offset, int length) throws IOException
	{
		if (error != null) throw error;
		
		while (readPos == writePos)
		{
			if (finished) return -1;
			
			if ((writer != null) && !writer.isAlive()) fail(new IOException("Buffering thread died"));
			
			if (error != null) return -1;
			
			if (waiters > 0) notifyAll();
			
			try
			{
				waiters++;
				
				wait(WAIT_MILLIS);
				
				waiters--;
			}
			catch (InterruptedException ie)
			{
				waiters--;
				
				fail(new InterruptedIOException());
			}
		}
		
		int base = readPos % buffer.length;
		int available = writePos - readPos;
		
		if (length > available) length = available;
		if (length > (buffer.length - base)) length = buffer.length - base;
		
		System.arraycopy(buffer, base, buf, offset, length);
		
		readPos += length;
		
		if (((writePos - readPos) <= writeLimit) && (waiters > 0)) notifyAll();
		
		return length;
	}

	/** Reads a single byte, waiting while the pipe is empty; returns the byte or -1 on end or error. */
	public synchronized int read() throws IOException
	{
		if (error != null) throw error;
		
		while (readPos == writePos)
		{
			if (finished) return -1;
			
			if ((writer != null) && !writer.isAlive()) fail(new IOException("Writing thread died"));
			
			if (error != null) return -1;
			
			if (waiters > 0) notifyAll();
			
			try
			{
				waiters++;
				
				wait(WAIT_MILLIS);
				
				waiters--;
			}
			catch (InterruptedException ie)
			{
				waiters--;
				
				fail(new InterruptedIOException());
			}
		}
		
		int char_out = buffer[readPos++ % buffer.length] & 0xFF;

		if (((writePos - readPos) <= writeLimit) && (waiters > 0)) notifyAll();
		
		return char_out;
	}
	
	/** Writes a buffer to the pipe, blocking if necessary, may be called from multiple threads. */
	public synchronized void writeBytes(byte[] buf, int offset, int length) throws IOException
	{
		writer = Thread.currentThread();
		
		if (buf.length < offset + length) fail(new IOException("inconsistent arguments"));
		
		while (length > 0)
		{
			if (error != null) throw error;
			
			if ((writePos - readPos) > writeLimit)
			{
				if (waiters > 0) notifyAll();
				
				try
				{
					waiters++;
					
					wait(WAIT_MILLIS);
							
					waiters--;
				}
				catch (InterruptedException ie)
				{
					waiters--;
					
					fail(new InterruptedIOException());
				}
				
				continue;
			}
			
			int offs = writePos % buffer.length;
			int n_offs = offs + CHUNK_SIZE;
			
			if (n_offs > buffer.length) n_offs = buffer.length;
			
			int block = n_offs - offs;
			
			if (block > length) block = length;
			
			if (block == 1) buffer[offs] = buf[offset];
			else System.arraycopy(buf, offset, buffer, offs, block);
			
			offset += block;
			
			length -= block;
			
			writePos += block;
			
			if (waiters > 0) notifyAll();
		}
	}
	
	private synchronized void fail(IOException ex)
	{
		error = ex;
		
		if (waiters > 0) notifyAll();
	}
	
	BufferedPipe(int minSize, int extra)
	{
		readPos = 0;
		waiters = 0;
		writer = null;
		finished = closed = false;
		error = null;
		
		buffer = new byte[(((minSize + extra + CHUNK_SIZE - 1) / CHUNK_SIZE) + 1) * CHUNK_SIZE];
		
		writeLimit = buffer.length - CHUNK_SIZE - extra;
	}
	
	BufferedPipe(int minSize)
	{
		this(minSize, 0);
	}
}
