/*
 * Reads the app's manifest meta-data and records whether SDK setup passed its checks.
 * isPhoneIdentityInMetadata looks for a key with a given prefix whose int value equals the phone
 * identity, and getMetaChannel reads one value through readMetaDataValue and checks it against
 * valuePattern. recordInitialization logs the package name and versions, checks the app id, asks
 * PackageChecker, and stores the final flag in DeviceUtils settings. All text comes from
 * decodeString over a table loaded once in the static initializer, so that table must be loaded
 * before anything calls decodeString.
 */
package com.cysavan.camerapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.security.SecureUtility;
import com.cysavan.camerapi.core.util.Utility;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

final class AppMetaChecker {
    /**
     * Set once by initStringTable; decodeString multiplies it by each character position before
     * applying XOR.
     */
    private static long stringKey;

    /**
     * Holds 633 encoded chars; each decodeString call reads a slice of it starting at its index
     * argument.
     */
    private static char[] stringTable;

    private static final ILogger logger;
    // Pattern that valid meta-data values and app ids must match.
    private static Pattern valuePattern;
    static {
        // Order matters here because valuePattern, on the line below, is built from decodeString
        // and needs the table already filled.
        initStringTable();
        logger = new Logger();
        valuePattern = Pattern.compile(decodeString(625, '\0', 8).intern());
    }

    /**
     * Returns true only when some key with the decoded prefix holds an int equal to
     * Utility.getUniquePhoneIdentity(). A null bundle or key set gives false, and the first match
     * ends the loop.
     */
    static boolean isPhoneIdentityInMetadata(Context context) {
        Bundle applicationMetaData = Utility.getApplicationMetaData(context);
        if (applicationMetaData == null) {
            return false;
        }
        Set<String> keySet = applicationMetaData.keySet();
        if (keySet == null) {
            return false;
        }
        int uniquePhoneIdentity = Utility.getUniquePhoneIdentity();
        decodeString(0, '\uee9a', 39).intern();
        String.valueOf(uniquePhoneIdentity);
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String str = it.next();
            if (!str.startsWith(decodeString(39, '\0', 14).intern())) {
                continue;
            }
            // Bundle.getInt returns 0 for a non-int value, so such an entry matches only when the
            // identity is 0.
            if (applicationMetaData.getInt(str) == uniquePhoneIdentity) {
                decodeString(53, '\u2fac', 46).intern();
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up key str in this package's meta-data through reflected Context calls. It returns
     * str2 when the bundle is missing, the key is absent or any Exception occurs; other throwables
     * still propagate.
     */
    private static String readMetaDataValue(Context context, String str, String str2) {
        try {
            try {
                PackageManager manager;
                try {
                    manager = (PackageManager) Class.forName(decodeString(99, '\uc589', 23).intern())
                            .getMethod(decodeString(122, '\ubf05', 17).intern(), (Class<?>[]) null)
                            .invoke(context, (Object[]) null);
                } catch (Throwable th) {
                    // Reflection wraps errors from the target in InvocationTargetException, so
                    // rethrowing the cause exposes the original error to the outer catches.
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
                String packageName;
                try {
                    packageName = (String) Class.forName(decodeString(99, '\uc589', 23).intern())
                            .getMethod(decodeString(139, '\0', 14).intern(), (Class<?>[]) null)
                            .invoke(context, (Object[]) null);
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
                // The flag 128 is PackageManager.GET_META_DATA; without it metaData would be null.
                Bundle bundle = manager.getApplicationInfo(packageName, 128).metaData;
                if (bundle == null || !bundle.containsKey(str)) {
                    return str2;
                }
                // Values of any type are returned in their toString form; for example, an Integer
                // 5 comes back as "5".
                return bundle.get(str).toString();
            } catch (Exception e) {
                decodeString(153, '\u8ca8', 61).intern();
                return str2;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the channel value when it is non-null and fully matches valuePattern. Otherwise it
     * reports an UnknownError to CaughtExceptionManager and returns the same default that
     * readMetaDataValue uses as its fallback.
     */
    static String getMetaChannel(Context ctx) {
        String val = readMetaDataValue(ctx, decodeString(214, '\0', 7).intern(), decodeString(221, '\0', 2).intern());
        boolean validVal = val != null && valuePattern.matcher(val).matches();
        if (validVal) {
            return val;
        }
        CaughtExceptionManager.handleException(new UnknownError(decodeString(223, '\u8856', 13).intern()));
        return decodeString(221, '\0', 2).intern();
    }

    static void recordInitialization(Context context, String appId) {
        try {
            Context ctx = context.getApplicationContext();
            String packageName;
            try {
                packageName = (String) Class.forName(decodeString(99, '\uc589', 23).intern())
                        .getMethod(decodeString(139, '\0', 14).intern(), (Class<?>[]) null)
                        .invoke(ctx, (Object[]) null);
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw th;
            }
            String protocolVersion = GeneratedProtocolConstants.getProtocolVersion();
            String sdkVersion = GeneratedProtocolConstants.getSdkVersion();
            StringBuilder builder = new StringBuilder();
            logger.user(builder.append(packageName).append(decodeString(236, '\u92a4', 5).intern()).append(protocolVersion)
                    .append(decodeString(241, '\0', 5).intern()).append(sdkVersion).toString(), new Object[0]);
            if (isPhoneIdentityInMetadata(context)) {
                logger.user(decodeString(246, '\0', 35).intern(), new Object[0]);
            }
            boolean success;
            // success starts true only for a non-null appId that fully matches valuePattern.
            if (appId != null && valuePattern.matcher(appId).matches()) {
                success = true;
            } else {
                logger.user(decodeString(281, '\0', 45).intern(), new Object[0]);
                success = false;
            }
            // Of the three PackageChecker results, only isAllowed can clear success.
            if (!PackageChecker.isLegacyDevice(context)) {
                decodeString(326, '\0', 69).intern();
            }
            if (!PackageChecker.isPackageVerified(context)) {
                decodeString(395, '\ueb8c', 82).intern();
            }
            if (!PackageChecker.isAllowed(context)) {
                logger.user(decodeString(477, '\0', 68).intern(), new Object[0]);
                success = false;
            }
            if (!success) {
                logger.user(decodeString(545, '\0', 44).intern(), new Object[0]);
            } else {
                logger.user(decodeString(589, '\0', 9).intern(), new Object[0]);
            }
            new SecureUtility(decodeString(598, '\u6d26', 23).intern());
            // The final flag is written to DeviceUtils settings whether it is true or false.
            DeviceUtils.getSettings(context).putBoolean(decodeString(621, '\0', 4).intern(), success);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Output char i is stringTable[index + i] XOR (i * stringKey) XOR key, cut to 16 bits. For
     * example, with key '\0' and i = 0 the table char comes through unchanged, because i *
     * stringKey is 0.
     */
    private static String decodeString(int index, char key, int len) {
        char[] dest = new char[len];
        for (int i = 0; i < len; i++) {
            dest[i] = (char) (int) (stringTable[index + i] ^ i * stringKey ^ key);
        }
        return new String(dest);
    }

    /**
     * Sets stringKey and fills stringTable with 633 chars read as char pairs from an ISO-8859-1
     * byte buffer. Any failure is rethrown unwrapped through sneakyThrow.
     */
    static void initStringTable() {
        try {
            stringKey = -5424113397109013692L;
            char[] tempToken = new char[633];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(tempToken, 0, 633);
            stringTable = tempToken;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets callers write throw sneakyThrow(th), so the compiler sees a
        // throw while the original throwable propagates undeclared. The return value is never
        // produced.
        throw (T) thrown;
    }
}
