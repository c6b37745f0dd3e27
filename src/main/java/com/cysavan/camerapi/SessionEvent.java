/*
 * Holds one session event (session id, type, token and creation time) and exposes it as a map, a
 * string and an equality key. The map keys and text labels are built at call time by decode, which
 * combines each call's arguments with the static key fields and tables. equals and hashCode use
 * the timestamp, session id and token but not the type. onSample replaces the token through the
 * given target, so equality and hash results for an event can change after that call.
 */
package com.cysavan.camerapi;

import java.util.HashMap;
import java.util.Map;

final class SessionEvent implements SampleListener {
    /**
     * Added to the index and character arguments of decode to get table positions and the first
     * character.
     */
    private static int indexKey = -1487298057;
    private static int charKey = -825144684;
    /**
     * Added to lengthBase in decode; every call here passes -93, giving -1, which makes decode
     * take the length from a table.
     */
    private static int lengthKey = 92;
    private static short[] shortTable;
    // Counters that decide which of the paired branches below is taken
    private static int branchSeed = 1;
    private static int branchState;
    private static byte[] byteTable = {};
    private final String sessionId;
    private final String type;
    /**
     * Not final because onSample overwrites it after construction.
     */
    private String token;
    private final long timestamp;

    SessionEvent(String sessionId, String type, String token) {
        this.sessionId = sessionId;
        this.type = type;
        this.token = token;
        // Taken at construction, so two events built from the same arguments in different
        // milliseconds are not equal.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public final Map<String, Object> asMap() {
        Map<String, Object> ev = new HashMap<>();
        // The timestamp is boxed to a Long when stored, and the type is included here even though
        // equals ignores it.
        ev.put(decode(825144800, (short) 0, -93, (byte) 38, 1487298057).intern(), type);
        ev.put(decode(825144796, (short) 0, -93, (byte) 93, 1487298059).intern(), sessionId);
        ev.put(decode(825144793, (short) 0, -93, (byte) 13, 1487298060).intern(), token);
        ev.put(decode(825144800, (short) 0, -93, (byte) -114, 1487298061).intern(), timestamp);
        int seed = branchState + 27;
        branchSeed = seed % 128;
        return ev;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SessionEvent event1 = (SessionEvent) o;
        // Timestamp is compared first because it is the cheapest field to check.
        if (timestamp != event1.timestamp) {
            int seed = branchState + 97;
            branchSeed = seed % 128;
            int next = branchState + 47;
            branchSeed = next % 128;
            if (next % 2 != 0) {
                return false;
            }
            int trap = 43 / 0;
            return false;
        }
        if (!sessionId.equals(event1.sessionId)) {
            return false;
        }
        // A null token only matches another null token; a non-null one is compared with
        // String.equals.
        if (token == null) {
            if (event1.token == null) {
                int seed = branchState + 123;
                branchSeed = seed % 128;
                return seed % 2 != 0;
            }
            return false;
        }
        return token.equals(event1.token);
    }

    @Override
    public final int hashCode() {
        int seed = branchSeed + 117;
        branchState = seed % 128;
        // The starting value is the session id hash either shifted left by one or times 31, chosen
        // by the parity of the counter sum.
        int result = seed % 2 != 0 ? sessionId.hashCode() << 1 : sessionId.hashCode() * 31;
        int tokenHash = 0;
        if (token == null) {
            int next = branchState + 9;
            branchSeed = next % 128;
        } else {
            tokenHash = token.hashCode();
        }
        result = 31 * (result + tokenHash);
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves; for
        // 0x100000002 that is 2 ^ 1 = 3.
        result = result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public final String toString() {
        String ev = decode(825144755, (short) 0, -93, (byte) 46, 1487298063).intern() + sessionId + '\'' +
                decode(825144728, (short) 0, -93, (byte) 52, 1487298095).intern() + token + '\'' +
                decode(825144728, (short) 0, -93, (byte) 25, 1487298115).intern() + timestamp +
                '}';
        int seed = branchSeed + 53;
        branchState = seed % 128;
        if (seed % 2 == 0) {
            return ev;
        }
        int length = ((Object[]) null).length;
        return ev;
    }

    @Override
    public final void onSample(EventTarget target) {
        int seed = branchState + 43;
        branchSeed = seed % 128;
        // The token is passed to the target and its result replaces it, so a null result leaves
        // this event with a null token.
        this.token = target.resolveUrl(token);
        int next = branchSeed + 65;
        branchState = next % 128;
    }

    // Decodes a string from the key tables, one character offset at a time
    private static String decode(int charBase, short offset, int lengthBase, byte mask, int index) {
        StringBuilder builder = new StringBuilder();
        int length = lengthBase + lengthKey;
        int step = 0;
        int pos = 1;
        // A computed length of -1 means the real length is read from byteTable, or from shortTable
        // when byteTable is null.
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (byteTable == null) {
                length = (short) (shortTable[indexKey + index] + lengthKey);
            } else {
                int seed = branchState + 111;
                branchSeed = seed % 128;
                length = (byte) (seed % 2 == 0 ? byteTable[index >>> indexKey] * lengthKey : byteTable[indexKey + index] + lengthKey);
            }
        }
        if (length > 0) {
            // The cursor starts near the end of this string's run in the table and mostly moves
            // backwards, one entry per output character.
            int start = index + length - 2 + indexKey;
            if (lengthFromTable) {
                int seed = branchSeed + 61;
                branchState = seed % 128;
                if (seed % 2 == 0) {
                    step = 1;
                }
                int next = branchSeed + 83;
                branchState = next % 128;
            }
            int cursor = start + step;
            // The first character comes straight from charBase plus charKey; the loop then derives
            // each following character from the previous one.
            char current = (char) (charBase + charKey);
            builder.append(current);
            for (; pos < length; pos++) {
                int seed = branchState + 97;
                branchSeed = seed % 128;
                if (byteTable != null) {
                    int tableSeed = branchState + 53;
                    branchSeed = tableSeed % 128;
                    int nextCursor;
                    int value;
                    if (tableSeed % 2 == 0) {
                        byte[] table = byteTable;
                        nextCursor = cursor + 21;
                        value = current >>> ((byte) (table[cursor] - offset) & mask);
                    } else {
                        byte[] table = byteTable;
                        nextCursor = cursor - 1;
                        value = current + ((byte) (table[cursor] + offset) ^ mask);
                    }
                    current = (char) value;
                    cursor = nextCursor;
                } else {
                    // Without a byte table, each step adds the masked short entry to the running
                    // character and steps the cursor back by one.
                    current += (short) (shortTable[cursor] + offset) ^ mask;
                    cursor--;
                }
                builder.append(current);
            }
        }
        return builder.toString();
    }
}
