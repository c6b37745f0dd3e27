/*
 * Builds a FlagMap of device-check results in createValue: debuggable, debugger connected, signed
 * with a debug key, running in an emulator, and rooted. It also overrides the AbstractCacheWriter
 * hooks for merging, storage name and key. merge ORs only flag B from the earlier FlagMap into the
 * newer one, so that flag stays set once seen. Every string comes from decode. All methods,
 * including decode, update the static counters as they go.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.guardsquare.dexguard.runtime.detection.DebugDetector;
import com.cysavan.camerapi.guardsquare.dexguard.runtime.detection.EmulatorDetector;
import com.cysavan.camerapi.guardsquare.dexguard.runtime.detection.RootDetector;

final class DetectorTask extends AbstractCacheWriter {
    // Control-flow counters; their parity selects branches that deliberately throw.
    private static int controlState = 1;
    private static int controlShadow;
    /**
     * Subtracted from every char in decode after the per-call offset is added, so the net shift is
     * offset minus 95; offset 144 gives +49.
     */
    private static int charOffset = 95;

    /**
     * Decoded once per instance with the same arguments as the middle segment appended in
     * getStorageName.
     */
    private final String tag;

    DetectorTask() {
        super();
        tag = decode(144, 4, 1, false, "").intern();
    }

    /**
     * Casts both arguments to FlagMap and returns the update object itself, mutated. A null old
     * leaves it unchanged; otherwise only enabledFlagB is ORed in, and the other flags keep the
     * update's values.
     */
    @Override
    final Object merge(Object old, Object update) {
        controlState = (controlShadow + 45) % 128;
        FlagMap previous;
        FlagMap current;
        if (controlState % 2 == 0) {

            previous = (FlagMap) old;
            current = (FlagMap) update;
            ((DetectorTask) null).superHashCode();
            if (previous != null) {
                current.enabledFlagB |= previous.enabledFlagB;
            }
        } else {
            previous = (FlagMap) old;
            current = (FlagMap) update;

            if (previous != null) {
                current.enabledFlagB |= previous.enabledFlagB;
            }
        }
        controlShadow = (controlState + 95) % 128;
        return current;
    }

    /**
     * Joins the storage prefix for this context with three decoded segments, each interned, in a
     * fixed order.
     */
    @Override
    protected final String getStorageName() {
        String s = new StringBuilder().append(DeviceUtils.getStoragePrefix(getContext()))
                .append(decode(142, 1, 1, true, "").intern())
                .append(decode(144, 4, 1, false, "").intern())
                .append(decode(184, 4, 2, true, "").intern()).toString();
        controlShadow = (controlState + 123) % 128;
        return s;
    }

    @Override
    protected final String getEncryptionKey() {
        controlState = (controlShadow + 1) % 128;
        // The counter parity picks which of two decoded strings becomes the key; with
        // controlShadow 0, controlState becomes 1, which is odd, so the 50-char decode is used.
        String key = (controlState % 2 != 0) ? decode(23460, 50, 32, false, "") : decode(181, 15, 15, true, "");
        key = key.intern();
        controlState = (controlShadow + 83) % 128;
        if (controlState % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return key;
    }

    /**
     * Each detector gets the same argument 124459887, and a flag is true whenever the call returns
     * anything other than that number.
     */
    @Override
    final Object createValue() {
        FlagMap flags = new FlagMap();
        flags.enabledFlagA = DebugDetector.isDebuggable(getContext(), 124459887) != 124459887;
        if (flags.enabledFlagA) {
            controlState = (controlShadow + 87) % 128;
        }
        flags.enabledFlagB = DebugDetector.isDebuggerConnected(124459887) != 124459887;
        if (flags.enabledFlagB) {
            controlShadow = (controlState + 17) % 128;
        }
        flags.enabledFlagD = DebugDetector.isSignedWithDebugKey(getContext(), 124459887) != 124459887;
        if (flags.enabledFlagD) {
            controlState = (controlShadow + 7) % 128;
        }
        flags.enabledFlagC = EmulatorDetector.isRunningInEmulator(getContext(), 124459887) != 124459887;
        // Written as a negated equality, this has the same meaning as the != tests above.
        flags.enabledFlagE = !(RootDetector.isDeviceRooted(124459887) == 124459887);
        return flags;
    }


    // Decodes an obfuscated string: shifts each char, rotates left by rotation, optionally reverses.
    private static String decode(int offset, int length, int rotation, boolean reverse, String source) {
        // The source must hold at least length chars, since every index below length is read.
        char[] sourceChars = source != null ? source.toCharArray() : null;
        char[] mutableChars = new char[length];

        for (int i = 0; i < length; i++) {
            mutableChars[i] = (char) (sourceChars[i] + offset);
            // Each char becomes source char + offset - 95, kept to 16 bits by the char cast.
            mutableChars[i] -= charOffset;
        }
        // Rotates left by rotation places; with length 4 and rotation 1, "abcd" becomes "bcda". A
        // rotation of 0 or less skips this step.
        if (rotation > 0) {
            controlShadow = (controlState + 79) % 128;
            char[] buffer = new char[length];
            System.arraycopy(mutableChars, 0, buffer, 0, length);
            System.arraycopy(buffer, 0, mutableChars, length - rotation, rotation);
            System.arraycopy(buffer, rotation, mutableChars, 0, length - rotation);
            controlShadow = (controlState + 51) % 128;
        }
        char[] result = mutableChars;
        if (reverse) {
            char[] reversedChars = new char[length];
            int i = 0;
            while (i < length) {
                controlShadow = (controlState + 121) % 128;
                if (controlShadow % 2 != 0) {
                    reversedChars[i] = mutableChars[length >>> i];
                    i += 11;
                } else {
                    // Mirrors the index; with length 4, position 0 takes index 3 and position 3
                    // takes index 0.
                    reversedChars[i] = mutableChars[length - i - 1];
                    i++;
                }
            }

            result = reversedChars;
        }
        return new String(result);
    }

    /**
     * Calls Object's identity-based hashCode directly.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
