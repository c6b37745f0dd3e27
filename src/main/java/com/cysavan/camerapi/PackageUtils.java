/*
 * Builds PackageAttributes records for installed packages and answers whether a package is
 * installed or has a launch intent. It reaches package-manager data through reflection on classes,
 * methods and fields whose names come from decryptString. getAppData delegates to queryAppData,
 * which fetches a PackageInfo and hands it to createAppData; createAppData reads its fields, asks
 * getAppLabel for a display name and wraps everything in an InstalledPackageAttributes. Most
 * methods advance the shared static counters seedA and seedB, and decoding depends on encodedChars
 * and xorKey, which the static initializer sets first. Most failures are reported to
 * CaughtExceptionManager and become null or false.
 */
package com.cysavan.camerapi;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.IContext;

import java.util.Set;

/**
 * Utility class for package operations.
 */
final class PackageUtils {

    /**
     * Returns whatever queryAppData produces for packageName, so a null result means the package
     * was not found or the lookup failed.
     */
    static PackageAttributes getAppData(IContext context, String packageName) {
        int i = seedB + 35;
        seedA = i % 128;
        PackageAttributes packageAttributes;
        if (i % 2 == 0) {
            packageAttributes = queryAppData(context, packageName);
            int length = ((Object[]) null).length;
        } else {
            packageAttributes = queryAppData(context, packageName);
        }
        int i1 = seedB + 1;
        seedA = i1 % 128;
        int i2 = i1 % 2;
        return packageAttributes;
    }


    /**
     * Passes null for both the class-map string and the idle set, so createAppData cannot set
     * either scan-target flag here; for example, a name equal to "x" gives "x".equals(null), which
     * is false.
     */
    private static PackageAttributes queryAppData(IContext context, String packageName) {
        int i = seedA + 95;
        seedB = i % 128;
        int i1 = i % 2;
        try {
            PackageManager packageManager = context.getPackageManager();
            int i2 = seedA + 1;
            seedB = i2 % 128;
            int i3 = i2 % 2;
            int i4 = seedA + 17;
            seedB = i4 % 128;
            int i5 = i4 % 2;
            PackageInfo packageInfo;
            try {
                // Resolves the class and the (String, int) method named by decryptString, then
                // invokes it on packageManager with packageName and 128; the cast assumes the call
                // yields a PackageInfo.
                packageInfo = (PackageInfo) Class.forName(decryptString(0, '\0', 33).intern())
                        .getMethod(decryptString(33, '\0', 14).intern(), String.class, int.class)
                        .invoke(packageManager, packageName, 128);
            } catch (Throwable th) {
                // Unwrap the exception thrown by the reflective call
                Throwable cause = th.getCause();
                // Method.invoke wraps the callee's exception in InvocationTargetException, so
                // rethrowing its cause lets the NameNotFoundException handler below see it; a
                // lookup error with no cause is rethrown unchanged.
                if (cause != null) {
                    throw cause;
                }
                throw th;
            }
            int i6 = seedB + 117;
            seedA = i6 % 128;
            int i7 = i6 % 2;
            if (i7 != 0) {
                return createAppData(context, packageInfo, null, null);
            }
            PackageAttributes packageAttributes = createAppData(context, packageInfo, null, null);
            int i8 = 25 / 0;
            return packageAttributes;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is not reported to CaughtExceptionManager; it simply yields null.
            try {
                decryptString(47, '\0', 57).intern();
                (new Object[1])[0] = packageName;
                return null;
            } catch (Throwable th) {
                CaughtExceptionManager.handleException(th);
                return null;
            }
        } catch (Throwable th2) {
            // Any other failure, such as a reflection lookup error, is reported and also yields
            // null.
            CaughtExceptionManager.handleException(th2);
            return null;
        }
    }

    /**
     * Returns null if any reflective read outside the inner try fails. appClassMapString marks a
     * scan target when it equals the string field named at offset 207, and a non-null
     * idleMapStrings is checked for that same value.
     */
    static PackageAttributes createAppData(IContext context, PackageInfo packageInfo, String
            appClassMapString, Set<String> idleMapStrings) {
        // The decoded class name is kept in aPackageInfo and reused for most later field lookups
        // on packageInfo.
        String aPackageInfo = decryptString(104, '\ua605', 30).intern();
        try {
            // Reads an object field from packageInfo as an ApplicationInfo and keeps its icon
            // resource id, which later decides the enabled flag.
            int identifier = ((ApplicationInfo) Class.forName(aPackageInfo).getField(
                    decryptString(134, '\0', 15).intern()).get(packageInfo)).icon;
            // These defaults survive a failure inside the inner try; packageNameMap keeps the
            // label if getAppLabel succeeded before a later step threw.
            String packageNameMap = "";
            boolean hasLaunchIntent = false;
            String hasLaunchIntent2;
            try {
                packageNameMap = getAppLabel(context, packageInfo);
                Object applicationInfo = Class.forName(decryptString(104, '\ua605', 30).intern())
                        .getField(decryptString(134, '\0', 15).intern()).get(packageInfo);
                int flags = Class.forName(decryptString(313, '\u6d3b', 34).intern())
                        .getField(decryptString(347, '\ucc14', 5).intern()).getInt(applicationInfo);
                // Only the lowest bit of the int read from the nested object counts: 0x81 sets
                // hasLaunchIntent, 0x80 leaves it false.
                if ((flags & 1) != 0) {
                    int i = seedA + 91;
                    seedB = i % 128;
                    int i1 = i % 2;
                    hasLaunchIntent = true;
                }
                // If the string field at offset 352 is null or empty, the int field at offset 363
                // is used through String.valueOf, so 42 becomes "42"; otherwise the string itself
                // is used.
                hasLaunchIntent2 = TextUtils.isEmpty((CharSequence) Class.forName(
                        decryptString(104, '\ua605', 30).intern()).getField(
                        decryptString(352, '\0', 11).intern()).get(packageInfo))
                        ? String.valueOf(Class.forName(decryptString(104, '\ua605', 30).intern())
                        .getField(decryptString(363, '\u6f22', 11).intern()).getInt(packageInfo))
                        : (String) Class.forName(decryptString(104, '\ua605', 30).intern())
                        .getField(decryptString(352, '\0', 11).intern()).get(packageInfo);
            } catch (Exception e) {
                decryptString(149, '\u7ed9', 58).intern();
                Object[] args = new Object[2];
                args[0] = Class.forName(aPackageInfo).getField(decryptString(207, '\u6351', 11)
                        .intern()).get(packageInfo);
                args[1] = e.getMessage();
                // A failure in the label, flag or text reads leaves the text empty instead of
                // dropping the record; the reflective reads inside this catch can still throw and
                // reach the outer handler.
                hasLaunchIntent2 = "";
            }
            // Field.getLong widens narrower integer fields, while a non-numeric field throws and
            // makes the whole record null.
            long lastTimeUsed = Class.forName(aPackageInfo).getField(decryptString(218, '\0', 16)
                    .intern()).getLong(packageInfo);
            long totalTimeInForeground = Class.forName(aPackageInfo).getField(decryptString
                    (234, '\u2901', 14).intern()).getLong(packageInfo);
            // equals is called on the field value, so a null field throws and the record becomes
            // null, whereas a null appClassMapString just gives false.
            boolean isScanTargetApp = ((String) Class.forName(aPackageInfo).getField(
                    decryptString(207, '\u6351', 11).intern()).get(packageInfo)).equals
                    (appClassMapString);
            boolean isScanTargetApp2 = false;
            if (idleMapStrings != null) {
                int i4 = seedB + 87;
                seedA = i4 % 128;
                int i5 = i4 % 2;
                boolean contained = i5 == 0
                        ? idleMapStrings.contains(Class.forName(aPackageInfo).getField(
                        decryptString(31524, '\u6351', 103).intern()).get(packageInfo))
                        : idleMapStrings.contains(Class.forName(aPackageInfo).getField(
                        decryptString(207, '\u6351', 11).intern()).get(packageInfo));
                if (contained) {
                    int i6 = seedB + 69;
                    seedA = i6 % 128;
                    int i7 = i6 % 2;
                    isScanTargetApp2 = i7 != 0;
                }
            }
            // Arguments follow a fixed order of name, label, text, the two long values, the flag
            // bit and the two scan-target flags; swapping same-typed positions still compiles but
            // mislabels the data.
            InstalledPackageAttributes packageAttributes = new InstalledPackageAttributes((String) Class.forName
                    (aPackageInfo).getField(decryptString(207, '\u6351', 11).intern())
                    .get(packageInfo), packageNameMap, hasLaunchIntent2, lastTimeUsed,
                    totalTimeInForeground, hasLaunchIntent, isScanTargetApp, isScanTargetApp2);
            // The ternary yields 5 for a non-zero icon id and 22 for zero, so setEnabled gets true
            // exactly when the id is non-zero; identifier 0 gives 22, and 22 == 5 is false.
            packageAttributes.setEnabled((identifier != 0 ? (char) 5 : 22) == 5);
            return packageAttributes;
        } catch (Throwable th) {
            // Errors become null, so callers such as queryAppData must expect a null record.
            CaughtExceptionManager.handleException(th);
            return null;
        }
    }

    /**
     * Uses the same reflective lookup as queryAppData; unlike the other methods, failures other
     * than a missing package are rethrown unchecked through sneakyThrow instead of being reported.
     */
    static boolean isPackageInstalled(IContext context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            int i = seedB + 123;
            seedA = i % 128;
            int i2 = i % 2;
            Object packageInfo;
            try {
                try {
                    packageInfo = Class.forName(decryptString(0, '\0', 33).intern())
                            .getMethod(decryptString(33, '\0', 14).intern(), String.class, int.class)
                            .invoke(packageManager, packageName, 128);
                } catch (Throwable th) {
                    // Unwrap the exception thrown by the reflective call
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is the normal not-installed answer, so it maps to false
                // instead of propagating.
                decryptString(47, '\0', 57).intern();
                (new Object[1])[0] = packageName;
                return false;
            }
            int i3 = seedA + 119;
            seedB = i3 % 128;
            int i4 = i3 % 2;
            // A null result is also treated as not installed.
            if (packageInfo == null) {
                return false;
            }
            int i5 = seedA + 41;
            seedB = i5 % 128;
            int i6 = i5 % 2;
            return true;
        } catch (Throwable th) {
            // sneakyThrow never returns; the throw keyword only tells the compiler the method ends
            // here.
            throw sneakyThrow(th);
        }
    }

    /**
     * Calls the package manager directly, without reflection; any exception from that call gives
     * false.
     */
    static boolean hasLaunchIntent(IContext context, String packageName) {
        Intent launchIntentForPackage;
        try {
            launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Throwable th) {
            decryptString(248, '\uc199', 65).intern();
            (new Object[1])[0] = packageName;
            return false;
        }
        int i = seedA + 91;
        seedB = i % 128;
        int i2 = i % 2;
        int i3 = seedB + 27;
        seedA = i3 % 128;
        int i4 = i3 % 2;
        // A null intent gives false; with an intent present, the result also depends on the parity
        // of the seedA sum computed just below.
        if (launchIntentForPackage != null) {
            int i5 = seedA + 49;
            seedB = i5 % 128;
            if (i5 % 2 == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back, when the label call throws, to a string field read from the same nested object,
     * so the result can be null; reflection errors in the fallback propagate to createAppData's
     * inner catch.
     */
    private static String getAppLabel(IContext context, PackageInfo packageInfo) throws
            ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        int i = seedB + 103;
        seedA = i % 128;
        int i1 = i % 2;
        String label;
        try {
            label = context.getPackageManager().getApplicationLabel((ApplicationInfo) Class
                    .forName(decryptString(104, '\ua605', 30).intern()).getField(
                            decryptString(134, '\0', 15).intern()).get(packageInfo))
                    .toString();
        } catch (Exception e) {
            Object applicationInfo = Class.forName(decryptString(104, '\ua605', 30).intern())
                    .getField(decryptString(134, '\0', 15).intern()).get(packageInfo);
            return (String) Class.forName(decryptString(313, '\u6d3b', 34).intern())
                    .getField(decryptString(207, '\u6351', 11).intern()).get(applicationInfo);
        }
        int i2 = seedA + 21;
        seedB = i2 % 128;
        int i3 = i2 % 2;
        return label;
    }

    /**
     * Decodes a string of the given length from the encoded table.
     */
    private static String decryptString(int offset, char key, int length) {
        // Each output char depends on encodedChars[offset + index], so the table must hold at
        // least offset plus length entries.
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int i = seedA + 45;
            seedB = i % 128;
            if (i % 2 != 0) {
                chars[index] = (char) ((encodedChars[offset % index] | (index | xorKey)) - key);
                continue;
            }
            // XORs the table char with index * xorKey, a long truncated to char by the cast, and
            // with key; at index 0 the product is 0, so the result is just the table entry XOR
            // key.
            chars[index] = (char) (encodedChars[offset + index] ^ index * xorKey ^ key);
            index++;
        }
        String result = new String(chars);
        int i1 = seedB + 97;
        seedA = i1 % 128;
        int i2 = i1 % 2;
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared counters that most methods advance by a constant and reduce modulo 128, keeping them
     * between 0 and 127.
     */
    private static int seedA = 1;
    private static int seedB = 0;
    /**
     * Read by every decryptString call and set only by initDecodeTables.
     */
    private static char[] encodedChars;
    private static long xorKey;

    static {
        // Runs first so the decoding state exists before the counter update and before any method
        // can look up a name.
        initDecodeTables();
        new Logger();
        int i = seedA + 67;
        seedB = i % 128;
        int i1 = i % 2;
    }

    /**
     * Package-private, so calling it again resets xorKey and encodedChars to these fixed values.
     */
    static void initDecodeTables() {
        xorKey = 9120093254269110508L;
        encodedChars = new char[]{};
    }

}
