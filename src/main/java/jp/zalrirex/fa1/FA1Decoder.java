package jp.zalrirex.fa1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jp.zalrirex.player.MediaPlayer;
import jp.zalrirex.player.StreamLoader;

/**
 * Class FA1Decoder decodes FA1 sound: a header of two ints, the sample rate and the number
 * of channels, then 8-bit mu-law samples. A thread of its own gives 16-bit little-endian PCM
 * to the player's writeData until the stream ends or it is stopped.
 */
public class FA1Decoder implements StreamLoader, Runnable
{
	protected DataInputStream input;
	protected int sampleRate;
	protected int channels;

	/** buffer of decoded samples */
	protected byte[] pcm = new byte[4096];
	private MediaPlayer player;
	private AudioInputStream samples;
	private Thread thread = null;
	private volatile boolean active = false;
	private volatile boolean loaded = false;

	/** Reads the header that comes before the codec data. */
	protected void readHeader() throws IOException
	{
		sampleRate = input.readInt();
		channels = input.readInt();
		// One byte per sample and channel, so the frame size is channels bytes and the frame rate
		// is the sample rate.
		AudioFormat muLaw = new AudioFormat(AudioFormat.Encoding.ULAW, sampleRate, 8, channels, channels, sampleRate, false);
		AudioFormat pcm = new AudioFormat(sampleRate, 16, channels, true, false);
		// The mu-law stream reads straight from input, so the two header ints must be read first.
		// With NOT_SPECIFIED length, it ends only at the end of the input.
		samples = AudioSystem.getAudioInputStream(pcm, new AudioInputStream(input, muLaw, AudioSystem.NOT_SPECIFIED));
	}

	/**
	 * Decodes the next part of the stream into pcm.
	 * @return the number of bytes of PCM, or -1 at the end of the stream
	 */
	protected int decode() throws IOException
	{
		// A read can fill less than pcm; 16-bit output gives two bytes for each mu-law byte.
		return samples.read(pcm, 0, pcm.length);
	}

	public void load(InputStream is, MediaPlayer player, int bufferSize)
	{
		input = new DataInputStream(is);
		this.player = player;
		try
		{
			readHeader();
			player.open(channels, sampleRate, bufferSize);
		}
		catch (IOException ioe)
		{
			// A bad header marks the stream as done without opening the player, so start never
			// makes a thread.
			loaded = true;
		}
	}

	public void start()
	{
		active = true;
		// While the old thread is still in its loop, a start after stop lets that thread go on
		// instead of starting a second one.
		if ((thread == null || !thread.isAlive()) && !loaded)
		{
			thread = new Thread(this, getClass().getName());
			thread.start();
		}
	}

	public void stop()
	{
		active = false;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void run()
	{
		int length = 0;
		try
		{
			// active is checked before each decode, so stop ends after the current block is
			// written.
			while (active && (length = decode()) >= 0)
				player.writeData(pcm, 0, length);
		}
		catch (IOException ioe)
		{
			length = -1;
		}
		// Only the end of the stream or a read error drains and marks loaded; a stop does neither.
		if (length < 0)
		{
			loaded = true;
			// no more sound: the player plays out what it holds
			player.drain();
		}
	}
}
