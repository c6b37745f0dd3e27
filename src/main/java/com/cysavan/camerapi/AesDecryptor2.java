package com.cysavan.camerapi;

import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.security.SecureUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class AesDecryptor2 {

	private static int decodeShift;
	private static int decodeBase;
	private static short[] shortTable;
	private static int decodeOffset;
	private static byte[] byteTable;
	// Control-flow counters; flowState stays odd and flowCounter stays even.
	private static int flowCounter;
	private static int flowState;

    static {

        flowState = 1;
        initConstants();
        new Logger();
        flowState = ((flowCounter + 19) % 128);

    }

    /**
     * Creates a new {@link TimedPayload} and stores in its {@link TimedPayload#data} field
     * the given bytes run through the cipher keyed for that payload.
     * 
     * @param encryptedPayload
     *            - the bytes to run through the cipher
     * @return the new {@link TimedPayload} instance
     * @throws BadPaddingException
     *             - thrown when padding fails
     * @throws IllegalBlockSizeException
     *             - thrown when the block size is not big enough
     * @throws ShortBufferException
     *             - thrown when the buffers are not big enough
     */
    static TimedPayload decryptPayload(byte[] encryptedPayload) throws BadPaddingException, IllegalBlockSizeException,
            ShortBufferException {
        TimedPayload decryptedPayload = new TimedPayload();

        decryptedPayload.data = decryptData(encryptedPayload, decryptedPayload);

        flowCounter = (flowState + 93) % 128;
        return decryptedPayload;
    }

    /**
     * Derives the key from the payload and the IV from the MD5 hex of its timestamp,
     * then runs the data through the cipher.
     * 
     * @param encryptedData
     *            - the bytes to run through the cipher
     * @param payload
     *            - the {@link TimedPayload} the key and IV are derived from
     * @return the cipher output, or null if the cipher could not be set up
     * @throws BadPaddingException
     *             - thrown when padding fails
     * @throws IllegalBlockSizeException
     *             - thrown when the block size is not big enough
     * @throws ShortBufferException
     *             - thrown when the buffers are not big enough
     */
    private static byte[] decryptData(byte[] encryptedData, TimedPayload payload) throws BadPaddingException, IllegalBlockSizeException,
            ShortBufferException {
        SecretKey secretKey = null;

        new PbeKeyDeriver();
        secretKey = PbeKeyDeriver.deriveKey(payload);

        String ivAsString = SecureUtility.md5(String.valueOf(payload.timestamp));
        decodeText(1616162739, (short)74,-82, (byte)0, 411196439).intern();

        try {

            int len = ivAsString.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                flowState = (flowCounter + 19) % 128;

                data[i / 2] = (byte) ((Character.digit(ivAsString.charAt(i), 16) << 4) + Character.digit(ivAsString
                        .charAt(i + 1), 16));
                flowState = (flowCounter + 17) % 128;
            }

            return cipherTransform(data, secretKey, encryptedData);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {

        }

        return null;
    }

    /**
     * Runs the data through a {@link Cipher} in encrypt mode with the given key and
     * initialization vector (iv). The parameter spec and the cipher are created by reflection.
     * 
     * @param ivData
     *            - a byte array that contains the IV value
     * @param secretKey
     *            - the key for the cipher
     * @param data
     *            - the bytes to run through the cipher
     * @return A byte array of the cipher output
     * @throws NoSuchPaddingException
     *             - thrown when padding fails
     * @throws NoSuchAlgorithmException
     *             - thrown when the specified algorithm is not supported on this platform
     * @throws InvalidKeyException
     *             - thrown if a key is invalid
     * @throws InvalidAlgorithmParameterException
     *             - thrown if the IV is not accepted
     * @throws BadPaddingException
     *             - thrown if a padding fails
     * @throws IllegalBlockSizeException
     *             - thrown if the block size is not big enough
     * @throws ShortBufferException
     *             - thrown if buffers are not big enough
     */
    private static byte[] cipherTransform(byte[] ivData, SecretKey secretKey, byte[] data) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, ShortBufferException {
        try {
            byte[] decryptedData = null;

            AlgorithmParameterSpec aps = null;
            try {
                aps = (AlgorithmParameterSpec) Class
                        .forName(decodeText(1616162777, (short)34,-82, (byte)0, 411196478).intern()).getDeclaredConstructor(byte[].class).newInstance(new Object[]{ivData});
            } catch ( Throwable cause ) {
                Throwable t;
                if ( ( t = cause.getCause() ) != null )
                    throw t;
                throw cause;
            }
            String algorithm = decodeText(1616162736, (short)125,-82, (byte)0, 411196511).intern();

            Cipher cipher = null;

            flowCounter = (flowState + 9) % 128;
            flowState = (flowCounter + 27) % 128;

            try {
                cipher = (Cipher) Class.forName(decodeText(1616162777, (short)-41,-82, (byte)0, 411196531).intern()).getMethod(decodeText(1616162774, (short)-38,-82, (byte)0, 411196550).intern(), new Class[]{String.class}).invoke(null, new Object[]{algorithm});
            } catch ( Throwable cause ) {
                Throwable t;
                if ( ( t = cause.getCause() ) != null )
                    throw t;
                throw cause;
            }

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, aps);
            decryptedData = new byte[cipher.getOutputSize(0 + data.length)];

            int ctLength = 0;

            ctLength += cipher.update(data, 0, data.length, decryptedData, 0);

            ctLength += cipher.doFinal(decryptedData, ctLength);

            return decryptedData;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decodes an obfuscated string from the key, the byte or short table and the running char.
    private static String decodeText(int key, short offset, int shift, byte mask, int position) {
        StringBuilder result = new StringBuilder();
        boolean isValid = false;
        int index = shift + decodeShift;
        int base = 0;

        byte code = 1;
        if(index == -1) {
            isValid = true;
        }

        if(isValid) {
            if(byteTable == null) {
                index = (short)(shortTable[position + decodeBase] + decodeShift);
            } else {
                index = (byte)(byteTable[position + decodeBase] + decodeShift);
            }
        }

        if (index > 0) {
            flowState = (flowCounter + 121) % 128;

            if(flowState % 2 == 0) {
                base = ((position * index) % 4) << decodeBase;
                if(isValid) {
                    base += code;
                }
            } else {
                base = position + index - 2 + decodeBase;
                if(isValid) {
                    base += code;
                }
            }

            char codePoint = (char)(key + decodeOffset);

            result.append(codePoint);
            flowState = (flowCounter + 71) % 128;
            for (int grandCount = 1; (grandCount < index ? 37 : 70) == 37; grandCount++) {

                flowCounter = (flowState + 25) % 128;
                if(byteTable == null) {
                    codePoint += (short)(shortTable[base] + offset) ^ mask;
                } else {
                    flowCounter = (flowState + 57) % 128;

                    codePoint += (byte)(byteTable[base] + offset) ^ mask;
                    flowCounter = (flowState + 101) % 128;
                }
                base--;

                result.append(codePoint);
            }
        }
        return result.toString();
    }

    static void initConstants() {
        decodeBase = -411196439;
        decodeShift = 81;
        decodeOffset = -1616162671;

        byteTable = new byte[] {};
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
