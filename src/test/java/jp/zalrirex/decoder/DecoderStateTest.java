package jp.zalrirex.decoder;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import jp.zalrirex.player.StreamMaker;

import org.junit.Test;

/**
 * Decodes ffmpeg's MPEG-4 pictures (src/test/resources/media/make.sh) and compares each
 * with the encoder's source picture: a wrong table, scan, vector or colour breaks the bound.
 */
public class DecoderStateTest
{
	private static final int WIDTH = 80;
	private static final int HEIGHT = 64;

	private static double[] decode(String clip) throws Exception
	{
		Vector pictures = StreamMaker.pictures(StreamMaker.media(clip), WIDTH, HEIGHT, 10);
		byte[] source = StreamMaker.media("source.yuv.gz");
		DecoderState decoder = new DecoderState();
		decoder.allocate(WIDTH, HEIGHT, 32);
		int[] rgb = new int[WIDTH * HEIGHT];
		double[] psnr = new double[pictures.size()];
		for (int n = 0; n < pictures.size(); n++)
		{
			decoder.decode((byte[]) pictures.elementAt(n));
			decoder.output(rgb, 0);
			int y0 = n * WIDTH * HEIGHT * 3 / 2;
			int u0 = y0 + WIDTH * HEIGHT;
			int v0 = u0 + WIDTH * HEIGHT / 4;
			double error = 0;
			for (int y = 0; y < HEIGHT; y++)
				for (int x = 0; x < WIDTH; x++)
				{
					int c = (y / 2) * (WIDTH / 2) + x / 2;
					double l = 1.164 * ((source[y0 + y * WIDTH + x] & 0xFF) - 16);
					double u = (source[u0 + c] & 0xFF) - 128;
					double v = (source[v0 + c] & 0xFF) - 128;
					int p = rgb[y * WIDTH + x];
					error += square(l + 1.596 * v, (p >> 16) & 0xFF)
						+ square(l - 0.391 * u - 0.813 * v, (p >> 8) & 0xFF)
						+ square(l + 2.018 * u, p & 0xFF);
				}
			psnr[n] = 10 * Math.log10(255.0 * 255.0 * WIDTH * HEIGHT * 3 / error);
		}
		return psnr;
	}

	private static double square(double expected, int actual)
	{
		double e = Math.max(0, Math.min(255, Math.round(expected))) - actual;
		return e * e;
	}

	private static void assertClose(String clip) throws Exception
	{
		double[] psnr = decode(clip);
		assertTrue(psnr.length == 8);
		for (int n = 0; n < psnr.length; n++)
			assertTrue(clip + " picture " + n + ": " + psnr[n] + " dB", psnr[n] > 38);
	}

	@Test
	public void intraAndPredictedPicturesMatchTheirSource() throws Exception
	{
		assertClose("plain.m4v");
	}

	@Test
	public void acPredictionAndFourVectorsMatchTheirSource() throws Exception
	{
		assertClose("acpred.m4v");
	}
}
