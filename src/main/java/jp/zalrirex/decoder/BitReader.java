/*
 * Reads a byte array as a most-significant-bit-first bit stream through a 32-bit window. The field
 * bits holds four bytes and bitOffset, kept between 0 and 7, counts the bits already used from its
 * top byte. Each peek shifts out the used bits and keeps the top i bits. reset must be called
 * before any read.
 */
package jp.zalrirex.decoder;

public final class BitReader
{
	private int bits;
	private int bitOffset=0;
	private int pos;	
	private byte[] data;
	
	public int peekBits(int i)
	{
		// Example: with bitOffset 3, peekBits(5) returns the last five bits of the current top
		// byte.
		return bits<<bitOffset>>>(32-i);
	}
	
	public void reset(byte[] data)
	{
		int tmp = 0;
		
		bitOffset=0;
		this.data = data;
		
		// bytes past the end of the data read as 253
		pos = 0;
        for(pos = 0; pos < 4; pos++)
        	tmp = tmp << 8 | (pos < this.data.length ? this.data[pos] & 0xFF : 253);
        bits = tmp;		
	}
	
	public int readBit()
	{
		int result = bits<<bitOffset>>>31;
		skipBits(1);
		return result;
	}
	
	public int readBits(int i)
	{
		int result = bits<<bitOffset>>>(32-i);
		skipBits(i);
		return result;
	}
	
	public void skipBits(int i)
	{
		int newBitOffset, ch, tmp, length;
		newBitOffset = bitOffset+i;
		
		if (newBitOffset >= 8)
		{
			length = data.length;
			bitOffset = newBitOffset % 8;
			
			// ch starts at 8 times (whole bytes crossed minus one), so the loop pulls in exactly
			// that many bytes; bitOffset 5 plus 12 gives 17, which leaves bitOffset 1 and loads
			// two bytes.
			ch = 8 * ((newBitOffset>> 3) -1);
			tmp = bits;
		    while (ch >= 0) {
		          tmp = (tmp << 8) | (pos < length ? data[pos] & 0xFF : 253);
		          ch -= 8;
		          pos++;
		        }
	        bits = tmp;
		}
		else
			bitOffset=newBitOffset;		
	}
	
	/**
	 * Does not consume anything: it skips the rest of the current byte, plus one more byte if
	 * aligned on a 127 byte, then returns the next i bits.
	 */
	public int readSignedBits(int i)
	{
		int result;
		int bits = bitsLeftInByte();
		if ((bits == 0) && (peekBits(8) == 127))
		      bits += 8;
		result = peekBits(bits+i) & ((1<<i)-1);
		return result;
	}
	
	public void alignToByte()
	{
		int skip = (bitOffset == 0 ? 0 : (8 - bitOffset));
		if (skip > 0)
			skipBits(skip);
	}
	
	public int bitsLeftInByte()
	{
		return bitOffset == 0 ? 0 : (8 - bitOffset);
	}
	
	public BitReader()
	{
		pos = 0;
	}
}
