/*
 * Applies a two-pass integer inverse transform in place to a 64-entry block stored row by row.
 * inverseDct runs transformRow on all eight rows and ORs their results, then runs transformColumn
 * down the eight columns only if that OR is nonzero. Both passes share the array, so columns read
 * the row pass's output, which is scaled up by 8; the column pass divides by 64 with rounding.
 */
package jp.zalrirex.decoder;

/**
 * Fixed-point 8x8 inverse DCT working in place on a block of coefficients.
 */
public class InverseDct
{
	private static final int FIX_1108 = 1108;
	private static final int FIX_1609 = 1609;
	private static final int FIX_2408 = 2408;
	private static final int FIX_2676 = 2676;
	private static final int FIX_2841 = 2841;
	private static final int FIX_565 = 565;
	
	/**
	 * Transforms the eight entries starting at offset row; returns zero only when the row ends up
	 * all zeros, otherwise the shortcut value or 1.
	 */
	private static int transformRow(short[] block, int row)
	{
		int t0;
		int t1;
		int t2;
		int t3;
		int t4;
		int t5;
		int t6;
		int t7;
		int t8;
		int t9;
		int t10;
		int t11;
		int t12;
		int t13;
		int t14;
		int t15;
		
		int t16;
		int t17;
		int t18;
		int t19;
		int t20;
		int t21;
		int t22;
		int t23;
		int t24;
		int t25;
		int t26;
		int t27;
		int t28;
		
		// only the DC coefficient is set: the whole row takes its value
		if (((t0 = block[row + 4] << 11) |
                (t2 = block[row + 6]) |
                (t3 = block[row + 2]) |
                (t1 = block[row + 1]) |
                (t4 = block[row + 7]) |
                (t6 = block[row + 5]) |
                (t5 = block[row + 3])) == 0)
		{
			// Times 8 matches the full path's net scale, left 11 then right 8; for example DC 16
			// fills the row with 128.
			int value = (short) (block[row + 0] << 3);
			
			block[row + 7] = (short) value;
			block[row + 6] = (short) value;
			block[row + 5] = (short) value;
			block[row + 4] = (short) value;
			block[row + 3] = (short) value;
			block[row + 2] = (short) value;
			block[row + 1] = (short) value;
			block[row + 0] = (short) value;
			
			return value;
		}
		
		// t0 through t6 were loaded by the test above, t0 already shifted by 11; adding 128 rounds
		// the final shift right by 8.
		t7 = (block[row + 0] << 11) + 128;
		t8 = 565 * (t1 + t4);
		t9 = t8 + 2276 * t1;
		t10 = t8 - 3406 * t4;
		t11 = 2408 * (t6 + t5);
		t12 = t11 - 799 * t6;
		t13 = t11 - 4017 * t5;
		t14 = t7 + t0;
		t15 = t7 - t0;
		t16 = 1108 * (t3 + t2);
		t17 = t16 - 3784 * t2;
		t18 = t16 + 1568 * t3;
		t19 = t9 + t12;
		t20 = t9 - t12;
		t21 = t10 + t13;
		t22 = t10 - t13;
		t23 = t14 + t18;
		t24 = t14 - t18;
		t25 = t15 + t17;
		t26 = t15 - t17;
		
		// Rescaled by 8 bits here so these stay on the scale of t25 and t26 before the shared
		// final shift.
		t27 = 181 * (t20 + t22) + 128 >> 8;
		t28 = 181 * (t20 - t22) + 128 >> 8;
		
		block[row + 0] = (short) (t23 + t19 >> 8);
		block[row + 1] = (short) (t25 + t27 >> 8);
		block[row + 2] = (short) (t26 + t28 >> 8);
		block[row + 3] = (short) (t24 + t21 >> 8);
		block[row + 4] = (short) (t24 - t21 >> 8);
		block[row + 5] = (short) (t26 - t28 >> 8);
		block[row + 6] = (short) (t25 - t27 >> 8);
		block[row + 7] = (short) (t23 - t19 >> 8);
		
		return 1;
	}
	
	/**
	 * Steps through column col with stride 8, reading the row pass's scaled output.
	 */
	private static void transformColumn(short[] block, int col)
	{
		int t0;
		int t1;
		int t2;
		int t3;
		int t4;
		int t5;
		int t6;
		int t7;
		int t8;
		int t9;
		int t10;
		int t11;
		int t12;
		int t13;
		int t14;
		int t15;
		
		int t16;
		int t17;
		int t18;
		int t19;
		int t20;
		int t21;
		int t22;
		int t23;
		int t24;
		int t25;
		int t26;
		int t27;
		int t28;
		
		// only the DC coefficient is set: the whole column takes its value
		if (((t0 = block[col + 32] << 8) |
                (t2 = block[col + 48]) |
                (t3 = block[col + 16]) |
                (t1 = block[col + 8]) |
                (t4 = block[col + 56]) |
                (t6 = block[col + 40]) |
                (t5 = block[col + 24])) == 0)
		{
			// Adding 32 then shifting right by 6 rounds a division by 64, matching the full path's
			// left 8, plus 8192, right 14; for example 128 gives 2.
			int value = (short) (block[col + 0] + 32 >> 6);
			
			block[col + 56] = (short) value;
			block[col + 48] = (short) value;
			block[col + 40] = (short) value;
			block[col + 32] = (short) value;
			block[col + 24] = (short) value;
			block[col + 16] = (short) value;
			block[col + 8] = (short) value;
			block[col + 0] = (short) value;
			
			return;
		}
		
		t7 = (block[col + 0] << 8) + 8192;
		// Each +4 rounds the shift right by 3 that follows.
		t8 = 565 * (t1 + t4) + 4;
		t9 = t8 + 2276 * t1 >> 3;
		t10 = t8 - 3406 * t4 >> 3;
		t11 = 2408 * (t6 + t5) + 4;
		t12 = t11 - 799 * t6 >> 3;
		t13 = t11 - 4017 * t5 >> 3;
		t14 = t7 + t0;
		t15 = t7 - t0;
		t16 = 1108 * (t3 + t2) + 4;
		t17 = t16 - 3784 * t2 >> 3;
		t18 = t16 + 1568 * t3 >> 3;
		t19 = t9 + t12;
		t20 = t9 - t12;
		t21 = t10 + t13;
		t22 = t10 - t13;
		t23 = t14 + t18;
		t24 = t14 - t18;
		t25 = t15 + t17;
		t26 = t15 - t17;
		
		t27 = 181 * (t20 + t22) + 128 >> 8;
		t28 = 181 * (t20 - t22) + 128 >> 8;
		
		block[col + 0] = (short) (t23 + t19 >> 14);
		block[col + 8] = (short) (t25 + t27 >> 14);
		block[col + 16] = (short) (t26 + t28 >> 14);
		block[col + 24] = (short) (t24 + t21 >> 14);
		block[col + 32] = (short) (t24 - t21 >> 14);
		block[col + 40] = (short) (t26 - t28 >> 14);
		block[col + 48] = (short) (t25 - t27 >> 14);
		block[col + 56] = (short) (t23 - t19 >> 14);
		
		return;
	}
	
	/**
	 * A zero OR means every row is zero, and the column pass would only rewrite zeros, since (0 +
	 * 32) >> 6 is 0, so it is skipped.
	 */
	static int inverseDct(short[] block)
	{
		int row;
		int col;
		int ac;
		
		ac = 0;
		for (row = 7; row >= 0; row--)
			ac |= transformRow(block, 8 * row);
		
		if (ac != 0)
			for (col = 7; col >= 0; col--)
				transformColumn(block, col);
		
		return ac;
	}
}
