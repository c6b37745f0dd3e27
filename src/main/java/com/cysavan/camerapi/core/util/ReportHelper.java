/*
 * Converts a Map into a Fuj report, recursing through nested maps and iterables. to walks every
 * key, stores it under its toString form via Fuj.p, and passes each value through wrap. wrap keeps
 * nulls, existing Fuj and FujArr objects, boxed primitives and strings as they are, and turns
 * iterables into FujArr and maps into nested Fuj. Any other object becomes its string only if its
 * package name starts with a decoded prefix; otherwise, or on any exception, it becomes null.
 */
package com.cysavan.camerapi.core.util;

import com.codec.cipher.BlockCipher;
import com.cysavan.camerapi.core.io.fuj.Fuj;
import com.cysavan.camerapi.core.io.fuj.FujArr;
import com.cysavan.camerapi.core.io.fuj.FujException;

import java.util.Iterator;
import java.util.Map;

/**
 * This class helps translate a Map object into a Fuj
 */
public class ReportHelper {

    /**
     * Translates a map into a Fuj
     * @param set The map to translate
     * @return A Fuj object representing the map object
     * @throws FujException
     * @throws OutOfMemoryError
     */
    public static Fuj to(Map set) throws FujException, OutOfMemoryError {
        Fuj report = new Fuj();
        // Keys are stored by their toString form, so a null key throws NullPointerException here.
        Iterator keys = set.keySet().iterator();
        while (keys.hasNext())
        {
            Object key = keys.next();
            report.p(key.toString(), ReportHelper.wrap(set.get(key)));
        }
        return report;
    }

    private static Object wrap(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof FujArr || o instanceof Fuj) {
            return o;
        } else if (o.equals(null)) {
            // Objects that report equality with null are passed through
            return o;
        } else try {
            // Iterables and maps go through wrap or to again, so nested collections become nested
            // FujArr and Fuj values.
            if (o instanceof Iterable) {
                FujArr arr = new FujArr();
                for (Object elem : (Iterable) o) {
                    arr.put(wrap(elem));
                }
                return arr;
            } else if (o instanceof Map) {
                return to((Map) o);
            } else if (o instanceof Boolean ||
                    o instanceof Byte ||
                    o instanceof Character ||
                    o instanceof Double ||
                    o instanceof Float ||
                    o instanceof Integer ||
                    o instanceof Long ||
                    o instanceof Short ||
                    o instanceof String) {
                return o;
            }
            // only objects from packages under the decoded prefix are converted to strings
            if(!(o.getClass().getPackage().getName().startsWith(decodeKeyed(new int[] {}, 5).intern()))) return null;
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] tableKeys = new int[] {};

    /**
     * Splits each pair of ints into four 16-bit chars, high half first, runs them through
     * BlockCipher.transform and writes them from index 2*i, so for i = 2 they land at indices 4 to
     * 7; the result is cut to length chars.
     */
    private static String decodeKeyed(int[] encodedParts, int length) {
        char[] orig_chars = new char[4];
        char[] orig_array = new char[encodedParts.length<<1];
        // A fresh copy per call keeps tableKeys unchanged whatever transform does to its key
        // argument.
        int[] keyArrays = tableKeys.clone();
        for (int i = 0; i < encodedParts.length; i += 2) {
            orig_chars[0] = (char) (encodedParts[i] >> 16);
            orig_chars[1] = (char) encodedParts[i];
            orig_chars[2] = (char) (encodedParts[i + 1] >> 16);
            orig_chars[3] = (char) encodedParts[i + 1];
            BlockCipher.transform(orig_chars, keyArrays, false);
            int retnIndex = i << 1;
            orig_array[retnIndex] = orig_chars[0];
            orig_array[retnIndex + 1] = orig_chars[1];
            orig_array[retnIndex + 2] = orig_chars[2];
            orig_array[retnIndex + 3] = orig_chars[3];
        }

        return new String(orig_array, 0, length);
    }

}
