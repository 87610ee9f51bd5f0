package jp.zalrirex.player;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class BufferOutputStream implements an output stream that writes into a BufferedPipe.
 * @see BufferedPipe
 */
public class BufferOutputStream extends OutputStream
{
	private final BufferedPipe source;
	
	/** byte buffer for single byte write */
	byte[] oneByte;
	
	/** reference to the associated buffer */
	BufferedPipe pipe;
	
	/** close this stream */
	protected void finalize()
	{
		try
		{
			close();
		}
		catch (IOException ioe) {}
	}
	
	/** close this stream, marking the end of input on the pipe */
	public void close() throws IOException
	{
		pipe.finish();
	}
	
	/** write count bytes from buffer, starting at offset */
	public void write(byte[] buf, int offset, int count) throws IOException
	{
		pipe.writeBytes(buf, offset, count);
	}
	
	/** write buffer */
	public void write(byte[] buf) throws IOException
	{
		pipe.writeBytes(buf, 0, buf.length);
	}
	
	/** copy value to a single byte buffer and write */
	public void write(int value) throws IOException
	{
		oneByte[0] = (byte) value;
		pipe.writeBytes(oneByte, 0, 1);
	}
	
	BufferOutputStream(BufferedPipe source, BufferedPipe pipe)
	{
		this.source = source;
		this.pipe = pipe;
		
		oneByte = new byte[1];
	}
}
