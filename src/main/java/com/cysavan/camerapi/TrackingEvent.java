/*
 * Holds one tracking event (a name, a URL, a token, an optional list of parameter maps and its
 * creation time) and turns it into a map. asMap writes the URL, token, timestamp and, when
 * present, the parameters under keys built at call time by decodeString; the name is never put in
 * the map. equals compares the timestamp, name, URL and token, and hashCode additionally mixes in
 * the params. The static counters stateIndex and stateOffset are shared by all instances and
 * advanced modulo 128 by each method to pick branches.
 */
package com.cysavan.camerapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TrackingEvent implements ParamItem {
    /**
     * These offsets and tables feed decodeString. cipherOffset plus a call's lengthSeed gives the
     * string length, and a sum of -1 instead requests a length read from the table.
     */
    private static int cipherOffset = 18;
    private static int cipherSeed = -838022793;
    private static short[] cipherShorts;
    private static int cipherUtil = 1898723622;
    /**
     * These counters are shared by all instances and only steer branch selection. They never
     * contribute to a returned value except through the branch taken.
     */
    private static int stateOffset = 1;
    private static int stateIndex;
    private static byte[] cipherBytes = {};
    /**
     * The name takes part in equals and hashCode only; asMap leaves it out.
     */
    private final String mName;
    private final String mUrl;
    private final String mToken;
    /**
     * The timestamp is taken from the wall clock at construction, so two events built from
     * identical arguments match only if created in the same millisecond.
     */
    private final long mTimestamp;
    /**
     * This field may be null. In that case asMap omits the params entry and hashCode counts it as
     * 0.
     */
    private List<Map<String, Object>> mParams;

    private TrackingEvent(String name, String url, String token) {
        this.mName = name;
        this.mUrl = url;
        this.mToken = token;
        mTimestamp = System.currentTimeMillis();
    }

    TrackingEvent(String name, String url, String token, List<Map<String, Object>> params) {
        this(name, url, token);
        // Copies the outer list so later changes to the caller's list do not reach this event; the
        // inner maps are still the caller's objects.
        mParams = params != null ? new ArrayList<>(params) : null;
    }

    @Override
    public final Map<String, Object> asMap() {
        // A new HashMap is built on each call, so callers can change the result without affecting
        // the event.
        Map<String, Object> map = new HashMap<>();
        map.put(decodeString(838022910, (short) -1, -15, (byte) 0, -1898723622).intern(), mUrl);
        map.put(decodeString(838022900, (short) -102, -11, (byte) 0, -1898723620).intern(), mToken);
        if ((mParams != null ? 1 : 0) != 0) {
            int next = stateOffset + 115;
            stateIndex = next % 128;
            // The params key is decoded with one of two argument sets, chosen by the parity of
            // stateOffset + 115. For example, stateOffset 1 gives 116, which is even, so the first
            // set is used (lengthSeed -10, length 8 after adding cipherOffset 18).
            map.put(((next % 2 != 0 ? 0 : 1) != 0 ? decodeString(838022894, (short) 81, -10, (byte) 0, -1898723614)
                    : decodeString(838022894, (short) 76, 67, (byte) 1, -1898723614)).intern(), mParams);
        }
        // The long timestamp is autoboxed to a Long in the map.
        map.put(decodeString(838022909, (short) -53, -16, (byte) 0, -1898723607).intern(), mTimestamp);
        return map;
    }

    @Override
    public final boolean equals(Object o) {
        int next = stateOffset + 57;
        stateIndex = next % 128;
        int parity = next % 2;
        boolean result = true;
        if (this == o) {
            return true;
        }
        // An exact class match is required, so an instance of any other class never compares
        // equal.
        if (o != null && getClass() == o.getClass()) {
            TrackingEvent other = (TrackingEvent) o;
            // A null name or URL on this side makes the result false. Only the identity check
            // above returns true for such an event, and a null token likewise fails the check
            // below.
            if (mTimestamp == other.mTimestamp && (mName != null ? 0 : 1) == 0 && mName.equals(other.mName) && mUrl != null) {
                int next2 = stateIndex + 55;
                stateOffset = next2 % 128;
                int parity2 = next2 % 2;
                if ((mUrl.equals(other.mUrl) ? 1 : 0) != 0 && (mToken != null ? 1 : 0) == 1) {
                    int next3 = stateOffset + 55;
                    stateIndex = next3 % 128;
                    if (next3 % 2 != 0) {
                        boolean equals = mToken.equals(other.mToken);
                        try {
                            ((TrackingEvent) null).superHashCode();
                        } catch (Throwable e) {
                            throw e;
                        }
                        if (!equals) {
                            return false;
                        }
                    } else if (!mToken.equals(other.mToken)) {
                        return false;
                    }
                    int next4 = stateIndex + 9;
                    stateOffset = next4 % 128;
                    boolean matches = (next4 % 2 == 0 ? 80 : 87) == 80 ? false : result;
                    int next5 = stateIndex + 7;
                    stateOffset = next5 % 128;
                    int parity5 = next5 % 2;
                    return matches;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int next = stateIndex + 95;
        stateOffset = next % 128;
        int parity = next % 2;
        // The running value is multiplied by 31 before each next field is added, in the order
        // name, URL, token, params, then the timestamp. For example, if every field hash is 1 and
        // the timestamp is 0, the steps give 31, 992, 30783, 954304 and then 29583455.
        int result = mName.hashCode() * 31;
        int nameFlag = mName != null ? 91 : 68;
        int paramsHash = 0;
        int nameHash;
        if (nameFlag != 68) {
            int next2 = stateIndex + 53;
            stateOffset = next2 % 128;
            if (next2 % 2 == 0) {
                nameHash = mName.hashCode();
                try {
                    ((TrackingEvent) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                nameHash = mName.hashCode();
            }
        } else {
            nameHash = 0;
        }
        int afterName = (result + nameHash) * 31;
        int urlHash;
        // A null URL, token or params field adds 0 at its step instead of calling hashCode.
        if ((mUrl != null ? 19 : 79) != 79) {
            urlHash = mUrl.hashCode();
        } else {
            int next3 = stateOffset + 63;
            stateIndex = next3 % 128;
            int parity3 = next3 % 2;
            urlHash = 0;
        }
        int afterUrl = (afterName + urlHash) * 31;
        int tokenHash;
        if ((mToken != null ? 1 : 0) != 1) {
            int next4 = stateOffset + 61;
            stateIndex = next4 % 128;
            int parity4 = next4 % 2;
            tokenHash = 0;
        } else {
            int next4 = stateIndex + 45;
            stateOffset = next4 % 128;
            if (next4 % 2 == 0) {
                tokenHash = mToken.hashCode();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                tokenHash = mToken.hashCode();
            }
        }
        int afterToken = (afterUrl + tokenHash) * 31;
        if ((mParams != null ? 33 : 44) == 33) {
            int next5 = stateIndex + 99;
            stateOffset = next5 % 128;
            if (next5 % 2 == 0) {
                paramsHash = mParams.hashCode();
                try {
                    int quotient = 27 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                paramsHash = mParams.hashCode();
            }
            int next6 = stateOffset + 51;
            stateIndex = next6 % 128;
            int parity6 = next6 % 2;
        }
        int afterParams = (afterToken + paramsHash) * 31;
        long timestamp = this.mTimestamp;
        // The timestamp is folded by XOR-ing its high and low 32 bits, the same scheme as
        // Long.hashCode. For example, 0x100000001 folds to 1 ^ 1 = 0.
        return afterParams + (int) (timestamp ^ timestamp >>> 32);
    }

    @Override
    public final void onSample(EventTarget target) {
        int next = stateOffset + 23;
        stateIndex = next % 128;
        if ((next % 2 != 0 ? 3 : 85) != 3) {
            // Only the URL is passed to the target's resolveUrl; the name, token and params play
            // no part in sampling.
            target.resolveUrl(mUrl);
        } else {
            target.resolveUrl(mUrl);
            try {
                ((TrackingEvent) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int next2 = stateOffset + 89;
        stateIndex = next2 % 128;
        if ((next2 % 2 != 0 ? 52 : 32) != 52) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    // Decodes an obfuscated string constant from the cipher tables.
    private static String decodeString(int base, short delta, int lengthSeed, byte mask, int start) {
        StringBuilder builder = new StringBuilder();
        // Every current caller passes its length directly rather than through the table. For
        // example, lengthSeed -15 plus cipherOffset 18 gives 3, and none of the five argument sets
        // sums to the -1 marker.
        int length = lengthSeed + cipherOffset;
        int fromTable;
        if ((length == -1 ? 0 : 1) != 1) {
            int next = stateIndex + 87;
            stateOffset = next % 128;
            if ((next % 2 == 0 ? 1 : 0) != 1) {
                fromTable = 1;
            } else {
                fromTable = 1;
            }
        } else {
            fromTable = 0;
        }
        int fallback = 5;
        if (fromTable != 0) {
            int next = stateIndex + 5;
            stateOffset = next % 128;
            if ((next % 2 == 0 ? 11 : 86) != 86) {
                byte[] bytes = TrackingEvent.cipherBytes;
                try {
                    ((TrackingEvent) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (bytes == null) {
                    length = (short) (cipherShorts[cipherUtil + start] + cipherOffset);
                } else {
                    length = (byte) (TrackingEvent.cipherBytes[cipherUtil + start] + cipherOffset);
                }
            } else if (TrackingEvent.cipherBytes == null) {
                length = (short) (cipherShorts[cipherUtil + start] + cipherOffset);
            } else {
                length = (byte) (TrackingEvent.cipherBytes[cipherUtil + start] + cipherOffset);
            }
        }
        // A zero or negative length returns an empty string.
        if ((length > 0 ? 60 : fallback) == 60) {
            // Without a table lookup, the walk starts at cipherUtil + start + length - 2 and moves
            // down. For example, start -1898723622 with length 3 reads index 1 and then index 0.
            int position = start + length - 2 + cipherUtil + ((fromTable != 0 ? 53 : 51) != 51 ? 1 : 0);
            // The first char comes from base plus cipherSeed. Each later char is the previous char
            // plus the table entry adjusted by delta and mask, so the chars form a running sum.
            char c = (char) (base + cipherSeed);
            builder.append(c);
            for (int index = 1; (index < length ? 17 : 63) == 17; index++) {
                // cipherShorts is consulted only when cipherBytes is null; otherwise each step
                // reads cipherBytes at the current position.
                if ((TrackingEvent.cipherBytes != null ? 1 : 0) != 1) {
                    c += (short) (cipherShorts[position] + delta) ^ mask;
                    int next = stateIndex + 65;
                    stateOffset = next % 128;
                    int parity = next % 2;
                    position--;
                } else {
                    c += (byte) (TrackingEvent.cipherBytes[position] + delta) ^ mask;
                    position--;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
