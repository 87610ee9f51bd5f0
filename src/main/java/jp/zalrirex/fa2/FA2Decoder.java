package jp.zalrirex.fa2;

import java.io.EOFException;
import java.io.IOException;

import jp.zalrirex.fa1.FA1Decoder;

/**
 * Class FA2Decoder decodes FA2 sound: a header of three ints, the sample rate, the number
 * of channels and the block size, then IMA ADPCM blocks laid out as in Microsoft IMA ADPCM
 * WAV files (per channel a 4-byte header of first sample and step index, then 4-bit codes
 * interleaved by channel in groups of four bytes, low nibble first).
 */
public class FA2Decoder extends FA1Decoder
{
	private static final int[] STEPS =
	{
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
		253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
		1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
		3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
		12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	private static final int[] INDEX_CHANGES = {-1, -1, -1, -1, 2, 4, 6, 8};

	private byte[] block;
	private int[] predictor;
	private int[] stepIndex;

	protected void readHeader() throws IOException
	{
		sampleRate = input.readInt();
		channels = input.readInt();
		block = new byte[input.readInt()];
		pcm = new byte[2 * channels * (1 + 2 * (block.length - 4 * channels) / channels)];
		predictor = new int[channels];
		stepIndex = new int[channels];
	}

	// Decodes one 4-bit code of channel c into a sample
	private int expand(int c, int code)
	{
		int step = STEPS[stepIndex[c]];
		int diff = ((2 * (code & 7) + 1) * step) >> 3;
		int sample = (code & 8) != 0 ? predictor[c] - diff : predictor[c] + diff;
		predictor[c] = Math.max(-32768, Math.min(32767, sample));
		stepIndex[c] = Math.max(0, Math.min(88, stepIndex[c] + INDEX_CHANGES[code & 7]));
		return predictor[c];
	}

	private static void put(byte[] pcm, int at, int sample)
	{
		pcm[at] = (byte) sample;
		pcm[at + 1] = (byte) (sample >> 8);
	}

	/** Decodes one block; returns the number of bytes of PCM, or -1 at the end of the stream. */
	protected int decode() throws IOException
	{
		try
		{
			input.readFully(block);
		}
		catch (EOFException eof)
		{
			return -1;
		}
		int groups = (block.length - 4 * channels) / (4 * channels);
		for (int c = 0; c < channels; c++)
		{
			predictor[c] = (short) ((block[4 * c] & 0xFF) | (block[4 * c + 1] << 8));
			stepIndex[c] = Math.max(0, Math.min(88, block[4 * c + 2] & 0xFF));
			put(pcm, 2 * c, predictor[c]);
		}
		for (int g = 0; g < groups; g++)
			for (int c = 0; c < channels; c++)
				for (int k = 0; k < 8; k++)
				{
					int code = block[4 * channels + 4 * (g * channels + c) + k / 2] >> (4 * (k & 1)) & 15;
					put(pcm, 2 * ((1 + 8 * g + k) * channels + c), expand(c, code));
				}
		return 2 * channels * (1 + 8 * groups);
	}
}
