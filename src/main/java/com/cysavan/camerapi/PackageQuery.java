package com.cysavan.camerapi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.ShellUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class PackageQuery {

    private static long keyMask;
    private static char[] keyChars;

    private static int counterA = 1;
    private static int counterB = 0;

    static {
        initTables();
        new Logger();
        counterB = (counterA + 71) % 128;
    }

    @SuppressWarnings("unchecked")
    static List<PackageInfo> queryInstalledPackages(PackageManager pm, int flags) {
        List<PackageInfo> packages;
        try {
            Object[] args = new Object[]{flags};
            Class<?> pmClass = Class.forName(decodeString(0, '\uDAF0', 33).intern());
            Method getInstalledPackagesMethod = pmClass.getMethod(decodeString(33, '\u0000', 20).intern(), int.class);
            packages = (List<PackageInfo>) getInstalledPackagesMethod.invoke(pm, args);
        } catch (Throwable e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            decodeString(53, '\u0000', 53).intern();
            Object[] logArgs = new Object[1];
            logArgs[0] = cause.getMessage();
            return listPackagesViaShell(pm, flags);
        }
        if (packages == null) {
            decodeString(53, '\u0000', 53).intern();
            return listPackagesViaShell(pm, flags);
        }
        counterB = (counterA + 89) % 128;
        if (packages.size() > 0) {
            counterA = (counterB + 25) % 128;
            return packages;
        }
        // Empty result: fall back to listing packages through the shell
        return listPackagesViaShell(pm, flags);
    }

    private static List<PackageInfo> listPackagesViaShell(PackageManager pm, int flags) {
        try {
            ShellUtility shell = new ShellUtility();
            List<String> shellOutput = null;
            try {
                shell.start();
            } catch (Throwable e) {
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
                decodeString(106, '\u0000', 44).intern();
                return new ArrayList<>();
            }
            int step = counterB + 53;
            counterA = step % 128;

            try {
                String fetchAll;
                if (step % 2 == 0) {
                    fetchAll = decodeString(1688, '\u0000', 76).intern();
                } else {
                    fetchAll = decodeString(150, '\u0000', 16).intern();
                }
                shellOutput = shell.run(fetchAll);
            } catch (Exception e) {
                decodeString(166, '\uE6D6', 57).intern();
                Object[] logArgs = new Object[1];
                logArgs[0] = e.getMessage();
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            }

            shell.stop();
            List packages = new ArrayList();
            if (shellOutput != null) {
                counterB = (counterA + 79) % 128;
                for (String line : shellOutput) {
                    // Each line has the form "prefix:packageName"
                    String pkgName = line.substring(line.indexOf(':') + 1);
                    Object pkgInfo;
                    try {
                        Class<?> pmClass = Class.forName(decodeString(0, '\uDAF0', 33).intern());
                        Method getPackageInfoMethod = pmClass.getMethod(decodeString(223, '\u0000', 14).intern(), String.class, int.class);
                        Object[] args = new Object[]{pkgName, flags};
                        pkgInfo = getPackageInfoMethod.invoke(pm, args);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        if (!(cause instanceof PackageManager.NameNotFoundException)) {
                            throw cause;
                        }
                        decodeString(237, '\u0000', 80).intern();
                        Object[] logArgs = new Object[]{line};
                        continue;
                    }
                    packages.add(pkgInfo);
                }
            }

            return packages;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    static List<PackageInfo> filterPackages(PackageManager pm, Set<String> packageNames) {
        try {
            List<PackageInfo> packages = queryInstalledPackages(pm, 8);
            Iterator<PackageInfo> iterator = packages.iterator();

            while (iterator.hasNext()) {
                counterA = (counterB + 3) % 128;

                PackageInfo pkg = iterator.next();

                Field pkgNameField = Class.forName(decodeString(317, '\u7511', 30).intern()).getField(decodeString(347, '\uE7B9', 11).intern());
                Object pkgName = pkgNameField.get(pkg);
                if (!packageNames.contains(pkgName)) {
                    iterator.remove();
                    counterB = (counterA + 119) % 128;
                }

                counterA = (counterB + 87) % 128;
            }

            int step = counterA + 19;
            counterB = step % 128;
            if (step % 2 != 0) {
                // Deliberately throws ArithmeticException on odd counter values
                int fault = 14 / 0;
            }

            return packages;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Decodes a string from the key table
    private static String decodeString(int start, char keyOffset, int length) {
        char[] result = new char[length];
        counterB = (counterA + 33) % 128;

        for (int i = 0; i < length; i++) {
            counterA = (counterB + 71) % 128;
            result[i] = (char) (int) (keyChars[start + i] ^ i * keyMask ^ keyOffset);
        }

        String resultStr = new String(result);
        int step = counterA + 73;
        counterB = step % 128;
        if (step % 2 == 0) {
            return resultStr;
        }

        // Deliberately throws ArithmeticException on odd counter values
        int fault = 26 / 0;
        return resultStr;
    }


    static void initTables() {
        keyMask = -8142170170959095181L;
        keyChars = new char[]{};
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
