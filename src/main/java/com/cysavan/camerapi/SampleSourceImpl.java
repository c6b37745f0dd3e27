/*
 * Job scheduler subclass that turns a job request into a single sample of the default kind, using
 * a long read from the request under a fixed key. Both the scheduler name passed to the superclass
 * and that key are built by decodeBytes from a static char table and an int parameter array.
 * sneakyThrow lets the checked encoding exception leave decodeBytes without being declared.
 */
package com.cysavan.camerapi;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

final class SampleSourceImpl extends BaseJobScheduler {
    private static char[] charTable = {};

    SampleSourceImpl(Context context) {
        super(decodeBytes("", false, new int[] {}).intern(), context);
    }

    @Override
    final List<BaseJobScheduler.Sample> getJobRequests(JobRequest2 request2) {
        long value = request2.getLong(decodeBytes("", false, new int[] {}).intern()).longValue();
        return Collections.singletonList(new BaseJobScheduler.Sample(value, SampleKind.DEFAULT));
    }

    // params: table offset, length, value to subtract, left rotation.
    // The bytes of str select an extra +1 per char; each char is also chained with the previous one.
    private static String decodeBytes(final String str, final boolean reverse, final int[] params) {
        // data stays null only when str is null, in which case the copied table slice is used
        // unchanged.
        byte[] data = null;
        if (str != null) {
            try {
                data = str.getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
        }
        int offset = params[0];
        int length = params[1];
        int subtract = params[2];
        int shift = params[3];
        char[] counter = new char[length];
        System.arraycopy(charTable, offset, counter, 0, length);

        char[] inner;
        if (data != null) {
            inner = new char[length];
            char previous = '\0';
            // Each output char is twice the table char, plus one when the matching byte equals 1,
            // minus the previous output char; table chars 50 and 60 with bytes 1 and 0 give 101,
            // then 120 - 101 = 19.
            for (int i = 0; i < length; i++) {
                if (data[i] == 1) {
                    inner[i] = (char) ((counter[i] << 1) + 1 - previous);
                } else {
                    inner[i] = (char) ((counter[i] << 1) - previous);
                }
                previous = inner[i];
            }
        } else {
            inner = counter;
        }

        // Rotates left by shift, moving the first shift chars to the end, as in the other rotation
        // steps here.
        if(shift > 0) {
            char[] counter_ = new char[length];
            System.arraycopy(inner, 0, counter_, 0, length);
            System.arraycopy(counter_, 0, inner, length - shift, shift);
            System.arraycopy(counter_, shift, inner, 0, length - shift);
        }

        char[] result;
        if(reverse) {
            result = new char[length];
            for(int i=0; i < length; i++)
                result[i] = inner[length - i - 1];
        } else {
            result = inner;
        }

        // Applied after rotation and reversal, so every char drops by the same amount whatever
        // order the chars ended up in.
        if (subtract > 0) {
            for (int i = 0; i < length; i++)
                result[i] -= subtract;
        }
        return new String(result);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
