/*
 * Supplies SettingsProvider with the storage path, setting key and app id it needs for
 * SettingsEntry values. Each value is built from strings that the local unscramble decodes.
 * clearPersistence only steps the shared counter.
 */
package com.cysavan.camerapi;

final class DefaultSettings extends SettingsProvider<SettingsEntry> {
	/**
	 * Mixed into each decoded character; the char cast keeps only its low 16 bits.
	 */
	private static long xorKey = -779424170370708852L;
	private static int state = 1, shadow;

	@Override
	protected final String getStoragePath() {
		String setting_values = new StringBuilder().append(Util.basePath(getContext())).append(unscramble("").intern())
				.append(unscramble("").intern())
				.append(unscramble("").intern()).toString();

		int next = state + 59;
		shadow = next % 128;
		return setting_values;
	}

	@Override
	protected final String getSettingKey() {
		int next = shadow + 103;
		state = next % 128;
		String setting_values = unscramble("").intern();
		int after = state + 121;
		shadow = after % 128;
		return setting_values;
	}

	@Override
	final int getAppId() {
		int next = state + 93;
		shadow = next % 128;
		int setting_values;
		if (next % 2 != 0) {
			setting_values = Integer.valueOf(unscramble("").intern()).intValue();
			int length = ((Object[]) null).length;
		} else {
			setting_values = Integer.valueOf(unscramble("").intern()).intValue();
		}
		return setting_values;
	}

	/**
	 * The first character serves as the key and the output is one shorter; each later character at
	 * index i is XORed with i times that key and with xorKey.
	 */
	private static String unscramble(String encrypted_string) {
		char[] position = null;
		int next = shadow + 15;
		state = next % 128;
		if (next % 2 == 0) {
			int digit = 78 / 0;
		}
		if (encrypted_string != null) {
			position = encrypted_string.toCharArray();
		}
		char first = position[0];
		char[] decrypted = new char[position.length - 1];
		int after = state + 25;
		shadow = after % 128;
		for (int counter = 1; counter < position.length; counter++) {
			decrypted[counter - 1] = (char) (int) (position[counter] ^ counter * first ^ xorKey);
		}
		return new String(decrypted);
	}

	@Override
	protected final void clearPersistence() {
		int next = shadow + 45;
		state = next % 128;
	}
}
