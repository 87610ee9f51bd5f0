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
 * that plays the 8 kHz mono mu-law streams it is given, all at once and mixed, through
 * javax.sound.sampled, and where no line opens still reads each at 8000 bytes a second.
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
		int[] mix = new int[400];
		long due = 0;
		while (true)
		{
			Object[] playing;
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
				playing = streams.toArray();
			}
			// each pass reads from every stream and plays their sum
			int most = 0;
			java.util.Arrays.fill(mix, 0);
			for (int i = 0; i < playing.length; i++)
			{
				InputStream in = (InputStream) playing[i];
				int n;
				try
				{
					// Every stream is read as raw 8 kHz mu-law bytes, unlike JDK 8, which also
					// recognized headed formats such as WAV or AU and MIDI.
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
				most = Math.max(most, n);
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
					for (int k = 0; k < n; k++)
						mix[k] += (short) (pcm[2 * k + 1] << 8 | pcm[2 * k] & 0xFF);
				}
			}
			// keep at most 100 ms ahead of the time the samples play, line or not
			long now = System.currentTimeMillis();
			due = Math.max(due, now) + most / 8;
			if (line != null)
			{
				for (int k = 0; k < most; k++)
				{
					int sample = Math.max(-32768, Math.min(32767, mix[k]));
					pcm[2 * k] = (byte) sample;
					pcm[2 * k + 1] = (byte) (sample >> 8);
				}
				line.write(pcm, 0, 2 * most);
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
