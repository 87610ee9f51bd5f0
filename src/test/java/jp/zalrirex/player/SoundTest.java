/*
 * Runs the FA1 and FA2 decoders into Recorder, a line that keeps what it is given, and compares
 * the output with reference PCM. It also times FAP1SourceLine's position through play, pause and
 * resume, and PlaybackClock's position from an offset. After start() each check waits for drain or
 * sleeps before reading.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import jp.zalrirex.fa1.FA1Decoder;
import jp.zalrirex.fa2.FA2Decoder;

import org.junit.Test;

/**
 * FA1 and FA2 sound made by ffmpeg (src/test/resources/media/make.sh), decoded as
 * StreamPlayer drives the decoders, against ffmpeg's own decoding of the same data;
 * FA1 sound played through FAP1SourceLine, whose clock follows what it plays.
 */
public class SoundTest
{
	/** Records what a decoder gives the line. */
	static class Recorder extends FAP0SourceLine
	{
		/**
		 * Holds all PCM bytes handed to writeData, in order. It is synchronized with drain and
		 * waitForEnd because decoding runs while the test waits.
		 */
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int channels, rate;
		boolean ended;

		public void open(int channels, int rate, int size)
		{
			this.channels = channels;
			this.rate = rate;
		}

		public synchronized void writeData(byte[] data, int offset, int length)
		{
			pcm.write(data, offset, length);
		}

		public synchronized void drain()
		{
			// Set once the decoder drains the line at the end of the sound; notifyAll wakes
			// waitForEnd.
			ended = true;
			notifyAll();
		}

		/** Waits up to five seconds for the decoder to end the sound. */
		synchronized void waitForEnd() throws InterruptedException
		{
			// 50 waits of 100 ms: this returns after five seconds even without an end, leaving the
			// comparison to fail.
			for (int i = 0; i < 50 && !ended; i++)
				wait(100);
		}
	}

	private static byte[] decode(StreamLoader decoder, byte[] stream, Recorder line) throws Exception
	{
		// Loads the stream into the decoder with the recorder as its line and starts it; the PCM
		// is returned once drain arrives.
		decoder.load(new ByteArrayInputStream(stream), line, 16000);
		decoder.start();
		line.waitForEnd();
		assertTrue(decoder.isLoaded());
		return line.pcm.toByteArray();
	}

	private static byte[] fa1Stream() throws Exception
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// StreamMaker's header of sample rate and channels, followed by the µ-law bytes.
		stream.write(StreamMaker.fa1Header());
		stream.write(StreamMaker.media("tone.ulaw.gz"));
		return stream.toByteArray();
	}

	@Test
	public void fa1DecodesMuLawAsFfmpegDoes() throws Exception
	{
		Recorder line = new Recorder();
		assertArrayEquals(StreamMaker.media("tone-ulaw.pcm"), decode(new FA1Decoder(), fa1Stream(), line));
		// The header's rate and channels reach the line's open.
		assertTrue(line.channels == 1 && line.rate == 8000);
	}

	@Test
	public void fa2DecodesImaAdpcmAsFfmpegDoes() throws Exception
	{
		Recorder line = new Recorder();
		assertArrayEquals(StreamMaker.media("tone-ima.pcm"), decode(new FA2Decoder(), StreamMaker.fa2Stream(), line));
		assertTrue(line.channels == 1 && line.rate == 8000);
	}

	@Test
	public void fap1ClockFollowsTheSoundItPlays() throws Exception
	{
		FAP1SourceLine line = new FAP1SourceLine();
		FA1Decoder decoder = new FA1Decoder();
		decoder.load(new ByteArrayInputStream(fa1Stream()), line, 8000);
		decoder.start();
		line.resume();
		Thread.sleep(1000);
		long played = line.getPosition();
		// After one second of play, the position must be within 300 ms of 1000.
		assertTrue(played + " ms played", played > 700 && played < 1300);
		line.pause();
		Thread.sleep(500);
		long paused = line.getPosition();
		// While paused, the position may move at most 150 ms in half a second.
		assertTrue(paused + " ms after a pause", paused - played < 150);
		line.resume();
		Thread.sleep(500);
		long resumed = line.getPosition() - paused;
		// Once resumed, it must advance 300 to 700 ms in half a second.
		assertTrue(resumed + " ms after resuming", resumed > 300 && resumed < 700);
		line.release();
	}

	@Test
	public void fa1GoesOnAfterAStop() throws Exception
	{
		Recorder line = new Recorder();
		FA1Decoder decoder = new FA1Decoder();
		decoder.load(new ByteArrayInputStream(fa1Stream()), line, 16000);
		decoder.start();
		// Stopping right after start and starting again must lose nothing: the output still equals
		// the full reference.
		decoder.stop();
		Thread.sleep(200);
		decoder.start();
		line.waitForEnd();
		assertArrayEquals(StreamMaker.media("tone-ulaw.pcm"), line.pcm.toByteArray());
	}

	@Test
	public void clockWithoutSourceTimeCountsFromItsOffset() throws Exception
	{
		PlaybackClock clock = new PlaybackClock();
		// A plain FAP0SourceLine gives the clock no source time, so it counts elapsed time from
		// the 2000 ms offset: about 600 ms of sleep gives 2500 to 2800.
		clock.start(new FAP0SourceLine());
		clock.setOffset(2000);
		clock.setPaused(false);
		Thread.sleep(300);
		clock.getPosition();
		Thread.sleep(300);
		long position = clock.getPosition();
		assertTrue(position + " ms", position >= 2500 && position < 2800);
	}
}
