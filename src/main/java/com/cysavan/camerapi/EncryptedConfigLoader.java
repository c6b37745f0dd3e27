/*
 * Builds a PiiConfig from text embedded in the class. A decoded constant is Base64-decoded, then
 * decrypted with a second decoded constant as the key, then parsed. The static initializer fills
 * the key table before any decoding can run. All methods share two static counters; each call
 * advances them modulo 128, and their parity picks between branches.
 */
package com.cysavan.camerapi;

final class EncryptedConfigLoader {
    private static char[] keyChars;
    private static long keySeed;
    private static int stepCounter = 1;
    private static int cursor;

    static {
        // Must run before any decodeString call, because decoding reads keyChars and keySeed.
        initKeys();
        new com.cysavan.camerapi.core.log.Logger();
        // With stepCounter at 1, step is 82, so cursor becomes 82 and the even parity skips the
        // branch below.
        int step = stepCounter + 81;
        cursor = step % 128;
        if (step % 2 != 0) {
            ((EncryptedConfigLoader) null).baseHashCode();
        }
    }

    static com.cysavan.camerapi.PiiConfig loadConfig() {
        com.cysavan.camerapi.PiiConfig config;
        try {
            // Base64 decoding comes first, turning the stored text into the ciphertext that
            // SecureUtility decrypts next.
            String configEncrypted = com.cysavan.camerapi.core.util.Utility
                    .unBase64(decodeString(0, '\u5028', 89).intern());
            String configstr =
                    new com.cysavan.camerapi.core.security.SecureUtility(decodeString(89, '\0', 26).intern())
                            .decrypt(configEncrypted);
            // Parses the decrypted text's bytes in the platform default charset.
            config = com.cysavan.camerapi.PiiConfig.parse(configstr.getBytes());
        } catch (java.io.UnsupportedEncodingException ex) {
            // Either failure is reported and null is returned, so callers must be ready for a null
            // config.
            com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager.handleException(ex);
            decodeString(115, '\0', 18).intern();
            return null;
        } catch (com.cysavan.camerapi.core.io.fuj.FujException ex) {
            com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager.handleException(ex);
            decodeString(115, '\0', 18).intern();
            return null;
        }
        int step = stepCounter + 123;
        cursor = step % 128;
        int parity = step % 2;
        return config;
    }

    // Decodes an obfuscated string constant from the key table.
    private static String decodeString(int startIndex, char mask, int length) {
        int stringSize = length;
        char[] chars;
        int step = cursor + 55;
        stepCounter = step % 128;
        int i;
        // On even parity the loop starts at index 1, so chars[0] stays the null character.
        if (step % 2 != 0) {
            chars = new char[stringSize];
            i = 0;
        } else {
            chars = new char[stringSize];
            i = 1;
        }

        for (; i < stringSize; i++) {
            int num = i + startIndex;
            // Each output char is the table char at startIndex + i, XORed with i times keySeed and
            // with the mask, then cut to 16 bits; startIndex and length pick a slice of the shared
            // table.
            chars[i] = (char) (keyChars[num] ^ i * keySeed ^ mask);
            int loopStep = stepCounter + 13;
            cursor = loopStep % 128;
            int loopParity = loopStep % 2;
        }
        return new String(chars);
    }

    /**
     * Inits the keys.
     */
    static void initKeys() {
        keySeed = -4666658129961110883l;
        keyChars = "".toCharArray();
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
