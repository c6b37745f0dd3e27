/*
 * A scheduled job that reads a numeric interval from a section of the device's remote
 * configuration, turns it into the next run interval, reschedules itself with the job's context
 * and reports success. The static initializer fills the cipher fields through initCipher, and
 * decodeString needs them to produce the configuration names. The static counters stateIndex and
 * stateOffset are shared by every method and stepped modulo 128 on each call. Their parity only
 * picks which branch runs, and both branches of executeTask perform the same scheduling steps.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.log.Logger;

final class RemoteConfigTask extends BaseTelemetryJob {
    /**
     * These tables and offsets are read by decodeString. cipherBytes is used whenever it is
     * non-null, and cipherShorts is read only when cipherBytes is null.
     */
    private static byte[] cipherBytes;
    private static int cipherUtil;
    private static int cipherKey;
    private static int cipherSeed;
    private static short[] cipherShorts;
    /**
     * These running counters stay in 0..127 because of the modulo. They carry no result and only
     * steer branch selection.
     */
    private static int stateIndex;
    private static int stateOffset;

    static {
        stateOffset = 1;
        // This must run before any decodeString call, because decodeString reads cipherKey,
        // cipherUtil and cipherSeed.
        initCipher();
        new Logger();
        // At class load stateIndex is still 0, so next is 7. That is odd, so the branch below is
        // not taken.
        int next = stateIndex + 7;
        stateOffset = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    protected final int executeTask() {
        int next = stateOffset + 3;
        stateIndex = next % 128;
        int code;
        if ((next % 2 != 0 ? 1 : 0) != 1) {
            // The remote value goes into resolveInterval together with the default interval, and
            // the result goes to scheduleNext, so the job queues its own next run.
            long interval = readRemoteValue();
            DeviceUtils.scheduleNext(DeviceUtils.resolveInterval(DeviceUtils.defaultInterval, interval), getContext());
            // Success is reported even when the configuration lookup failed, because
            // readRemoteValue falls back to a value instead of throwing.
            code = JobCode.CODE_OK;
        } else {
            long interval = readRemoteValue();
            DeviceUtils.scheduleNext(DeviceUtils.resolveInterval(DeviceUtils.defaultInterval, interval), getContext());
            code = JobCode.CODE_OK;
            try {
                int quotient = 6 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return code;
    }

    /**
     * First looks up a configuration section by one decoded name, then looks up a long entry
     * inside it by a second decoded name, and unboxes that entry.
     */
    private long readRemoteValue() {
        int next = stateOffset + 55;
        stateIndex = next % 128;
        int parity = next % 2;
        long longValue;
        try {
            longValue = DeviceUtils.getInstance(getContext()).remoteConfig.getSection(decodeString(792597909, (short) 0, -59, (byte) 0, 253894470).intern())
                    .getLong(decodeString(792597965, (short) 0, -59, (byte) 0, 253894474).intern()).longValue();
        } catch (Exception e) {
            decodeString(792597961, (short) 0, -59, (byte) 0, 253894490).intern();
            // Any Exception along the lookup chain, such as a missing section or a null entry on
            // unboxing, yields the fixed fallback of 10.
            return 10L;
        }
        int next2 = stateOffset + 37;
        stateIndex = next2 % 128;
        if (next2 % 2 != 0) {}
        return longValue;
    }

    // Decodes an obfuscated string constant from the cipher tables.
    private static String decodeString(int base, short delta, int lengthSeed, byte mask, int start) {
        // Builds the string one char at a time. The first char is base plus cipherSeed, and each
        // later char adds a table entry (shifted by delta, XORed with mask) to the previous char,
        // so every char depends on all earlier ones.
        StringBuilder builder = new StringBuilder();
        // A sum of -1 means the real length is stored in the table. With cipherKey 58, each
        // caller's lengthSeed of -59 gives -1, so all three calls take the table path.
        int length = lengthSeed + cipherKey;
        int zero = 0;
        int index = 1;
        int fromTable;
        if ((length == -1 ? 0 : 1) != 1) {
            fromTable = 1;
        } else {
            fromTable = 0;
        }
        if ((fromTable != 0 ? 0 : 1) != 1) {
            int next = stateIndex + 107;
            stateOffset = next % 128;
            if ((next % 2 == 0 ? 1 : 0) != 1) {
                if (RemoteConfigTask.cipherBytes == null) {
                    // The length entry is at index cipherUtil + start. For example, start
                    // 253894470 with cipherUtil -253894470 gives index 0.
                    length = (short) (cipherShorts[cipherUtil + start] + cipherKey);
                } else {
                    length = (byte) (RemoteConfigTask.cipherBytes[cipherUtil + start] + cipherKey);
                }
            } else {
                byte[] bytes = RemoteConfigTask.cipherBytes;
                try {
                    ((RemoteConfigTask) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (bytes == null) {
                    length = (short) (cipherShorts[cipherUtil + start] + cipherKey);
                } else {
                    length = (byte) (RemoteConfigTask.cipherBytes[cipherUtil + start] + cipherKey);
                }
            }
        }
        // A zero or negative length returns an empty string.
        if ((length > 0 ? 0 : 1) != 1) {
            // Reading starts at the far end and walks backward. When the length came from the
            // table, the start moves up by one, so the walk stops just above the length entry and
            // never reads it.
            int position = start + length - 2 + cipherUtil + ((fromTable != 0 ? 37 : 44) == 37 ? 1 : zero);
            char c = (char) (base + cipherSeed);
            builder.append(c);
            // The loop runs length - 1 times, because the first char is appended before it.
            for (; (index < length ? 75 : 22) != 22; index++) {
                byte[] bytes = RemoteConfigTask.cipherBytes;
                if (bytes != null) {
                    c += (byte) (bytes[position] + delta) ^ mask;
                    int next = stateOffset + 67;
                    stateIndex = next % 128;
                    int parity = next % 2;
                    position--;
                } else {
                    c += (short) (cipherShorts[position] + delta) ^ mask;
                    position--;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }

    static void initCipher() {
        // These constants pair with the call-site arguments: cipherUtil cancels the start values,
        // and cipherKey turns each lengthSeed into the -1 table marker.
        cipherUtil = -253894470;
        cipherKey = 58;
        cipherSeed = -792597860;
        cipherBytes = new byte[]{};
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
