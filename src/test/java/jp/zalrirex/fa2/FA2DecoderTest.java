package jp.zalrirex.fa2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import jp.zalrirex.fa1.FA1Decoder;
import jp.zalrirex.player.FAP0SourceLine;
import jp.zalrirex.player.StreamLoader;
import jp.zalrirex.player.StreamMaker;

import org.junit.Test;

/**
 * FA1 and FA2 sound made by ffmpeg (src/test/resources/media/make.sh), decoded as
 * StreamPlayer drives the decoders, against ffmpeg's own decoding of the same data.
 */
public class FA2DecoderTest
{
	/** Records what a decoder gives the line. */
	static class Recorder extends FAP0SourceLine
	{
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int channels, rate;
		boolean ended;

		public void drawFrame(int channels, int rate, int size)
		{
			this.channels = channels;
			this.rate = rate;
		}

		public synchronized void writeData(byte[] data, int offset, int length)
		{
			pcm.write(data, offset, length);
		}

		public synchronized void start()
		{
			ended = true;
			notifyAll();
		}
	}

	private static byte[] decode(StreamLoader decoder, byte[] stream, Recorder line) throws Exception
	{
		decoder.load(new ByteArrayInputStream(stream), line, 16000);
		decoder.start();
		synchronized (line)
		{
			for (int i = 0; i < 50 && !line.ended; i++)
				line.wait(100);
		}
		assertTrue(decoder.isLoaded());
		return line.pcm.toByteArray();
	}

	@Test
	public void fa1DecodesMuLawAsFfmpegDoes() throws Exception
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(StreamMaker.fa1Header());
		stream.write(StreamMaker.media("tone.ulaw.gz"));
		Recorder line = new Recorder();
		assertArrayEquals(StreamMaker.media("tone-ulaw.pcm"), decode(new FA1Decoder(), stream.toByteArray(), line));
		assertTrue(line.channels == 1 && line.rate == 8000);
	}

	@Test
	public void fa2DecodesImaAdpcmAsFfmpegDoes() throws Exception
	{
		Recorder line = new Recorder();
		assertArrayEquals(StreamMaker.media("tone-ima.pcm"), decode(new FA2Decoder(), StreamMaker.fa2Stream(), line));
		assertTrue(line.channels == 1 && line.rate == 8000);
	}
}
