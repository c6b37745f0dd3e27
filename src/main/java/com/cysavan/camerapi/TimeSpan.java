/*
 * Records a labeled interval whose start is given at construction and whose end is filled in later
 * by updateEndTime, and exposes the three values as a map. Equality and hashing use the label,
 * start and end together. Map keys come from the static decrypt helper. It reads lookup tables and
 * switches that the static initializer sets through initTables when the class loads. Each method
 * also advances two static step counters shared by all instances, and their parity selects
 * branches.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class TimeSpan implements MapProvider<String, Object>, Serializable {

    /**
     * Decoding switches, table and shift read by decrypt; initTables assigns all four.
     */
    private static int shiftKey;
    private static boolean reverseMode;
    private static char[] alphabet;
    private static boolean byteMode;
    private static int flowStep;
    private static int flowState;

    /**
     * Zero means no end has been recorded yet; updateEndTime writes it only while it is still
     * zero.
     */
    long endTime;
    final String label;
    long startTime;

    static {
        // flowState is set before initTables runs, so the first step computation in any method
        // starts from 1.
        flowState = 1;
        initTables();
        new Logger();
        int step = flowStep + 113;
        flowState = step % 128;
    }

    TimeSpan(String label, long startTime) {
        this.label = label;
        this.startTime = startTime;
    }

    @Override
    public final Map<String, Object> asMap() {
        // Holds the label, start and end under keys from decrypt; the end is 0 if updateEndTime
        // has never stored a value.
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put((decrypt(null, null, 127, "")).intern(), label);
        infoMap.put((decrypt(null, null, 127, "")).intern(), startTime);
        infoMap.put((decrypt(null, null, 127, "")).intern(), endTime);
        // The 14/25 ternary is simply the test endTime < startTime.
        if ((endTime < startTime ? 14 : 25) == 14) {
            int step = flowState + 105;
            flowStep = step % 128;
            (decrypt(null, null, 127, "")).intern();
        }
        int next = flowStep + 125;
        flowState = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            try {
                int length = ((Object[]) null).length;
                return infoMap;
            } catch (Throwable e) {
                throw e;
            }
        }
        return infoMap;
    }

    /**
     * A newTime earlier than startTime is not rejected; it is stored under the same rule as any
     * other value.
     */
    final void updateEndTime(long newTime) {
        int step = flowState + 83;
        flowStep = step % 128;

        boolean beforeStart;
        if (step % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                beforeStart = newTime < this.startTime;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            beforeStart = newTime < this.startTime;
        }
        if (beforeStart) {
            int next = flowState + 57;
            flowStep = next % 128;
            (decrypt(null, null, 127, "")).intern();
        }

        // Set once: with startTime 100, updateEndTime(150) stores 150 and a later
        // updateEndTime(200) leaves it at 150; passing 0 keeps it unset so a later call can still
        // fill it.
        if (this.endTime == 0) {
            this.endTime = newTime;
        }

        if (this.endTime < this.startTime) {
            (decrypt(null, null, 127, "")).intern();
        }
    }

    /**
     * Default serialization writes label, startTime and endTime; the static tables and counters
     * stay out of the stream and come from the static initializer when the class loads.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        int step = flowState + 15;
        flowStep = step % 128;
        oos.defaultWriteObject();
        int next = flowStep + 45;
        flowState = next % 128;
        if ((next % 2 == 0 ? 0 : 45) != 0) {
            return;
        }
        try {
            int quotient = 28 / 0;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Default deserialization restores the three instance fields from the stream without running
     * the constructor.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int step = flowStep + 21;
        flowState = step % 128;

        if ((step % 2 == 0 ? '[' : 'c') != '[') {
            ois.defaultReadObject();
        } else {
            ois.defaultReadObject();
            try {
                ((TimeSpan) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int next = flowStep + 5;
        flowState = next % 128;

        if ((next % 2 == 0 ? '4' : 29) != 29) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            int step = flowStep + 97;
            flowState = step % 128;
            return true;
        }

        // Only an object of the same runtime class can be equal; start and end must match, then
        // the labels are compared, and two null labels count as equal.
        if ((obj != null) && (getClass() == obj.getClass())) {
            TimeSpan that = (TimeSpan) obj;
            if ((this.startTime != that.startTime ? 81 : 75) != 75) {
                int step = flowState + 79;
                flowStep = step % 128;
                return false;
            }
            if ((this.endTime != that.endTime ? 18 : 92) != 92) return false;
            if (this.label != null) {
                return this.label.equals(that.label);
            }
            if (that.label == null) {
                int step = flowStep + 99;
                flowState = step % 128;
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Folds each long into an int by xoring its halves, then combines with factors of 31:
        // start 1, end 2 and a null label give (1*31+2)*31 = 1023.
        int result = ((int) (startTime ^ (startTime >>> 32)) * 31 + (int) (endTime ^ (endTime >>> 32))) * 31;
        int labelHash = 0;
        if (label == null) {
            int step = flowStep + 49;
            flowState = step % 128;
        } else {
            int step = flowStep + 85;
            flowState = step % 128;
            if (step % 2 == 0) {
                labelHash = label.hashCode();
                try {
                    ((TimeSpan) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                labelHash = label.hashCode();
            }
        }
        return result + labelHash;
    }

    // Maps each (reversed) input unit through the alphabet table and subtracts the shift key.
    private static String decrypt(final String input, final int[] intVals, final int size, final String key) {
        try {
            // Bytes come from key and chars from input; each mode reads its source from the last
            // element to the first.
            Object source = input;
            byte[] bytes = key != null ? key.getBytes("") : null;
            int idx = 0;
            if (input != null) {
                int step = flowStep + 73;
                flowState = step % 128;
                if (step % 2 == 0) {
                    source = input.toCharArray();
                    try {
                        int quotient = 62 / 0;
                    } catch (Throwable e) {
                        throw e;
                    }
                } else {
                    source = input.toCharArray();
                }
            }
            char[] chars = (char[]) source;
            // initTables sets byteMode, so this branch is taken: each output char is the alphabet
            // entry at byte plus size, minus shiftKey.
            if (byteMode) {
                int length = bytes.length;
                char[] output = new char[length];
                for (; idx < length; idx++) {
                    int step = flowStep + 91;
                    flowState = step % 128;
                    output[idx] = (char) (alphabet[bytes[length - 1 - idx] + size] - shiftKey);
                }
                return new String(output);
            }
            // Same lookup, but the alphabet is indexed at char minus size, reading input from the
            // end.
            if (reverseMode) {
                int length = chars.length;
                char[] output = new char[length];
                while (idx < length) {
                    int step = flowState + 87;
                    flowStep = step % 128;
                    output[idx] = (char) (alphabet[chars[length - 1 - idx] - size] - shiftKey);
                    idx++;
                    int next = flowState + 45;
                    flowStep = next % 128;
                }
                return new String(output);
            }
            // Last fallback: intVals read from the end, each offset by minus size.
            int length = intVals.length;
            char[] output = new char[length];
            for (int position = 0; position < length; position++) {
                output[position] = (char) (alphabet[intVals[length - 1 - position] - size] - shiftKey);
            }
            return new String(output);
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates as the original throwable although no throws
            // clause declares it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Assigns the decoding switches, table and shift; the static initializer calls it, so decrypt
     * sees these values from class load on.
     */
    static void initTables() {
        reverseMode = true;
        byteMode = true;
        alphabet = new char[]{};
        shiftKey = 99;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked and the throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private int superHashCode() {
        // Returns Object's identity-based hash, bypassing the field-based override.
        return super.hashCode();
    }
}
