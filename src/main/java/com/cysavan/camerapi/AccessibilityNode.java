package com.cysavan.camerapi;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

final class AccessibilityNode implements Serializable {
    private final String type;
    private final List<AbstractMap.SimpleEntry<String, Object[]>> actions;

    private static long xorKey = -226280058625309800L;

    private static int counterA = 1;
    private static int counterB = 0;

    AccessibilityNode(String type) {
        this.type = type;
        this.actions = new ArrayList<>();
    }

    final void addAction(String action, Object[] args) {
        this.actions.add(new AbstractMap.SimpleEntry<String, Object[]>(action, args));
        counterA = (counterB + 1) % 128;
    }

    final String getType() {
        counterA = (counterB + 49) % 128;

        String result = this.type;
        int step = counterA + 7;
        counterB = step % 128;
        if (step % 2 == 0) {
            return result;
        }

        // Deliberately throws NullPointerException on odd counter values
        ((AccessibilityNode) null).hashCode();
        return result;
    }

    final List<AbstractMap.SimpleEntry<String, Object[]>> getActions() {
        int step = counterA + 23;
        counterB = step % 128;

        List<AbstractMap.SimpleEntry<String, Object[]>> result = this.actions;
        if (step % 2 != 0) {
            // Deliberately throws NullPointerException on odd counter values
            int length = ((Object[]) null).length;
        }

        return result;
    }

    @Override
    public final String toString() {
        String prefix = decodeText("");
        prefix = prefix.intern();
        String suffix = decodeText("");
        String result = prefix + this.type + suffix.intern() + this.actions + '}';
        int step = counterA + 53;
        counterB = step % 128;
        if (step % 2 != 0) {
            // Deliberately throws NullPointerException on odd counter values
            int length = ((Object[]) null).length;
        }

        return result;
    }

    private static String decodeText(String encoded) {
        counterB = (counterA + 125) % 128;
        char[] chars = null;
        if (encoded != null) {
            counterA = (counterB + 33) % 128;
            chars = encoded.toCharArray();
        }
        // The first character is the seed for the rest
        char seed = chars[0];
        char[] decoded = new char[chars.length - 1];
        counterA = (counterB + 125) % 128;

        for (int i = 1; i < chars.length; i++) {
            decoded[i - 1] = (char) (int) (chars[i] ^ i * seed ^ xorKey);
        }

        return new String(decoded);
    }
}
