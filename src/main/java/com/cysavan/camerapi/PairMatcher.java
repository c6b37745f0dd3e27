/*
 * Tests a pair of strings by applying one matcher to the first string and another to the second,
 * and accepts the pair only when both accept. test and matches give the same result, and both skip
 * the second matcher once the first rejects. toString joins the two matchers' text with two
 * separators that decodeChars builds at call time by shifting, rotating and optionally reversing
 * chars.
 */
package com.cysavan.camerapi;

import java.util.function.BiPredicate;

final class PairMatcher implements BiPredicate<String, String> {

    private StringMatcher<String> firstMatcher;
    private StringMatcher<String> secondMatcher;

    /**
     * Subtracted from every char in decodeChars, so with key_ 153 each char's net shift is 153 -
     * 59 = 94.
     */
    static private int key = 59;

    @Override public final boolean test(final String str1, final String str2) {
        if (firstMatcher.test(str1)) {
            boolean b = secondMatcher.test(str2);

            // The loop returns on its first pass, so it acts as an if: the result is true only
            // when both matchers accept.
            while(b) {
                return true;
            }
        }

        return false;
    }

    PairMatcher(final StringMatcher<String> first, final StringMatcher<String> second) {
        firstMatcher = first;
        secondMatcher = second;
    }

    /**
     * Gives the same result as test; the && means the second matcher is not consulted when the
     * first rejects.
     */
    public final boolean matches(final String one, final String two) {
        return firstMatcher.test(one) && secondMatcher.test(two);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder()
                .append(decodeChars(153, 12, 6, true, "").intern())
                .append(firstMatcher)
                .append(decodeChars(149, 19, 2, false, "").intern())
                .append(secondMatcher);
        return builder.toString();
    }

    // Shifts each char by key_ - key, rotates left by shiftKey and optionally reverses the result.
    private static String decodeChars(final int key_, final int length, final int shiftKey, final boolean reverse, final String str) {
        char[] data = (str != null) ? str.toCharArray() : (char[]) (Object) str;

        char[] inner = new char[length];
        for(int i = 0; i < length; i++) {
            inner[i] = (char)(data[i] + key_);
            inner[i] -= key;
        }
        // Rotates left by shiftKey: with length 5 and shiftKey 2, abcde becomes cdeab, because the
        // first two chars are copied to the end and the rest move to the front.
        if(shiftKey > 0) {
            char[] counter = new char[length];
            System.arraycopy(inner, 0, counter, 0, length);
            System.arraycopy(counter, 0, inner, length-shiftKey, shiftKey);
            System.arraycopy(counter, shiftKey, inner, 0, length - shiftKey);
        }
        if(reverse) {
            char[] reversed = new char[length];
            for(int i=0; i < length; i++)
                reversed[i] = inner[length - i - 1];
            return new String(reversed);
        }
        return new String(inner);
    }
}
