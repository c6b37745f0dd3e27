/*
 * Parses one whitespace- or delimiter-separated process listing row into owner, uid, pid, tag,
 * name and counter fields, and ranks rows by a numeric score derived from those counters. The
 * constructor fills the fields. computeScore turns the counters into a score through ScoreWeights,
 * caches it, and compareTo orders instances by it. Custom writeObject and readObject carry only
 * the identity fields and primaryCount across serialization. Every method also advances the shared
 * static counters flowState and flowStep, so results of parity checks depend on the order of calls
 * across all instances.
 */
package com.cysavan.camerapi;

import com.cipher.core.crypto;
import com.cysavan.camerapi.core.util.Utility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class ProcessInfo2 implements Serializable, Comparable {
    /**
     * Static key values folded into each character that decodeString produces.
     */
    private static int keyInt;
    private static char keyChar = '\ua933';
    private static long keyLong;
    // Branch counters; some of their values lead into paths that throw NullPointerException
    private static int flowState = 1;
    /**
     * Paired with flowState: each update sets one counter to (the other plus a constant) % 128,
     * keeping both in 0..127.
     */
    private static int flowStep;
    String name;
    int uid;
    private ScoreWeights coefficients;
    private double cachedScore;
    private boolean scoreComputed;
    /**
     * Field 0 of the parsed row; its uid is looked up from this name.
     */
    private String ownerName;
    private int pid;
    private String tagString;
    private int primaryCount;
    private int secondaryCount;
    private int extraCount;
    /**
     * True only when the row had exactly 16 fields; selects the logarithmic scoring form.
     */
    private boolean hasExtendedFields;

    ProcessInfo2() {
        cachedScore = 0;
        this.scoreComputed = false;
    }

    /**
     * Fields are taken by fixed index: 0 owner, 1 pid, 9 tag, 13 name, 14 and 15 counters. Any
     * other field count takes the else branch, which also reads index 16 and so needs at least 17
     * fields. Shorter rows throw ArrayIndexOutOfBoundsException, and non-numeric counters throw
     * NumberFormatException.
     */
    ProcessInfo2(final String data) throws Exception {
        this.cachedScore = 0;
        this.scoreComputed = false;
        final String[] components = data.split(decodeString("", '\u8d2d', "", -1401542342, "").intern());
        this.ownerName = components[0];
        this.uid = android.os.Process.getUidForName(this.ownerName);
        this.pid = Integer.parseInt(components[1]);
        if (components.length == 16) {
            this.tagString = components[9];
            this.name = components[13];
            this.primaryCount = Integer.parseInt(components[14]);
            this.secondaryCount = Integer.parseInt(components[15]);
            this.hasExtendedFields = true;
        } else {
            this.tagString = components[9];
            this.name = components[13];
            this.primaryCount = Integer.parseInt(components[14]);
            this.secondaryCount = Integer.parseInt(components[15]);
            this.extraCount = Integer.parseInt(components[16]);
            this.hasExtendedFields = false;
        }
    }

    // Decodes an obfuscated string constant
    private static String decodeString(final String text1, final char key, final String text2, final int offset, final String text3) {
        char[] array;
        if (text3 != null) {
            array = text3.toCharArray();
        } else {
            array = null;
        }
        char[] array2;
        if (text2 != null) {
            final int n = flowState + 63;
            flowStep = n % 128;
            array2 = text2.toCharArray();
            if (n % 2 != 0) {
                final int ignored = ((Object[]) null).length;
            }
        } else {
            array2 = null;
        }
        char[] array3;
        if (text1 != null) {
            array3 = text1.toCharArray();
        } else {
            array3 = null;
        }
        char[] array4 = array2.clone();
        char[] array5 = array3.clone();
        array4[0] = (char) (array4[0] ^ key);
        array5[2] += (char) offset;
        final int length = array.length;
        final char[] value = new char[length];
        final int n2 = flowState + 13;
        flowStep = n2 % 128;
        int i = 0;
        while (i < length) {
            final int n3 = flowState + 39;
            flowStep = n3 % 128;
            if (n3 % 2 != 0) {
                crypto.advance(array4, array5, i);
                value[i] = (char) (int) ((array[i] & array4[(i + 4) / 4] & keyLong) * keyInt - keyChar);
                i += 22;
                continue;
            }
            crypto.advance(array4, array5, i);
            value[i] = (char) (int) (array[i] ^ array4[(i + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
            i++;
        }
        return new String(value);
    }

    /**
     * Returns name unchanged unless it contains the decoded marker. In that case it returns the
     * first piece of name split on ':', or on '>' when the counter sum is even.
     */
    final String shortName() {
        if (this.name.contains(decodeString("", '\ub9fc', "", 2093769012, "").intern())) {
            final int n = flowStep + 29;
            flowState = n % 128;
            if (n % 2 == 0) {
                return Utility.fastSplit(this.name, '>')[0];
            }
            return Utility.fastSplit(this.name, ':')[0];
        }
        final String name = this.name;
        final int n = flowState + 3;
        flowStep = n % 128;
        if (n % 2 != 0) {
            final int ignored = ((Object[]) null).length;
            return name;
        }
        return name;
    }

    /**
     * Has no effect on a score already cached by computeScore.
     */
    final void setCoefficients(final ScoreWeights weights) {
        final int n = flowStep + 97;
        flowState = n % 128;
        this.coefficients = weights;
        final int n2 = flowStep + 101;
        flowState = n2 % 128;
    }

    /**
     * Result is cached after the first successful call, so later changes to counters or weights
     * are ignored. Missing weights default to (0, 1, 0, 2). In the linear form the default gives
     * |extraCount|. In the extended form it gives primaryCount^0 * 2^secondaryCount, for example
     * secondaryCount 3 gives 8 and a score of ln 8 ≈ 2.079.
     */
    final double computeScore() throws IllegalArgumentException {
        if (this.scoreComputed) {
            final int n = flowStep + 87;
            flowState = n % 128;
            if (n % 2 == 0) {
                ((ProcessInfo2) null).superHashCode();
            }
            return this.cachedScore;
        }
        if (this.coefficients == null) {
            this.coefficients = new ScoreWeights(0.0, 1.0, 0.0, 2.0);
            final int n = flowState + 93;
            flowStep = n % 128;
        }
        if (!this.hasExtendedFields) {
            this.cachedScore = Math.abs(this.primaryCount * this.coefficients.linearWeightA + this.extraCount * this.coefficients.linearWeightB);
        } else {
            final double item = Math.pow(this.primaryCount, this.coefficients.powerExponent) * Math.pow(this.coefficients.powerBase, this.secondaryCount);
            // A zero product has no logarithm, so it is rejected instead of yielding infinity.
            if (item == 0.0) {
                throw new IllegalArgumentException(decodeString("", '\u2586', "", -842904339, "").intern());
            }
            final int n = flowState + 41;
            flowStep = n % 128;
            this.cachedScore = Math.abs(Math.log(item));
            if (n % 2 != 0) {
                final int ignored = ((Object[]) null).length;
            }
        }
        this.scoreComputed = true;
        return this.cachedScore;
    }

    /**
     * Field order here must match readObject. secondaryCount, extraCount, weights and the cached
     * score are not written.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        final int n = flowStep + 73;
        flowState = n % 128;
        out.writeInt(this.uid);
        out.writeInt(this.pid);
        out.writeObject(this.ownerName);
        out.writeObject(this.tagString);
        out.writeObject(this.name);
        out.writeInt(this.primaryCount);
        final int n2 = flowStep + 65;
        flowState = n2 % 128;
        if (n2 % 2 == 0) {
            final int ignored = ((Object[]) null).length;
        }
    }

    /**
     * Without defaultReadObject, unwritten fields keep their defaults: hasExtendedFields is false
     * and extraCount is 0. A deserialized instance therefore scores |primaryCount * linearWeightA|
     * with the linear form.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final int n = flowState + 69;
        flowStep = n % 128;
        this.uid = in.readInt();
        this.pid = in.readInt();
        this.ownerName = (String) in.readObject();
        this.tagString = (String) in.readObject();
        this.name = (String) in.readObject();
        this.primaryCount = in.readInt();
        final int n2 = flowStep + 15;
        flowState = n2 % 128;
    }

    @Override
    public final int compareTo(final Object obj) {
        final int n = flowState + 41;
        flowStep = n % 128;
        final ProcessInfo2 other = (ProcessInfo2) obj;
        if (n % 2 == 0) {
            if (computeScore() > other.computeScore()) {
                final int n2 = flowStep + 117;
                flowState = n2 % 128;
                return n2 % 2 == 0 ? 0 : 1;
            }
        } else {
            final double score = computeScore();
            final double otherScore = other.computeScore();
            final int ignored = ((Object[]) null).length;
            if (score > otherScore) {
                final int n2 = flowStep + 117;
                flowState = n2 % 128;
                return n2 % 2 == 0 ? 0 : 1;
            }
        }
        // Reached when this score is not greater. It returns -1 for a smaller score and 0 for an
        // equal one.
        if (computeScore() < other.computeScore()) {
            final int n3 = flowState + 43;
            flowStep = n3 % 128;
            return -1;
        }
        return 0;
    }

    /**
     * linearWeightA and linearWeightB scale primaryCount and extraCount in the linear form.
     * powerExponent and powerBase shape the extended form.
     */
    static final class ScoreWeights {
        double linearWeightA;
        double linearWeightB;
        double powerExponent;
        double powerBase;

        ScoreWeights(final double a, final double b, final double exp, final double base) {
            this.linearWeightA = a;
            this.linearWeightB = b;
            this.powerExponent = exp;
            this.powerBase = base;
        }
    }

    /**
     * Exposes the identity hash from Object.hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
