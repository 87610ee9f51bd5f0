package jp.zalrirex.player;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import jp.zalrirex.decoder.DecoderState;

/**
 * Test helper: reads the test media and writes streams in the player's format
 * (../shared/STREAM-FORMAT.md): the index file name.w0 and the level file name.w1.
 */
public class StreamMaker
{
	/** Reads a file of src/test/resources/media, unpacking .gz files. */
	public static byte[] media(String name) throws IOException
	{
		// A missing resource gives null, and readAllBytes then throws NullPointerException.
		InputStream in = StreamMaker.class.getResourceAsStream("/media/" + name);
		if (name.endsWith(".gz"))
			in = new GZIPInputStream(in);
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	/** The VO and VOL headers the decoder accepts, for a clip of this size and time resolution. */
	public static byte[] volHeader(int width, int height, int timeResolution)
	{
		// Each pair is {value, bit count}, written most significant bit first; width and height
		// take 13 bits, time resolution 16.
		int[][] fields = {{0, 1}, {1, 8}, {0, 1}, {1, 4}, {0, 1}, {0, 2}, {1, 1}, {timeResolution, 16},
			{1, 1}, {0, 1}, {1, 1}, {width, 13}, {1, 1}, {height, 13}, {1, 1},
			{0, 1}, {1, 1}, {0, 1}, {0, 1}, {0, 1}, {1, 1}, {1, 1}, {0, 1}, {0, 1}};
		StringBuffer bits = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
			for (int b = fields[i][1] - 1; b >= 0; b--)
				bits.append((fields[i][0] >> b) & 1);
		// stuffing up to the next start code
		bits.append('0');
		while (bits.length() % 8 != 0)
			bits.append('1');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The MPEG-4 VO start code 00 00 01 00, then the VOL start code 00 00 01 20.
		out.write(new byte[] {0, 0, 1, 0, 0, 0, 1, 0x20}, 0, 8);
		for (int i = 0; i < bits.length(); i += 8)
			out.write(Integer.parseInt(bits.substring(i, i + 8), 2));
		return out.toByteArray();
	}

	/**
	 * The pictures of an ffmpeg MPEG-4 elementary stream, each from its VOP start code on,
	 * the first with VO and VOL headers of our own before it.
	 */
	public static Vector pictures(byte[] es, int width, int height, int timeResolution)
	{
		Vector starts = new Vector();
		// 00 00 01 B6 is the VOP start code. Bytes before the first one are dropped; our own
		// headers take their place.
		for (int i = 0; i + 3 < es.length; i++)
			if (es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 1 && (es[i + 3] & 0xFF) == 0xB6)
				starts.addElement(new Integer(i));
		Vector pictures = new Vector();
		for (int k = 0; k < starts.size(); k++)
		{
			int from = ((Integer) starts.elementAt(k)).intValue();
			int to = k + 1 < starts.size() ? ((Integer) starts.elementAt(k + 1)).intValue() : es.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (k == 0)
				out.writeBytes(volHeader(width, height, timeResolution));
			out.write(es, from, to - from);
			pictures.addElement(out.toByteArray());
		}
		return pictures;
	}

	/** The last picture of the demo clip, as the decoder gives it. */
	public static int[] lastPicture() throws IOException
	{
		Vector pictures = pictures(media("clip.m4v"), 160, 112, 10);
		DecoderState decoder = new DecoderState();
		decoder.allocate(160, 112, 32);
		for (int n = 0; n < pictures.size(); n++)
			decoder.decode((byte[]) pictures.elementAt(n));
		int[] picture = new int[160 * 112];
		decoder.output(picture, 0);
		return picture;
	}

	private static void chunk(DataOutputStream out, int type, int time, byte[] payload) throws IOException
	{
		// The length counts the time word and the payload, not the type and length words: a
		// 100-byte payload gives 104.
		out.writeInt(type);
		out.writeInt(payload.length + 4);
		out.writeInt(time);
		out.write(payload);
	}

	private static void table(DataOutputStream out, int tag, Vector pairs) throws IOException
	{
		out.writeInt(tag);
		// The length counts the tag and length words: 4 ints give 8 + 16 = 24.
		out.writeInt(8 + 4 * pairs.size());
		for (int i = 0; i < pairs.size(); i++)
			out.writeInt(((Integer) pairs.elementAt(i)).intValue());
	}

	/**
	 * Writes a version-380 clip of one level: dir/name.w0 and dir/name.w1. Each picture is a
	 * chunk of its own; after each key picture comes the sound up to the next key picture, so a
	 * seek to a key picture's time starts at that picture. audioHeader may be null for no sound.
	 */
	public static void writeClip(File dir, String name, Vector pictures, int width, int height, int fps,
			int audioType, byte[] audioHeader, byte[] audio, int audioBytesPerSecond) throws IOException
	{
		ByteArrayOutputStream level = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(level);
		Vector soundTable = new Vector();
		Vector keyTable = new Vector();
		int frames = pictures.size();
		for (int i = 0; i < frames; i++)
		{
			byte[] vop = (byte[]) pictures.elementAt(i);
			// At 10 fps, picture 7 is at 700 ms.
			int time = i * 1000 / fps;
			boolean key = i == 0 || (vop[4] & 0xC0) == 0;
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			DataOutputStream r = new DataOutputStream(record);
			if (i == 0)
			{
				// Only the first record carries width and height before its picture.
				r.writeInt(width);
				r.writeInt(height);
			}
			r.writeInt(vop.length);
			r.write(vop);
			if (i == frames - 1)
				r.writeInt(0);
			if (key)
			{
				// The offset is taken before the chunk is written, so it points at the chunk's
				// start in the .w1 file.
				keyTable.addElement(new Integer(out.size()));
				keyTable.addElement(new Integer(time));
			}
			chunk(out, -2, time, record.toByteArray());
			// The audio header chunk follows the first picture, with time 0.
			if (audioHeader != null && i == 0)
				chunk(out, 2, 0, audioHeader);
			if (audioHeader != null && key)
			{
				int next = i + 1;
				// Finds the next key picture; this key picture's sound runs up to it.
				while (next < frames && (((byte[]) pictures.elementAt(next))[4] & 0xC0) != 0)
					next++;
				// At 8000 bytes/s, a key picture at 1000 ms starts at byte 8000; a next key at
				// picture 20 (2000 ms) ends at 16000. The long casts keep the products from
				// overflowing.
				int from = (int) ((long) time * audioBytesPerSecond / 1000);
				int to = next < frames ? (int) ((long) next * 1000 / fps * audioBytesPerSecond / 1000) : audio.length;
				soundTable.addElement(new Integer(out.size()));
				soundTable.addElement(new Integer(time));
				// The min trims the last part to the audio. Audio shorter than the last key
				// picture's start gives a negative size and throws.
				byte[] part = new byte[Math.min(to, audio.length) - from];
				System.arraycopy(audio, from, part, 0, part.length);
				chunk(out, 2, time, part);
			}
		}
		out.flush();

		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream ix = new DataOutputStream(index);
		int[] header = new int[64];
		header[0] = 380;
		// Duration in ms: 40 pictures at 10 fps give 4000.
		header[2] = frames * 1000 / fps;
		header[3] = audioBytesPerSecond;
		header[16] = 1;
		header[17] = 1;
		header[18] = audioType;
		header[19] = fps;
		header[20] = frames;
		header[24] = 1;
		header[25] = 1;
		// Integer steps, left to right: 50000 bytes give 50000 * 8 / 1024 = 390, then * 10 = 3900,
		// then / 40 = 97. With no pictures this divides by zero.
		header[26] = level.size() * 8 / 1024 * fps / frames;
		header[27] = fps;
		// Level size in 4-byte words, rounded down.
		header[28] = level.size() / 4;
		header[29] = frames;
		// 64 big-endian ints, that is 256 bytes, then the sound table and the key table.
		for (int i = 0; i < 64; i++)
			ix.writeInt(header[i]);
		table(ix, 1, soundTable);
		table(ix, 2, keyTable);
		ix.flush();

		FileOutputStream f = new FileOutputStream(new File(dir, name + ".w0"));
		f.write(index.toByteArray());
		f.close();
		f = new FileOutputStream(new File(dir, name + ".w1"));
		f.write(level.toByteArray());
		f.close();
	}

	/** Sets one int of an index file's header. */
	public static void setHeader(File dir, String name, int field, int value) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(new File(dir, name + ".w0"), "rw");
		// Field i lies at byte 4 * i and is big-endian, as the header is written.
		f.seek(4 * field);
		f.writeInt(value);
		f.close();
	}

	/** The FA1 header: sample rate and channels. */
	public static byte[] fa1Header()
	{
		return new byte[] {0, 0, 0x1F, 0x40, 0, 0, 0, 1};
	}

	private static int little(byte[] b, int at, int size)
	{
		int value = 0;
		// WAV fields are little-endian.
		for (int i = size - 1; i >= 0; i--)
			value = value << 8 | (b[at + i] & 0xFF);
		return value;
	}

	/** An FA2 stream (header of rate, channels and block size, then the blocks) from tone.wav. */
	public static byte[] fa2Stream() throws IOException
	{
		byte[] wav = media("tone.wav");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		// RIFF chunks start after the 12-byte file header. Each step skips 8 header bytes plus the
		// chunk's size.
		for (int at = 12; at + 8 <= wav.length; at += 8 + little(wav, at + 4, 4))
		{
			String id = new String(wav, at, 4, "ISO-8859-1");
			if (id.equals("fmt "))
			{
				// From the fmt chunk: the sample rate at +12, channels at +10 and block align at
				// +20, written as rate, channels, block size.
				out.writeInt(little(wav, at + 12, 4));
				out.writeInt(little(wav, at + 10, 2));
				out.writeInt(little(wav, at + 20, 2));
			}
			else if (id.equals("data"))
				out.write(wav, at + 8, little(wav, at + 4, 4));
		}
		return stream.toByteArray();
	}

	/** Writes the demo clip with sound (audio type 1), the pictures and a page into dir. */
	public static void writeDemo(File dir, String page) throws IOException
	{
		// The served folder gets copies of the images under the same path they have as resources.
		File img = new File(dir, "jp/zalrirex/img");
		img.mkdirs();
		String[] names = {"loading_blog.gif", "b.gif", "notfound.gif", "ctrl.gif"};
		for (int i = 0; i < names.length; i++)
		{
			FileOutputStream f = new FileOutputStream(new File(img, names[i]));
			f.write(StreamMaker.class.getResourceAsStream("/jp/zalrirex/img/" + names[i]).readAllBytes());
			f.close();
		}
		writeClip(dir, "demo", pictures(media("clip.m4v"), 160, 112, 10), 160, 112, 10,
				1, fa1Header(), media("tone.ulaw.gz"), 8000);
		FileOutputStream f = new FileOutputStream(new File(dir, "index.html"));
		f.write(page.getBytes("UTF-8"));
		f.close();
	}

	/** Usage: StreamMaker folder: writes the demo clip and its page index.html there. */
	public static void main(String[] args) throws IOException
	{
		// The folder argument is required.
		File dir = new File(args[0]);
		dir.mkdirs();
		writeDemo(dir, "<html><body>\n"
				+ "<applet code=\"jp.zalrirex.player.VideoApplet\" codebase=\".\" width=\"160\" height=\"130\">\n"
				+ "<param name=\"file\" value=\"demo\">\n"
				+ "<param name=\"ctrlbar\" value=\"bottom\">\n"
				+ "</applet>\n</body></html>\n");
	}
}
