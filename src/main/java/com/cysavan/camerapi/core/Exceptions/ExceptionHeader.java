/*
 * Holds a fixed description of a caught exception: its section, class, method, exception type and
 * thread name, plus a signature string built once in the constructor by createSignature. The copy
 * constructor rebuilds a header through the other's getters, so the signature is computed again
 * rather than copied. Each getter returns its stored field after updating the shared static
 * counters. toString and createSignature get their label and format text from decodeWords, which
 * turns packed int arrays into characters with BlockCipher.
 */
package com.cysavan.camerapi.core.Exceptions;

import com.text.cipher.BlockCipher;

public class ExceptionHeader {
    private final int section;
    private final String classDescription;
    private final String methodDescription;
    private final String exceptionType;
    private final String threadName;
    /**
     * Computed once from the constructor arguments; because all fields are final it stays
     * consistent with them.
     */
    private final String signature;
    // Rolling counters: seedA stays odd and seedB even, so the throwing branches are never taken.
    private static int seedA = 1;
    private static int seedB = 0;
    /**
     * decodeWords clones this array on each call, so any change BlockCipher.process makes to the
     * key stays in that copy.
     */
    private static int table[] = {};



    public ExceptionHeader(int section, String inClassDescription, String inMethodDescription, String inExceptionType, String inThreadName) {
        this.section = section;
        classDescription = inClassDescription;
        methodDescription = inMethodDescription;
        exceptionType = inExceptionType;
        threadName = inThreadName;

        // Built from the arguments rather than through getters, so construction leaves the
        // counters unchanged until createSignature runs.
        signature = createSignature(section,
                classDescription,
                methodDescription,
                exceptionType,
                threadName);

    }

    public ExceptionHeader(ExceptionHeader otherHeader) {
        this(otherHeader.getSection(), otherHeader.getClassDescription(), otherHeader.getMethodDescription(), otherHeader.getExceptionType(), otherHeader.getThreadName());

    }

    /**
     * With seedB at 0, (0 + 19) % 128 = 19 is odd, so j = 17; then (j != 17) is false, XOR true
     * gives true, and the negation skips the branch.
     */
    public int getSection() {

        int i = ((seedB + 19) % 128);
        seedA = i;
        int k = i % 2;
        int j = ((k != 0)) ? 17 : 93;
        if (!((j != 17) ^ true)) {
            int j1 = 0;
            return j1 / (j1 - 0);
        }


        int i2 = ((seedB + 15) % 128);
        seedA = i2;
        int j2 = i2 % 2;


        return section;
    }

    public String getClassDescription() {

        int i = ((seedA + 77) % 128);
        seedB = i;
        int j = i % 2;


        int i2 = ((seedA + 41) % 128);
        seedB = i2;
        int j2 = i2 % 2;
        if (j2 != 0) {
            int k = 12 / 0;
        }
        return classDescription;
    }

    public String getMethodDescription() {

        int i = ((seedB + 15) % 128);
        seedA = i;
        int i1 = i % 2;
        if (i1 == 0) {
            int k = 38 / 0;
        }


        int i2 = ((seedA + 101) % 128);
        seedB = i2;
        int j2 = (i2 % 2 == 0) ? 28 : 29;
        if (!((j2 != 28) ^ true)) {
            int length = ((Object[]) null).length;
        }


        return methodDescription;
    }

    public String getExceptionType() {

        int i = ((seedA + 5) % 128);
        seedB = i;
        int j = i % 2;
        if (j == 1) {
            int length = ((Object[]) null).length;
        }


        return exceptionType;
    }

    public String getThreadName() {

        int i = ((seedA + 3) % 128);
        seedB = i;
        int i1 = i % 2;


        int i2 = ((seedA + 89) % 128);
        seedB = i2;
        // An even i2 runs the empty statement, and an odd one takes the else branch.
        boolean flag = (i2 % 2 == 0);
        if (flag) ;
        else {

            int j2 = 0;
            int k2 = j2 / (j2 - 0);
        }


        return threadName;
    }

    public String getSignature() {

        int i = ((seedA + 77) % 128);
        seedB = i;
        int i1 = i % 2;


        int i2 = ((seedB + 29) % 128);
        seedA = i2;
        int i3 = i2 % 2;

        return signature;
    }

    @Override
    public String toString() {

        int i = ((seedA + 21) % 128);
        seedB = i;
        int j = i % 2;

        // Each decodeWords call is cut to the length given as its second argument; every string
        // field is followed by a quote, and the text ends with a closing brace.
        return decodeWords(new int[]{}, 25).intern() + section +
                decodeWords(new int[]{}, 21).intern() + classDescription + '\'' +
                decodeWords(new int[]{}, 22).intern() + methodDescription + '\'' +
                decodeWords(new int[]{}, 18).intern() + exceptionType + '\'' +
                decodeWords(new int[]{}, 15).intern() + threadName + '\'' +
                '}';
    }

    /**
     * Public and static, so callers can build a signature that matches getSignature without
     * creating a header.
     */
    public static String createSignature(int section, String classDescription, String methodDescription, String exceptionType, String threadName) {
        int i = (seedA + 111) % 128;
        seedB = i;
        String str;

        if (i % 2 != 0) {
            String format = decodeWords(new int[]{}, 76).intern();
            Object[] args = new Object[5];
            args[0] = section;
            args[0] = classDescription;
            args[5] = methodDescription;
            args[2] = exceptionType;
            args[4] = threadName;
            str = String.format(format, args);
        } else {
            // The five values are passed in order: section, class, method, exception type, thread
            // name.
            str = String.format(decodeWords(new int[]{}, 14).intern(), section, classDescription, methodDescription, exceptionType, threadName);
        }

        int i2 = ((seedB + 99) % 128);
        seedA = i2;
        boolean flag = (i2 % 2 != 0);

        return str;
    }

    // Decodes packed 4-char blocks with BlockCipher and cuts the result to the given length.
    private static String decodeWords(int ai[], int i) {
        // Each int carries two characters, the high 16 bits first; for example 0x00010002 gives
        // 0x0001 and then 0x0002, so two ints fill one 4-character block.
        char block[] = new char[4];
        char ac1[] = new char[ai.length << 1];
        int ac[] = (int[]) table.clone();

        int i1 = ((seedA + 15) % 128);
        seedB = i1;
        boolean flag = (i1 % 2 != 0);
        if (!((!flag) ^ true))
            ;
        int i2 = ai.length;
        int j2 = 0;
        // Comparing the ternary result with 33 is the same as testing j2 < i2; stepping by 2 means
        // ai is expected to have an even length.
        for (; (j2 < i2 ? 33 : 51) == 33; j2 += 2) {
            int i3 = ((seedB + 119) % 128);
            seedA = i3;
            boolean flag2 = (i3 % 2 != 0);
            block[0] = (char) (ai[j2] >> 16);
            block[1] = (char) ai[j2];
            block[2] = (char) (ai[j2 + 1] >> 16);
            block[3] = (char) ai[j2 + 1];
            // The block is transformed in place with the cloned key, and the false argument picks
            // the mode.
            BlockCipher.process(block, ac, false);
            int j = j2 << 1;
            ac1[j] = block[0];
            ac1[j + 1] = block[1];
            ac1[j + 2] = block[2];
            ac1[j + 3] = block[3];
        }

        // Only the first i characters are kept, so i must not exceed twice ai.length.
        return new String(ac1, 0, i);
    }
}
