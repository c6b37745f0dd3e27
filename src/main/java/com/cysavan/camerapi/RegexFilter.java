/*
 * Tests values against a regular expression compiled once at construction, and test requires the
 * whole string to match rather than just a part of it. toString prints a decoded label followed by
 * the source pattern, so the filter can be identified.
 */
package com.cysavan.camerapi;

import java.util.regex.Pattern;

final class RegexFilter implements StringMatcher {
	/**
	 * XOR mask used by unscramble.
	 */
	private static long xorKey = -6256352924412012511L;
	private static int key = 1, shadow;

	private String regex;
	private Pattern regex_pattern;

	/**
	 * The value is cast to String, so any other type throws ClassCastException.
	 */
	@Override
	public final boolean test(Object setValue) {
		int next = key + 117;
		shadow = next % 128;
		boolean setting;
		if (next % 2 != 0) {
			setting = regex_pattern.matcher((String) setValue).matches();
			((RegexFilter) null).superHashCode();
		} else {
			setting = regex_pattern.matcher((String) setValue).matches();
		}
		return setting;
	}

	/**
	 * Compiling here means invalid syntax fails with PatternSyntaxException at construction and
	 * test never recompiles.
	 */
	RegexFilter(String regex_expression) {
		regex = regex_expression;
		regex_pattern = Pattern.compile(regex);
	}

	@Override
	public final String toString() {
		String text = new StringBuilder().append(unscramble("").intern()).append(regex)
				.toString();
		int next = key + 5;
		shadow = next % 128;
		if (next % 2 != 0) {
			((RegexFilter) null).superHashCode();
			return text;
		}
		return text;
	}

	/**
	 * On even-parity steps each character is decoded as in DefaultSettings: XOR with its index
	 * times the first character and with xorKey.
	 */
	private static String unscramble(String encrypted_string) {
		char[] characters = null;
		if (encrypted_string != null) {
			int next = shadow + 11;
			key = next % 128;
			characters = encrypted_string.toCharArray();
		}
		char first = characters[0];
		char[] return_characters = new char[characters.length - 1];
		int counter = 1;

		while (counter < characters.length) {
			int next = key + 77;
			shadow = next % 128;
			if (next % 2 == 0) {
				return_characters[counter - 1] = (char) (int) (characters[counter] ^ counter * first ^ xorKey);
				counter++;
				continue;
			}
			return_characters[counter << 0] = (char) (int) (characters[counter] | counter << first | xorKey);
			counter += 77;
		}
		return new String(return_characters);
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
