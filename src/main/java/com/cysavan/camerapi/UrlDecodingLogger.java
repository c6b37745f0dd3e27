package com.cysavan.camerapi;

import com.codec.grid.GridMath;
import com.cysavan.camerapi.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

final class UrlDecodingLogger extends Logger {
    private static int stateOffset = 1;
    private static int stateIndex;
    private static char[] chars = {};
    private static char gridKey = '\u0006';

    UrlDecodingLogger(String tag) {
        setTag(tag);
    }

    @Override
    public final void d(String message, Object... args) {
        if ((mIsEnabled ? 41 : 84) != 84) {
            int next = stateOffset + 65;
            stateIndex = next % 128;
            int parity = next % 2;
            if (mCurrentLevel <= 4) {
                try {
                    URLDecoder.decode(message,
                            Charset.forName(decodeString("", 5, (byte) 111).intern()).name());
                    return;
                } catch (UnsupportedEncodingException e) {
                    decodeString("",
                            49, (byte) 120).intern();
                    return;
                } catch (IllegalArgumentException e) {
                    decodeString("",
                            45, (byte) 20).intern();
                    return;
                }
            }
        }
        int next = stateIndex + 79;
        stateOffset = next % 128;
        int parity = next % 2;
    }

    // Decodes an obfuscated string pair by pair using a grid substitution.
    private static String decodeString(String source, int length, byte offset) {
        Object input = source;
        if ((source != null ? 0 : 1) == 0) {
            int next = stateIndex + 33;
            stateOffset = next % 128;
            if (next % 2 == 0) {
                input = source.toCharArray();
                try {
                    ((UrlDecodingLogger) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                input = source.toCharArray();
            }
        }
        char[] encoded = (char[]) input;
        char[] table = UrlDecodingLogger.chars;
        char key = UrlDecodingLogger.gridKey;
        char[] decoded = new char[length];
        if (length % 2 != 0) {
            length--;
            decoded[length] = (char) (encoded[length] - offset);
            int next = stateOffset + 105;
            stateIndex = next % 128;
            int parity = next % 2;
        }
        if ((length > 1 ? 0 : 1) == 0) {
            for (int pos = 0; pos < length; pos += 2) {
                char first = encoded[pos];
                int secondPos = pos + 1;
                char second = encoded[secondPos];
                if (first == second) {
                    decoded[pos] = (char) (first - offset);
                    decoded[secondPos] = (char) (second - offset);
                } else {
                    int row1 = GridMath.rowOf(first, key);
                    int col1 = GridMath.columnOf(first, key);
                    int row2 = GridMath.rowOf(second, key);
                    int col2 = GridMath.columnOf(second, key);
                    if (col1 == col2) {
                        int next = stateIndex + 39;
                        stateOffset = next % 128;
                        int parity = next % 2;
                        int nextRow1 = GridMath.advance(row1, key);
                        int nextRow2 = GridMath.advance(row2, key);
                        int index1 = GridMath.indexOf(nextRow1, col1, key);
                        int index2 = GridMath.indexOf(nextRow2, col2, key);
                        decoded[pos] = table[index1];
                        decoded[secondPos] = table[index2];
                    } else if ((row1 == row2 ? 0 : 1) != 1) {
                        int nextCol1 = GridMath.advance(col1, key);
                        int nextCol2 = GridMath.advance(col2, key);
                        int index1 = GridMath.indexOf(row1, nextCol1, key);
                        int index2 = GridMath.indexOf(row2, nextCol2, key);
                        decoded[pos] = table[index1];
                        decoded[secondPos] = table[index2];
                    } else {
                        int index1 = GridMath.indexOf(row1, col2, key);
                        int index2 = GridMath.indexOf(row2, col1, key);
                        decoded[pos] = table[index1];
                        decoded[secondPos] = table[index2];
                    }
                }
            }
        }
        return new String(decoded);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
