/*
 * Holds named MapProvider entries and exports them as a map with two keys: a list of metric maps
 * and a list of exception maps. Each list is built by calling asMap on the matching values. Values
 * that are neither MetricAccumulator nor ExceptionSummary are left out of the export. The two keys
 * come from decodeString, which applies a rolling XOR whose state is driven by KeyScheduler.
 * Static counters, shared by all instances, advance on each loop pass and on each decode call.
 */
package com.cysavan.camerapi;

import com.crypto.cipher.KeyScheduler;

import java.util.Map;

final class ExportableMap extends java.util.HashMap<String, MapProvider<String, Object>>
        implements MapProvider<String, java.lang.Object>, java.io.Serializable {
    private static int codeInt = -246895656;
    private static char codeChar;
    private static long codeLong;
    private static int stepCounter = 1;
    private static int cursor;

    @Override
    public final java.util.Map<String, Object> asMap() {
        java.util.List<Map<String, Object>> metrics = new java.util.ArrayList();
        java.util.List<Map<String, Object>> exceptions = new java.util.ArrayList();

        // Iteration follows HashMap order, so list order is not tied to insertion order or to the
        // keys.
        java.util.Iterator<MapProvider<String, Object>> iterator = values().iterator();
        while (iterator.hasNext()) {
            MapProvider<String, Object> item;
            int step = stepCounter + 109;
            cursor = step % 128;
            if (step % 2 != 0) {
                item = iterator.next();
                boolean isMetric = item instanceof MetricAccumulator;
                int trap = ((Object[]) null).length;
                if (isMetric) {
                    metrics.add(item.asMap());
                    continue;
                }
            } else {
                item = iterator.next();
                // The metric check runs first and then continues, so a value that is also an
                // ExceptionSummary lands only in the metrics list.
                if ((item instanceof MetricAccumulator)) {
                    metrics.add(item.asMap());
                    continue;
                }
            }

            if (item instanceof ExceptionSummary) {
                int exceptionStep = stepCounter + 105;
                cursor = exceptionStep % 128;
                int exceptionParity = exceptionStep % 2;
                exceptions.add(item.asMap());
            }
        }

        // Both lists are put even when they are empty, so the exported map always has both keys.
        java.util.Map<String, Object> map = new java.util.HashMap();
        map.put(decodeString("", '\u50dd', "", 0, "").intern(), metrics);
        map.put(decodeString("", '\0', "", 0, "").intern(), exceptions);
        return map;
    }

    // Decodes an obfuscated string constant with a rolling key.
    private static String decodeString(String seedSource, char keyMask, String keySource, int seedShift, String text) {
        Object textChars = text;
        Object keySourceChars = keySource;
        Object seedSourceChars = seedSource;
        int step = cursor + 105;
        stepCounter = step % 128;
        if (step % 2 != 0) {
            if (text != null) {
                textChars = text.toCharArray();
            }
        } else {
            int trap = 13 / 0;
            if (text != null) {
                textChars = text.toCharArray();
            }
        }
        char[] input = (char[]) textChars;
        char[] key = (char[]) (keySource != null ? keySource.toCharArray() : keySourceChars);
        char[] seed = (char[]) (seedSource != null ? seedSource.toCharArray() : seedSourceChars);
        // The loop mutates keyState and seedState, and working on clones keeps those changes local
        // to this call.
        char[] keyState = key.clone();
        char[] seedState = seed.clone();
        // The key needs at least four chars and the seed at least three, since slot 0 of the key,
        // slot 2 of the seed and key slots up to 3 are read.
        keyState[0] = (char) (keyMask ^ keyState[0]);
        seedState[2] += (char) seedShift;
        int length = input.length;
        char[] output = new char[length];
        for (int index = 0; index < length; index++) {
            KeyScheduler.advance(keyState, seedState, index);
            // Each char uses keyState[(index + 3) % 4] after advance has updated the state: index
            // 0 uses slot 3, index 1 uses slot 0, and index 4 uses slot 3 again. The three static
            // codes are XORed in and the result is cut to 16 bits.
            output[index] = (char) (input[index] ^ keyState[(index + 3) % 4]
                    ^ codeLong ^ codeInt ^ codeChar);
        }
        String str = new String(output);
        int tailStep = cursor + 31;
        stepCounter = tailStep % 128;
        int tailParity = tailStep % 2;
        return str;
    }
}
