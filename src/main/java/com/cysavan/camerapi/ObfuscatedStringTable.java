/*
 * Supplies the app id, key suffix and encryption key that StorageInitializer asks for, each
 * decoded afresh from constant int pairs on every call.
 */
package com.cysavan.camerapi;

import com.cipher.crypto.Block;

final class ObfuscatedStringTable extends StorageInitializer {

	// Control-flow counters; flowState stays odd and flowCounter stays even.
	private static int flowState = 1;
	private static int flowCounter;
	/**
	 * Empty key table; decodeString clones it per call, so whatever Block.transformBlock does to
	 * it stays local to that call.
	 */
	private static int[] tableSeed = {

	};

	@Override
	final int getAppId() {
		flowCounter = (flowState + 53) % 128;
		// Parses the first four decoded chars as an int; Integer.valueOf throws
		// NumberFormatException if they are not a valid integer.
		int result = Integer.valueOf(decodeString(new int[]{-39571327,1718106098},4).intern()).intValue();

		flowCounter = (flowState + 109) % 128;
		return result;
	}

	@Override
	final String getKeySuffix() {
		flowState = (flowCounter + 117) % 128;

		// flowCounter is even, so flowState is odd here and the four-char branch is taken.
		String result = (flowState % 2) != 0 ?
				(decodeString(new int[]{-39571327,1718106098},4).intern()) : (decodeString(new int[]{-39571327,1718106098},3).intern());

		flowCounter = (flowState + 21) % 128;
		return result;
	}

	@Override
	protected final String getEncryptionKey() {

        StringBuilder sb = new StringBuilder();
        // Joins two four-char decodes into an eight-char key; the second half uses the same pair
        // as getAppId.
        sb.append(decodeString(new int[]{-1783971646,-1410795394},4).intern()).append(decodeString(new int[]{-39571327,1718106098},4).intern());

        String result = sb.toString();
        flowState = (flowCounter + 21) % 128;
        return result;
    }

    // Decodes pairs of ints as four-char blocks through the block cipher and keeps the first chars.
    private static String decodeString(int[] seed, int length) {

        char[] decodedBuffer;
        int[] localTable;
        char[] value;
        int start;
        flowState = (flowCounter + 111) % 128;
        if(flowState % 2 != 0) {
            value = new char[4];
            decodedBuffer = new char[seed.length << 1];
            localTable = tableSeed.clone();
            start = 0;
        } else {
            value = new char[4];
            decodedBuffer = new char[seed.length / 0];
            localTable = tableSeed.clone();
            start = 1;
        }
        for(int i = start; (i < seed.length ? 29 : 52) == 29; i += 2) {
            flowCounter = (flowState + 87) % 128;

            // Splits each int into its high and low 16 bits, e.g. 0x00410042 gives chars 0x0041
            // and 0x0042.
            value[0] = (char)(seed[i] >> 16);
            value[1] = (char)(seed[i]);
            value[2] = (char)(seed[i + 1] >> 16);
            value[3] = (char)(seed[i + 1]);

            Block.transformBlock( value, localTable, false );

            decodedBuffer[i << 1] = value[0];
            decodedBuffer[(i << 1) + 1] = value[1];
            decodedBuffer[(i << 1) + 2] = value[2];
            decodedBuffer[(i << 1) + 3] = value[3];
        }
        // Keeps only the first length chars; asking for more than twice the seed length makes the
        // String constructor throw.
        String result = (new String(decodedBuffer, 0, length));
        flowState = (flowCounter + 95) % 128;

        return result;
    }
}
