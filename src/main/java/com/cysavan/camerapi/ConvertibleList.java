/*
 * Holds a list of ParamItem objects and turns it into a map. asMap collects each item's own map
 * into a list and stores that list under one key produced by decode, which builds a string by
 * reading its input backwards through a static character table. Both methods advance the shared
 * static counters cycleCounter and cycleIndex as they run.
 */
package com.cysavan.camerapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ConvertibleList extends ArrayList<ParamItem> implements ViewNode
{
	/**
	 * These flags choose decode's input: the bytes of raw are used first, then the characters of
	 * encoded, and the codes array only when both flags are false.
	 */
	private static boolean useByteInput = true;
	private static boolean useCharInput = true;
	private static int cycleCounter = 1;
	private static int cycleIndex;
	private static char[] table = {};
	/**
	 * Subtracted from every table character that decode reads, whichever input it uses.
	 */
	private static int tableOffset = 13;

	@Override
	public final Map<String, Object> asMap()
	{
		// Presized to size() so the list holds one map per item, in the list's iteration order.
		List<Object> params = new ArrayList<>(size());
		Iterator<ParamItem> it = iterator();
		int step = cycleIndex + 67;
		cycleCounter = step % 128;
		int parity = step % 2;
		while ((it.hasNext() ? 90 : 5) == 90)
		{
			params.add(it.next().asMap());
			int next = cycleIndex + 73;
			cycleCounter = next % 128;
		}
		Map<String, Object> paramsKey = new HashMap<>();
		// The whole list of item maps sits under this single key, so callers get a one-entry map.
		paramsKey.put(decode(null, null, 127, "").intern(), params);
		return paramsKey;
	}

	// decodes a key from the character table; the input form is chosen by the static flags
	private static String decode(String encoded, int[] codes, int shift, String raw) {
		try {
			int index = 0;
			byte[] bytes = raw != null ? raw.getBytes("ISO-8859-1") : null;
			char[] chars = encoded != null ? encoded.toCharArray() : null;
			char[] lookup = ConvertibleList.table;
			int offset = ConvertibleList.tableOffset;
			if (useByteInput) {
				int len = bytes.length;
				char[] decodedChars = new char[len];
				for (; index < len; index++)
				{
					// Input is read in reverse and shifted before indexing the table, then
					// tableOffset is subtracted. With len 3, index 0 reads bytes[2], and bytes[2]
					// + shift picks the table slot.
					decodedChars[index] = (char) (lookup[bytes[len - 1 - index] + shift] - offset);
				}
				return new String(decodedChars);
			}
			if (useCharInput)
			{
				int step = cycleCounter + 115;
				cycleIndex = step % 128;
				int len = chars.length;
				char[] decodedChars = new char[len];
				for (int position = 0; position < len; position++)
				{
					// The char path subtracts shift where the byte path adds it.
					decodedChars[position] = (char) (lookup[chars[len - 1 - position] - shift] - offset);
				}
				String result = new String(decodedChars);
				int next = cycleCounter + 119;
				cycleIndex = next % 128;
				if (next % 2 == 0) {
					return result;
				}
				int length = ((Object[]) null).length;
				return result;
			}
			int len = codes.length;
			char[] decodedChars = new char[len];
			for (; index < len; index++)
			{
				decodedChars[index] = (char) (lookup[codes[len - 1 - index] - shift] - offset);
			}
			String result = new String(decodedChars);
			int step = cycleCounter + 71;
			cycleIndex = step % 128;
			int parity = step % 2;
			return result;
		} catch (Throwable undeclared) {
			// rethrow throws the caught Throwable unchanged, so a checked exception such as
			// UnsupportedEncodingException from getBytes can leave decode, which has no throws
			// clause.
			throw rethrow(undeclared);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
