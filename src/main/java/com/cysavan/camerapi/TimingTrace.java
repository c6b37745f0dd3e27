/*
 * Records a timed trace: a start and end time plus an ordered list of labelled TimeSpan children,
 * where starting a new child ends the open one. close fixes the end time once and ends the last
 * child at it. asMap exports the times and each child's map, and Java serialization carries the
 * instance fields. Map keys and messages come from decodeString, which maps encoded values through
 * a static char table that initKeys sets up in the static block. Every method also advances two
 * static counters, shared by all instances modulo 128, whose parity picks between matching
 * branches.
 */
package com.cysavan.camerapi;

final class TimingTrace implements com.cysavan.camerapi.MapProvider<String, Object>, java.io.Serializable {
    /**
     * These decoding settings are written only by initKeys. table is indexed by each encoded
     * value, offset is subtracted from the char found there, and the two flags choose the input
     * form.
     */
    private static int offset;
    private static char[] table;
    private static boolean stringMode;
    private static boolean reverseMode;
    private static int stepCounter = 1;
    private static int cursor;

    /**
     * Null until the first addChild, then kept in the order the spans were started.
     */
    private java.util.List<com.cysavan.camerapi.TimeSpan> children;
    /**
     * Zero means not yet closed; close sets it only once.
     */
    long endTime;
    long startTime;

    static {
        initKeys();
        new com.cysavan.camerapi.core.log.Logger();
        // Starting from 1, step is 118, so cursor starts at 118.
        int step = stepCounter + 117;
        cursor = step % 128;
        int parity = step % 2;
    }

    TimingTrace(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Opens the first child at the trace's own start time.
     */
    TimingTrace(String firstChildLabel, long startTime) {
        this.startTime = startTime;
        addChild(firstChildLabel, startTime);
    }

    final void addChild(String label, long now) {
        // The list is created lazily, so a trace without children keeps children null and asMap
        // omits the children key.
        if (children == null) {
            children = new java.util.ArrayList();
            int step = stepCounter + 1;
            cursor = step % 128;
            int parity = step % 2;
        }

        if (children.size() > 0) {
            int step = stepCounter + 19;
            cursor = step % 128;
            int parity = step % 2;
            com.cysavan.camerapi.TimeSpan last = children.get(children.size() - 1);
            // A child counts as closed only when both of its times are non-zero; a time of 0 is
            // treated as unset.
            boolean closed = last.startTime != 0 && last.endTime != 0;
            if (closed) {
                int closedStep = stepCounter + 93;
                cursor = closedStep % 128;
                int closedParity = closedStep % 2;
            }

            if (!closed) {
                // Repeating the label of the still-open child is ignored: addChild("load", 10)
                // followed by addChild("load", 12) keeps a single span started at 10.
                if (label.equals(last.label)) {
                    return;
                }

                // A different label ends the open child at now, so addChild("parse", 15) ends the
                // "load" span at 15 before appending the new span.
                last.updateEndTime(now);
            }
        }

        // Also reached when the last child is already closed, so a new span is added even if it
        // repeats that closed child's label.
        children.add(new com.cysavan.camerapi.TimeSpan(label, now));
    }

    final void close(long now) {
        // A close time earlier than startTime only builds a message string, and the close goes on.
        if (now < startTime) {
            int step = stepCounter + 115;
            cursor = step % 128;
            int parity = step % 2;
            decodeString(null, null, 127, "").intern();
        }

        // The first close wins; later calls keep the earlier endTime.
        if (endTime == 0) {
            endTime = now;
        } else {
            decodeString(null, null, 127, "").intern();
            (new Object[1])[0] = endTime;
        }

        if (children != null) {
            int step = cursor + 69;
            stepCounter = step % 128;
            boolean empty;
            if (step % 2 == 0) {
                int size = children.size();
                int trap = 7 / 0;
                empty = size <= 0;
            } else {
                empty = children.size() <= 0;
            }
            if (!empty) {
                com.cysavan.camerapi.TimeSpan last = children.get(children.size() - 1);
                // Uses the stored endTime rather than now, so on a repeated close the last child
                // still ends at the first close time.
                last.updateEndTime(endTime);
                if (endTime < startTime) {
                    decodeString(null, null, 127, "").intern();
                    (new Object[1])[0] = last.label;
                }
            }
        }

        // An endTime below startTime does not throw; the trace keeps the inverted times.
        if (endTime < startTime) {
            int step = cursor + 17;
            stepCounter = step % 128;
            (step % 2 != 0
                    ? decodeString(null, null, 127, "")
                    : decodeString(null, null, 109, "")).intern();
        }
    }

    /**
     * Returns the label of the newest child, open or closed, or null when no child has been added.
     */
    final String lastName() {
        if (children != null) {
            int step = stepCounter + 1;
            cursor = step % 128;
            if (step % 2 != 0) {
                int size = children.size();
                int trap = 57 / 0;
                if (size != 0) {
                    return children.get(children.size() - 1).label;
                }
            } else if (children.size() != 0) {
                return children.get(children.size() - 1).label;
            }
        }
        int step = stepCounter + 1;
        cursor = step % 128;
        if (step % 2 != 0) {
            ((TimingTrace) null).baseHashCode();
            return null;
        }
        return null;
    }

    @Override
    public final java.util.Map<String, Object> asMap() {
        java.util.HashMap<String, Object> map = new java.util.HashMap();
        // Start and end times are boxed as Long; endTime is 0 for a trace that was never closed.
        map.put(decodeString(null, null, 127, "").intern(), startTime);
        map.put(decodeString(null, null, 127, "").intern(), endTime);
        // The children entry holds one map per span, in insertion order, and appears only after
        // addChild has run.
        if (children != null) {
            java.util.ArrayList<java.util.Map<String, Object>> array = new java.util.ArrayList();
            java.util.Iterator<TimeSpan> iterator = children.iterator();
            while (iterator.hasNext()) {
                int step = cursor + 5;
                stepCounter = step % 128;
                if (step % 2 != 0) {
                    array.add(iterator.next().asMap());
                } else {
                    array.add(iterator.next().asMap());
                    int trap = ((Object[]) null).length;
                }
                int nextStep = cursor + 43;
                stepCounter = nextStep % 128;
            }
            map.put(decodeString(null, null, 127, "").intern(), array);
        }

        if (endTime < startTime) {
            int step = stepCounter + 119;
            cursor = step % 128;
            int parity = step % 2;
            decodeString(null, null, 127, "").intern();
        }

        return map;
    }

    /**
     * Default serialization writes startTime, endTime and children; the static decode state and
     * the counters are not part of the stream.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
        int step = stepCounter + 95;
        cursor = step % 128;
        int parity = step % 2;
        stream.defaultWriteObject();
        int nextStep = stepCounter + 61;
        cursor = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    /**
     * Restores the same three instance fields through the default mechanism.
     */
    private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, java.lang.ClassNotFoundException {
        int step = cursor + 89;
        stepCounter = step % 128;
        if (step % 2 != 0) {
            stream.defaultReadObject();
        } else {
            stream.defaultReadObject();
            int trap = 40 / 0;
        }
    }

    @Override
    public final boolean equals(Object o) {
        int step = cursor + 89;
        stepCounter = step % 128;
        if (step % 2 == 0) {
            int trap = ((Object[]) null).length;
            if (this == o) {
                int sameStep = stepCounter + 91;
                cursor = sameStep % 128;
                return true;
            }
        } else if (this == o) {
            int sameStep = stepCounter + 91;
            cursor = sameStep % 128;
            return true;
        }
        if (o != null) {
            int classStep = stepCounter + 57;
            cursor = classStep % 128;
            if (getClass() == o.getClass()) {
                TimingTrace other = (TimingTrace) o;
                if (startTime != other.startTime) {
                    return false;
                }
                if (endTime != other.endTime) {
                    return false;
                }
                if (children != null) {
                    int childStep = stepCounter + 11;
                    cursor = childStep % 128;
                    boolean equals = children.equals(other.children);
                    if (childStep % 2 != 0) {
                        int trap = 28 / 0;
                    }
                    return equals;
                }
                if (other.children == null) {
                    return true;
                }
                int tailStep = cursor + 69;
                stepCounter = tailStep % 128;
                if (tailStep % 2 == 0) {
                    int trap = ((Object[]) null).length;
                    return false;
                }
                return false;
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        int step = stepCounter + 15;
        cursor = step % 128;
        int hashCode;
        int childHash;
        if (step % 2 != 0) {
            hashCode = ((int) (startTime - (startTime >>> 53)) - 47)
                    / (int) (endTime % (endTime >> 104)) >>> 8;
            childHash = children != null ? children.hashCode() : 0;
        } else {
            hashCode = ((int) (startTime ^ startTime >>> 32) * 31
                    + (int) (endTime ^ endTime >>> 32)) * 31;
            childHash = children != null ? children.hashCode() : 0;
        }
        hashCode += childHash;

        int tailStep = stepCounter + 37;
        cursor = tailStep % 128;
        if (tailStep % 2 != 0) {
            ((TimingTrace) null).baseHashCode();
            return hashCode;
        }
        return hashCode;
    }

    // Decodes an obfuscated string constant from one of three encoded forms.
    private static java.lang.String decodeString(String charSource, int[] codes, int shift, String byteSource) {
        try {
            Object bytesOrSource = byteSource;
            Object charsOrSource = charSource;
            int step = cursor + 33;
            stepCounter = step % 128;
            if (step % 2 == 0) {
                int trap = ((Object[]) null).length;
                if (byteSource != null) {
                    bytesOrSource = byteSource.getBytes("");
                }
            } else if (byteSource != null) {
                bytesOrSource = byteSource.getBytes("");
            }
            byte[] bytes = (byte[]) bytesOrSource;
            if (charSource != null) {
                int charStep = cursor + 31;
                stepCounter = charStep % 128;
                int charParity = charStep % 2;
                charsOrSource = charSource.toCharArray();
            }
            char[] chars = (char[]) charsOrSource;
            char[] keys = table;
            int mask = offset;

            // initKeys sets both flags and nothing else changes them, so this byte path is the one
            // taken and the stringMode branch is not reached.
            if (reverseMode) {
                int length = bytes.length;
                char[] decoded = new char[length];
                for (int index = 0; index < length; index++) {
                    int loopStep = stepCounter + 109;
                    cursor = loopStep % 128;
                    int loopParity = loopStep % 2;
                    // Bytes are signed: with shift 127 and an encoded byte of -2, the table index
                    // is 125, and the char stored there minus offset 11 becomes the output char.
                    decoded[index] = (char) (keys[bytes[length - 1 - index] + shift] - mask);
                }
                return new String(decoded);
            }

            if (stringMode) {
                int length = chars.length;
                char[] decoded = new char[length];
                for (int index = 0; index < length; index++) {
                    decoded[index] = (char) (keys[chars[length - 1 - index] - shift] - mask);
                }
                String str = new String(decoded);
                int tailStep = cursor + 61;
                stepCounter = tailStep % 128;
                if (tailStep % 2 == 0) {
                    ((TimingTrace) null).baseHashCode();
                    return str;
                }
                return str;
            }

            int length = codes.length;
            char[] decoded = new char[length];
            for (int index = 0; index < length; index++) {
                decoded[index] = (char) (keys[codes[length - 1 - index] - shift] - mask);
            }
            return new String(decoded);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Inits the keys.
     */
    static void initKeys() {
        // Runs once from the static block; no other code writes these four fields.
        stringMode = true;
        reverseMode = true;

        table = "".toCharArray();

        offset = 11;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns Object's identity hash, bypassing the overridden hashCode.
     */
    private int baseHashCode() {
        return super.hashCode();
    }
}
