/*
 * Rebuilds text from a static character table and uses it to read a Base64-wrapped, encrypted JSON
 * configuration, adding the device's model and brand before converting it into a JobRequest2. The
 * static initializer fills the table once, and decodeString then reads slices of it by start
 * offset and length, each slice with its own char key. Device details come from one lazily fetched
 * DeviceInfo shared by loadSecureConfig, getDeviceKey and getCameraVariant. Whichever of these
 * runs first populates it. Two counters, nextState and lastState, are rewritten by most methods
 * and choose which formula decodeString applies.
 */
package com.cysavan.camerapi;

import android.content.Context;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.io.json.JsonObject;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.security.SecureUtility;
import com.cysavan.camerapi.core.util.Utility;

import java.nio.ByteBuffer;

final class StringDecoder {
    /**
     * Multiplied by each character's position during decoding; set in initStringTable.
     */
    private static long stringKey;
    /**
     * Source for all decoded text; a call reads entries start through start+length-1, so offsets
     * must stay within the 1468 entries.
     */
    private static char[] stringTable;
    /**
     * Cached after the first successful fetch so later calls reuse it instead of querying
     * DeviceUtils again.
     */
    private static DeviceInfo cameraInfo;
    private static int nextState = 1;
    private static int lastState;

    static {
        // Must run before any decodeString call, because those index into stringTable.
        initStringTable();
        new Logger();
        nextState = (lastState + 109) % 128;
        switch (nextState % 2) {
        case 0:
            break;
        }
    }

    /**
     * Fetches device info only when nothing is cached; a failed fetch is reported to
     * CaughtExceptionManager and leaves cameraInfo null.
     */
    private static void initCameraInfo(Context context) {
        nextState = (lastState + 45) % 128;
        if (cameraInfo != null) {
            lastState = (nextState + 87) % 128;
            if (lastState % 2 == 0) {
                return;
            }
            try {
                // always throws NullPointerException
                Object[] array = null;
                int length = array.length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
        try {
            cameraInfo = DeviceUtils.getDeviceInfo(context);
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            decodeString(0, '\u86e2', 30).intern();
        }
    }

    /**
     * Returns null after reporting the exception if any step fails, whether decoding, decryption,
     * JSON parsing or device lookup, so callers must handle null.
     */
    public static JobRequest2 loadSecureConfig(Context context) {
        JobRequest2 root;
        try {
            String encodedConfig = Utility
                    .unBase64(decodeString(30, '\u4d49', 1385).intern());
            String configJson = new SecureUtility(decodeString(1415, '\u5acf', 22).intern())
                    .decrypt(encodedConfig);
            JsonObject top = new JsonObject(configJson);
            // section belongs to top, so the put below changes top in place and convertRoot sees
            // the added entry.
            JsonObject section = top.getJsonObject(decodeString(1437, '\0', 4).intern());

            String model = decodeString(1441, '\u87b5', 3).intern();


            initCameraInfo(context);
            String model2 = cameraInfo.getModel();
            String brand = cameraInfo.getBrand();
            // Model and brand are joined with no separator, so model "X1" and brand "Acme" give
            // "X1Acme".
            String value = model2 + brand;
            decodeString(1456, '\ud460', 12).intern();
            section.put(model, value);
            root = JsonConverter.convertRoot(top);
            lastState = (nextState + 45) % 128;
            switch (lastState % 2) {
            case 0:
                break;
            }
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            
            return null;
        }
        return root;
    }

    /**
     * Returns the model followed by the OS version, so "X1" and "13" give "X113".
     */
    static String getDeviceKey(Context context) {
        if (cameraInfo == null) {
            nextState = (lastState + 91) % 128;
            try {
                cameraInfo = DeviceUtils.getDeviceInfo(context);
                if (nextState % 2 == 0) {
                    // always throws NullPointerException
                    Object[] array = null;
                    array.hashCode();
                }
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(0, '\u86e2', 30).intern();
            }
        }
        // If the fetch above failed, cameraInfo is still null here and this call throws
        // NullPointerException to the caller.
        String model = cameraInfo.getModel();
        String osVersion = cameraInfo.getOsVersion();
        String stringBuilder = model + osVersion;
        decodeString(1444, '\u0a4c', 12).intern();
        nextState = (lastState + 11) % 128;
        switch (nextState % 2) {
        case 0:
            break;
        }
        return stringBuilder;
    }

    static int getCameraVariant(Context context) {
        lastState = (nextState + 87) % 128;
        if (cameraInfo == null) {
            try {
                cameraInfo = DeviceUtils.getDeviceInfo(context);
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(0, '\u86e2', 30).intern();
            }
        }
        // As in getDeviceKey, a failed fetch leaves cameraInfo null, and this call then throws.
        int variant = cameraInfo.getVariant();
        lastState = (nextState + 21) % 128;
        return variant;
    }

    /**
     * Each output character combines the table entry at start+i with i times stringKey and with
     * key. When nextState is odd, the three are combined by XOR.
     */
    private static String decodeString(int start, char key, int length) {
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            nextState = (lastState + 87) % 128;
            if (nextState % 2 != 0) {
                // The cast keeps only the low 16 bits of the long result.
                chars[i] = (char) (int) (stringTable[start + i] ^ i * stringKey ^ key);
                i++;
                continue;
            }
            chars[i] = (char) (int) (stringTable[start + i] + i * stringKey & key);
            i += 27;
        }
        String s = new String(chars);
        lastState = (nextState + 99) % 128;
        switch (lastState % 2) {
        case 0:
            break;
        }
        return s;
    }

    static void initStringTable() {
        try {
            stringKey = -4409863292093531285L;
            char[] table = new char[1468];
            // ByteBuffer defaults to big-endian, so each char is built from two consecutive bytes,
            // high byte first.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 1468);
            stringTable = table;
            return;
        } catch (Throwable e) {
            // Lets checked exceptions, such as an unsupported charset, leave the static
            // initializer without being declared.
            throw rethrow(e);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as-is; the
        // RuntimeException return type exists only so callers can write throw rethrow(e).
        throw (T) thrown;
    }
}
