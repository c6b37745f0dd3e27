/*
 * Subclasses BaseJobScheduler with a decoded name and the given context. From a JsonAccessor it
 * reads one long under a decoded key. It wraps that long in a single JobRequest2 aimed at
 * DeviceUtils.defaultJobTarget.
 */
package com.cysavan.camerapi;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

final class SampleSource extends BaseJobScheduler {
    // Control-flow counters; only their updates remain here.
    private static int controlState = 1;
    private static int controlShadow;

    /**
     * Only its low 16 bits survive the char cast in decode.
     */
    private static long xorKey = 4312478759400416908L;

    SampleSource(Context context) {
        super(decode("").intern(), context);
    }

    @Override
    final List<JobRequest2> getJobRequests(JsonAccessor json) {
        long value = json.getLong(decode("").intern());
        // Arrays.asList gives a fixed-size list holding exactly one request, so callers cannot add
        // or remove entries.
        List<JobRequest2> requests = Arrays.asList(new JobRequest2(value, DeviceUtils.defaultJobTarget));
        controlState = (controlShadow + 107) % 128;
        return requests;
    }


    // Decodes an obfuscated string whose first char is the key.
    private static String decode(String source) {
        controlShadow = (controlState + 111) % 128;
        char[] chars = source != null ? source.toCharArray() : null;
        // The first char acts as the key and is dropped from the output, so a 5-char input gives 4
        // chars.
        char key = chars[0];
        char[] decoded = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            controlShadow = (controlState + 1) % 128;
            // Each remaining char is XORed with its position times the key and with xorKey.
            decoded[i - 1] = (char) (chars[i] ^ i * key ^ xorKey);
        }
        return new String(decoded);
    }

}
