/*
 * Supplies the app id, storage path and encryption key that PersistentReportSender asks for
 * through its overridden hooks, each built from int-array constants that decode turns into text.
 * decode works on a clone of keyTable, so BlockCipher.transform never alters the shared table.
 */
package com.cysavan.camerapi;

import com.crypto.strings.BlockCipher;

final class AppKeyProvider extends PersistentReportSender<FlagMap> {
    private static int counterA = 1;
    private static int counterB = 0;
    private static int[] keyTable = new int[0];
    private final String tag = decode(new int[]{}, 4).intern();

    @Override
    final int getAppId() {
        int b = counterB + 29;
        counterA = b % 128;
        // Integer.valueOf parses the decoded text, so non-numeric text throws
        // NumberFormatException. The parity of counterB + 29 picks a 4- or 2-char decoding; with
        // counterB 0 the sum is 29, which is odd, so 4 chars are used.
        int i = Integer.valueOf(((b % 2 == 0 ? 0 : 1) != 0 ? decode(new int[]{}, 4) : decode(new int[]{}, 2)).intern()).intValue();
        int i2 = counterB + 53;
        counterA = i2 % 128;
        i2 %= 2;
        return i;
    }

    @Override
    protected final String getStoragePath() {
        // No separator is added between the storage directory and the three decoded pieces, so any
        // separator must come from the decoded text.
        String str = new StringBuilder().append(DeviceUtils.getStorageDir(getContext())).append(decode(new int[]{}, 1).intern()).append(decode(new int[]{}, 4).intern()).append(decode(new int[]{}, 4).intern()).toString();
        int b = counterA + 57;
        counterB = b % 128;
        int i = b % 2;
        return str;
    }

    @Override
    protected final String getEncryptionKey() {
        int b = counterA + 99;
        counterB = b % 128;
        int i = b % 2;
        String decode = decode(new int[]{}, 15).intern();
        b = counterB + 69;
        counterA = b % 128;
        b %= 2;
        return decode;
    }

    // Decodes an encrypted string constant, four chars per pair of ints.
    private static String decode(int[] iArr, int i) {
        int b;
        int length;
        char[] cArr = new char[4];
        // Each input int packs two 16-bit chars, so the output needs twice as many chars as there
        // are ints.
        char[] cArr2 = new char[(iArr.length << 1)];
        int[] iArr2 = (int[]) keyTable.clone();
        int b2 = counterB + 43;
        counterA = b2 % 128;
        if ((b2 % 2 == 0 ? '@' : 2) != '@') {
            b = 0;
            length = iArr.length;
        } else {
            b = 0;
            length = iArr.length;
        }
        while ((b < length ? ';' : '8') == ';') {
            b2 = counterA + 111;
            counterB = b2 % 128;
            b2 %= 2;
            // The high half is taken by shifting right 16 and the low half by char truncation.
            // iArr[b + 1] means the input needs an even length.
            cArr[0] = (char) (iArr[b] >> 16);
            cArr[1] = (char) iArr[b];
            cArr[2] = (char) (iArr[b + 1] >> 16);
            cArr[3] = (char) iArr[b + 1];
            BlockCipher.transform(cArr, iArr2, false);
            int i2 = b << 1;
            cArr2[i2] = cArr[0];
            cArr2[i2 + 1] = cArr[1];
            cArr2[i2 + 2] = cArr[2];
            cArr2[i2 + 3] = cArr[3];
            // Output index is b << 1, so b = 2 writes cArr2[4] through cArr2[7].
            b += 2;
        }
        // i trims the padded output; an i above twice the input length throws
        // StringIndexOutOfBoundsException.
        return new String(cArr2, 0, i);
    }
}
