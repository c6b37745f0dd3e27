package com.cysavan.camerapi;

import android.annotation.TargetApi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map of event batches that converts to a single-entry map holding the map form of every batch.
 */
@TargetApi(21)
final class ValueMap extends HashMap<String, EventBatch> implements MapProvider<String, Object>, Serializable {

    @Override
    public final Map<String, Object> asMap() {
        AbstractCollection linkedList = new ArrayList(size());
        Iterator it = values().iterator();
        while (it.hasNext()) {

            linkedList.add(((EventBatch) it.next()).asMap());

        }
        HashMap hashMap = new HashMap();
        hashMap.put(decodeText(new int[]{0, 4, 0, 0}, "\u0001\u0001\u0000\u0001", true).intern(), linkedList);
        return hashMap;
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        objectInputStream.defaultReadObject();
    }
    private static char[] charTable = new char[]{'9', 'q', 'p', 'h'};




    /**
     * Decodes an obfuscated string from a slice of the char table.
     */
    private static String decodeText(int[] params, String flags, boolean reverse) {
        byte[] flagBytes = flags != null ? flags.getBytes(StandardCharsets.ISO_8859_1) : null;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(charTable, offset, chars, 0, length);
        if (flagBytes != null) {
            char[] unpacked = new char[length];
            char previous = 0;
            for (int index = 0; index < length; index++) {
                if (flagBytes[index] == 1) {
                    unpacked[index] = (char) (((chars[index] << 1) + 1) - previous);
                } else {
                    unpacked[index] = (char) ((chars[index] << 1) - previous);
                }
                previous = unpacked[index];
            }
            chars = unpacked;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int index = 0; index < length; index++) {
                reversed[index] = chars[(length - index) - 1];
            }
            chars = reversed;
        }
        if (shift > 0) {
            for (int index = 0; index < length; index++) {
                chars[index] = (char) (chars[index] - params[2]);
            }
        }
        return new String(chars);
    }
}
