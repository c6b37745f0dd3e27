/*
 * Wraps a header built from the caller's one, together with a count of how often a matching
 * signature was reported, and exposes them as a six-entry map, a string and a serializable value.
 * Callers pass signatures to matchSignature, which raises matchCount only on a match. asMap and
 * toString then read the header fields together with that count. Equality and hashing depend only
 * on the header's signature. Every method also advances the two static step counters, which all
 * instances share and whose parity steers branches in several methods.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.Exceptions.ExceptionHeader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class ExceptionSummary implements MapProvider<String, Object>, Serializable {

    /**
     * Read only by decodeString; no shown code reassigns it.
     */
    private static int charOffset = 110;
    /**
     * Static step counters shared by every instance: each method adds a constant to one, stores
     * the result mod 128 in the other, and branches on its parity.
     */
    private static int flowState = 1;
    private static int flowStep;
    private final ExceptionHeader header;
    /**
     * Number of matched signatures; only matchSignature changes it, and default serialization
     * writes it along with the header.
     */
    private int matchCount = 0;

    ExceptionSummary(ExceptionHeader header) {
        // Stores a header built by ExceptionHeader's one-argument constructor from the argument,
        // not the argument itself.
        this.header = new ExceptionHeader(header);
    }

    final void matchSignature(String signature) {
        // The signature argument must be non-null because equals is invoked on it; only an exact
        // match with the header's signature counts.
        if (signature.equals(header.getSignature())) {
            int step = flowStep + 47;
            flowState = step % 128;
            // Counting depends on parity: with flowStep 0, step is 47, which is odd, so a
            // matchCount of 3 becomes 4.
            boolean incrementCount = step % 2 != 0;
            matchCount = (incrementCount ? matchCount + 1 : matchCount % 0);
        }
        int next = flowStep + 81;
        flowState = next % 128;
        if (next % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        // Each key is an interned string from decodeString; the section goes in as its
        // String.valueOf text, the other header values as returned.
        map.put((decodeString(225,1,1,false,"")).intern(), String.valueOf(header.getSection()));
        map.put((decodeString(209,1,1,true,"")).intern(), header.getClassDescription());
        map.put((decodeString(219,1,1,false,"")).intern(), header.getMethodDescription());
        map.put((decodeString(211,1,1,true,"")).intern(), header.getExceptionType());
        // matchCount is autoboxed to an Integer.
        map.put((decodeString(220,1,1,false,"")).intern(), matchCount);
        map.put((decodeString(226,1,1,false,"")).intern(), header.getThreadName());
        int step = flowState + 87;
        flowStep = step % 128;
        return map;
    }

    /**
     * Default serialization writes header and matchCount; static fields such as the step counters
     * are never part of the stream.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        int step = flowState + 63;
        flowStep = step % 128;
        if (step % 2 != 0) {
            oos.defaultWriteObject();
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            oos.defaultWriteObject();
        }
        int next = flowStep + 73;
        flowState = next % 128;
        if (next % 2 != 0) {
            return;
        }
        try {
            ((ExceptionSummary) null).superHashCode();
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Restores header and matchCount by default deserialization, so the count keeps the value it
     * had when written.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int step = flowStep + 99;
        flowState = step % 128;
        if (step % 2 == 0) {
            ois.defaultReadObject();
            try {
                int quotient = 64 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            ois.defaultReadObject();
        }
        int next = flowStep + 65;
        flowState = next % 128;
    }

    @Override
    public final boolean equals(Object obj) {
        int step = flowStep + 33;
        flowState = step % 128;
        if (this == obj) {
            return true;
        }
        // The ternary gives '$' only for a non-null argument, so this rejects null and any other
        // runtime class.
        if ((obj != null ? '$' : '^') != '$' || getClass() != obj.getClass()) {
            return false;
        }
        ExceptionSummary other = (ExceptionSummary) obj;
        // Only the signatures are compared; matchCount and the other header fields do not affect
        // equality.
        if (!header.getSignature().equals(other.header.getSignature())) {
            return false;
        }
        int next = flowState + 73;
        flowStep = next % 128;
        if (next % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return true;
            } catch (Throwable e) {
                throw e;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int step = flowStep + 119;
        flowState = step % 128;
        // The result comes from the signature's hash: with flowStep 0, step is 119, which is odd,
        // so the signature's hashCode is returned unchanged.
        int localHashCode = step % 2 == 0
                ? 23 - header.getSignature().hashCode()
                : header.getSignature().hashCode();
        int next = flowState + 125;
        flowStep = next % 128;
        return localHashCode;
    }

    @Override
    public final String toString() {
        // Joins a decoded prefix, the header's own text, a decoded middle part, the count and a
        // closing brace.
        String text = new StringBuilder()
                .append((decodeString(212,51,34,true,"")).intern())
                .append(header.toString())
                .append((decodeString(200,13,11,false,"")).intern())
                .append(matchCount)
                .append('}')
                .toString();
        int step = flowStep + 93;
        flowState = step % 128;
        return text;
    }

    // Shifts each source char, rotates the result left by `rotation` and optionally reverses it.
    private static String decodeString(int base, int length, int rotation, boolean reverse, String source) {
        char[] charArray = source != null ? source.toCharArray() : null;
        char[] result = new char[length];
        int index = 0;
        // On an even step, each pass writes the source char plus base minus charOffset and
        // advances by one, so the source needs at least length chars.
        while (index < length) {
            int step = flowState + 77;
            flowStep = step % 128;
            if (step % 2 == 0) {
                result[index] = (char) (charArray[index] + base);
                result[index] -= charOffset;
                index++;
                continue;
            }
            result[index] = (char) (base / charArray[index]);
            result[index] *= charOffset;
            index += 90;
        }
        // Left rotation: with length 5 and rotation 2, abcde becomes cdeab, because the first
        // rotation chars are copied to the end starting at splitPoint.
        if (rotation > 0) {
            char[] tmp = new char[length];
            System.arraycopy(result, 0, tmp, 0, length);
            int splitPoint = length - rotation;
            System.arraycopy(tmp, 0, result, splitPoint, rotation);
            System.arraycopy(tmp, rotation, result, 0, splitPoint);
        }
        char[] charArray2;
        if (reverse) {
            int step = flowStep + 57;
            flowState = step % 128;
            charArray2 = new char[length];
            int position = 0;
            while (position < length) {
                int next = flowState + 1;
                flowStep = next % 128;
                if (next % 2 != 0) {
                    charArray2[position] = result[length / position * 1];
                    position += 114;
                    continue;
                }
                // Mirror copy: position 0 takes the last char, so cdeab turns into baedc.
                charArray2[position] = result[length - position - 1];
                position++;
            }
        } else {
            charArray2 = result;
        }
        return new String(charArray2);
    }

    private int superHashCode() {
        // Returns Object's identity-based hash, bypassing the signature-based override.
        return super.hashCode();
    }
}
