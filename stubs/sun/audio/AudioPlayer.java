package sun.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for JDK 8's internal sun.audio.AudioPlayer, gone since JDK 9: one running thread
 * that plays the 8 kHz mono mu-law streams it is given through javax.sound.sampled, and where
 * no line opens still reads them at 8000 bytes a second.
 */
public class AudioPlayer extends Thread
{
	public static final AudioPlayer player = new AudioPlayer();

	private final Vector streams = new Vector();

	private SourceDataLine line;

	private AudioPlayer()
	{
		super("Audio Player");
		setDaemon(true);
		start();
	}

	public synchronized void start(InputStream in)
	{
		if (!streams.contains(in))
			streams.addElement(in);
		notifyAll();
	}

	public synchronized void stop(InputStream in)
	{
		streams.removeElement(in);
		// what the line holds of a stopped stream is not played
		if (line != null)
			line.flush();
	}

	public void run()
	{
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		AudioFormat muLaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
		try
		{
			line = AudioSystem.getSourceDataLine(format);
			line.open(format, 3200);
			line.start();
		}
		catch (Exception e)
		{
			line = null;
		}
		byte[] chunk = new byte[400];
		byte[] pcm = new byte[800];
		long due = 0;
		while (true)
		{
			InputStream in;
			synchronized (this)
			{
				while (streams.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				in = (InputStream) streams.elementAt(0);
			}
			int n;
			try
			{
				n = in.read(chunk, 0, chunk.length);
			}
			catch (IOException e)
			{
				n = -1;
			}
			if (n < 0)
			{
				synchronized (this)
				{
					streams.removeElement(in);
				}
				continue;
			}
			// keep at most 100 ms ahead of the time the samples play, line or not
			long now = System.currentTimeMillis();
			due = Math.max(due, now) + n / 8;
			if (line != null)
			{
				try
				{
					AudioSystem.getAudioInputStream(format,
							new AudioInputStream(new ByteArrayInputStream(chunk, 0, n), muLaw, n)).read(pcm, 0, 2 * n);
				}
				catch (IOException e)
				{
				}
				line.write(pcm, 0, 2 * n);
			}
			try
			{
				sleep(Math.max(0, due - now - 100));
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
