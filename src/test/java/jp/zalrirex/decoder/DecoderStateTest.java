/*
 * Decodes short MPEG-4 clips picture by picture into RGB and scores each one against the planar
 * 4:2:0 source with a PSNR taken over all three colour channels, which must exceed 38 dB. Further
 * cases splice stuffing bits or a changed header into a picture. They require the shown RGB to
 * match that of a decoder fed the unchanged picture. One more checks that BitReader reads stuffing
 * before a start code as zeros.
 */
package jp.zalrirex.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
			// Source frames follow one another, each a luma plane and then two quarter-size chroma
			// planes. For 80x64 a frame spans 7680 bytes, so picture 2 starts at 15360, its U
			// plane at 20480 and its V plane at 21760.
			int y0 = n * WIDTH * HEIGHT * 3 / 2;
			int u0 = y0 + WIDTH * HEIGHT;
			int v0 = u0 + WIDTH * HEIGHT / 4;
			double error = 0;
			for (int y = 0; y < HEIGHT; y++)
				for (int x = 0; x < WIDTH; x++)
				{
					// Each chroma sample covers a 2x2 block of luma: at x 5, y 3 the index is 1 *
					// 40 + 2 = 42.
					int c = (y / 2) * (WIDTH / 2) + x / 2;
					// The source is converted with studio-range BT.601 coefficients: luma is
					// offset by 16 and chroma by 128.
					double l = 1.164 * ((source[y0 + y * WIDTH + x] & 0xFF) - 16);
					double u = (source[u0 + c] & 0xFF) - 128;
					double v = (source[v0 + c] & 0xFF) - 128;
					int p = rgb[y * WIDTH + x];
					error += square(l + 1.596 * v, (p >> 16) & 0xFF)
						+ square(l - 0.391 * u - 0.813 * v, (p >> 8) & 0xFF)
						+ square(l + 2.018 * u, p & 0xFF);
				}
			// The error sums three channels over every pixel, so the peak term is scaled by WIDTH
			// * HEIGHT * 3. An error of zero gives an infinite ratio, which still passes.
			psnr[n] = 10 * Math.log10(255.0 * 255.0 * WIDTH * HEIGHT * 3 / error);
		}
		return psnr;
	}

	private static double square(double expected, int actual)
	{
		// The reference is rounded and clamped before it is compared, so 260.4 counts as 255.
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

	// The picture's bits with bits put in at a bit offset
	private static byte[] insert(byte[] picture, int at, String bits)
	{
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < picture.length; i++)
			all.append(Integer.toBinaryString(0x100 | picture[i] & 0xFF).substring(1));
		all.insert(at, bits);
		// The tail is padded with ones to a whole byte, so nine inserted bits add seven ones.
		while (all.length() % 8 != 0)
			all.append('1');
		byte[] out = new byte[all.length() / 8];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(all.substring(i * 8, i * 8 + 8), 2);
		return out;
	}

	private static int[] show(DecoderState decoder, byte[] picture)
	{
		int[] rgb = new int[WIDTH * HEIGHT];
		decoder.decode(picture);
		decoder.output(rgb, 0);
		return rgb;
	}

	@Test
	public void stuffingAndUncodedPicturesLeaveThePictureAsItWas() throws Exception
	{
		Vector pictures = StreamMaker.pictures(StreamMaker.media("plain.m4v"), WIDTH, HEIGHT, 10);
		byte[] first = (byte[]) pictures.elementAt(0);
		byte[] second = (byte[]) pictures.elementAt(1);
		// The bit length of the VOL header offsets the first insertion. The second picture's
		// offset of 54 is counted from that picture's own start.
		int vol = StreamMaker.volHeader(WIDTH, HEIGHT, 10).length * 8;
		DecoderState plain = new DecoderState();
		plain.allocate(WIDTH, HEIGHT, 32);
		DecoderState stuffed = new DecoderState();
		stuffed.allocate(WIDTH, HEIGHT, 32);
		// macroblock stuffing before the first macroblock: after the I picture's 50 header bits,
		// after the P picture's 54 header bits and a not_coded bit
		assertArrayEquals(show(plain, first), show(stuffed, insert(first, vol + 50, "000000001")));
		int[] shown = show(plain, second);
		assertArrayEquals(shown, show(stuffed, insert(second, 54, "0000000001")));
		// a P picture with vop_coded 0 shows the last picture again
		assertArrayEquals(shown, show(stuffed, insert(new byte[] {0, 0, 1, (byte) 0xB6}, 32, "0101001110011111")));
		// and so does a picture without its start code
		byte[] third = (byte[]) ((byte[]) pictures.elementAt(2)).clone();
		// Overwriting byte 3 changes the last byte of the picture's start code, and the shown
		// picture must then stay as it was.
		third[3] = (byte) 0xB3;
		assertArrayEquals(shown, show(stuffed, third));
	}

	@Test
	public void endOfPictureSeenAfterItsStuffingBits()
	{
		BitReader bits = new BitReader();
		bits.reset(new byte[] {(byte) 0xAB, 0, 0, 1, (byte) 0xB6});
		bits.skipBits(5);
		// Skipping five bits of 0xAB leaves the bits 011. Read plainly, 23 bits from there would
		// be nonzero, so the reader must stop at the stuffing before the 00 00 01 start code and
		// give zeros.
		assertEquals(0, bits.readSignedBits(23));
	}
}
