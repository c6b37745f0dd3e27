package com.cysavan.camerapi;

import android.content.Context;
import android.os.Build;

import com.cipher.support.PlayfairGrid;
import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.Exceptions.SelectiveExceptionHandler;
import com.cysavan.camerapi.core.io.report.ReportData;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.storage.ISharedPreferences;
import com.cysavan.camerapi.core.util.ReportHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Captures uncaught exceptions, turns them into crash reports and stores them.
 */
final class CrashReporter {

    private static char[] stringTable;
    private static RequestRestrictor reportStore;
    private static long decryptKey;
    private static int opCounter = 1;
    private static final ILogger logger;
    private static String versionCode;
    private static String channel;
    private static String appKey;
    private static String osVersion;
    private static String deviceModel;
    private static String manufacturer;
    private static CrashReporter instance;
    private static int opState;
    private ISharedPreferences preferences;
    private SelectiveExceptionHandler exceptionHandler;
    private String reportKey;
    private boolean sendEnabled = false;
    private boolean started = false;
    private SelectiveExceptionHandler.Listener uncaughtListener;
    private Set<String> ignoredPackages;
    private WeakReference<Context> appContext;

    static {
        initTables();
        logger = new Logger();
        versionCode = null;
        channel = null;
        appKey = null;
        osVersion = null;
        deviceModel = null;
        manufacturer = null;
        instance = null;
        int counter = opCounter + 27;
        opState = counter % 128;
        if (counter % 2 != 0) {
            int unused = 15 / 0;
        }
    }

    static ILogger getLogger() {
        opCounter = (opState + 67) % 128;
        ILogger result = logger;
        opCounter = (opState + 7) % 128;
        return result;
    }

    static String getReportKey(CrashReporter reporter) {
        int counter = opState + 113;
        opCounter = counter % 128;
        String reportKey = reporter.reportKey;
        if (counter % 2 == 0) {
            int unused = ((Object[]) null).length;
        }
        return reportKey;
    }

    static boolean isSendEnabled(CrashReporter reporter) {
        opCounter = (opState + 7) % 128;
        boolean sendEnabled = reporter.sendEnabled;
        int counter = opCounter + 31;
        opState = counter % 128;
        if (counter % 2 != 0) {
            ((CrashReporter) null).superHashCode();
        }
        return sendEnabled;
    }

    static Map<String, Object> createReport(Throwable throwable) {
        opCounter = (opState + 111) % 128;
        Map<String, Object> report = buildReport(throwable);
        opState = (opCounter + 65) % 128;
        return report;
    }

    static WeakReference<Context> getAppContext(CrashReporter reporter) {
        opState = (opCounter + 97) % 128;
        WeakReference<Context> appContext = reporter.appContext;
        opCounter = (opState + 85) % 128;
        return appContext;
    }

    static RequestRestrictor getReportStore() {
        int counter = opCounter + 123;
        opState = counter % 128;
        RequestRestrictor store = reportStore;
        if (counter % 2 != 0) {
            int unused = 8 / 0;
        }
        return store;
    }

    private CrashReporter(Context context) {
        final CrashReporter reporter = this;
        uncaughtListener = new SelectiveExceptionHandler.Listener() {
            private static int opCounter = 1;
            private static int opState;
            private static char[] tableChars = {};
            private static char xorKey = '\u0006';

            @Override
            public final void traceUncaughtException(Thread thread, Throwable throwable) {
                try {
                    Map<String, Object> report = CrashReporter.createReport(throwable);
                    boolean handled = false;
                    try {
                        try {
                            ReportData reportData = ReportHelper.to(report);
                            CrashReporter.getLogger();
                            decodeChars("", 36, (byte) 38).intern();
                            (new Object[1])[0] = reportData.toString();
                            if (CrashReporter.isSendEnabled(reporter) && CrashReporter.getReportStore() != null) {
                                int counter = opCounter + 99;
                                opState = counter % 128;
                                CrashReporter.getReportStore().storeRequest(reportData.toString(),
                                        CrashReporter.getReportKey(reporter));
                                if (counter % 2 != 0) {
                                    int unused = 85 / 0;
                                }
                                opState = (opCounter + 109) % 128;
                            } else {
                                CrashReporter.getLogger();
                                decodeChars("", 45, (byte) 121).intern();
                                String message = decodeChars("", 34, (byte) 56).intern();
                                opState = (opCounter + 49) % 128;
                                opState = (opCounter + 45) % 128;
                                Throwable wrapped;
                                try {
                                    wrapped = (Throwable) Exception.class
                                            .getDeclaredConstructor(String.class, Throwable.class)
                                            .newInstance(message, throwable);
                                } catch (Throwable reflectionError) {
                                    Throwable cause = reflectionError.getCause();
                                    if (cause != null) {
                                        throw cause;
                                    }
                                    throw reflectionError;
                                }
                                CaughtExceptionManager.handleException(wrapped);
                            }
                            if (CrashReporter.getAppContext(reporter) != null
                                    && CrashReporter.getAppContext(reporter).get() != null) {
                                opState = (opCounter + 25) % 128;
                                CrashReporter.getLogger();
                                decodeChars("", 61, (byte) 12).intern();
                                (new Object[1])[0] = "";
                            }
                            Thread.sleep(1500L);
                        } catch (ReportException reportException) {
                            CaughtExceptionManager.handleException(reportException);
                            CrashReporter.getLogger();
                            decodeChars("", 33, (byte) 56).intern();
                            handled = true;
                        } catch (OutOfMemoryError outOfMemoryError) {
                            CaughtExceptionManager.handleException(outOfMemoryError);
                            CrashReporter.getLogger();
                            decodeChars("", 33, (byte) 56).intern();
                            handled = true;
                        }
                    } catch (Throwable error) {
                        CrashReporter.recordCrash(reporter);
                        throw error;
                    }
                    CrashReporter.recordCrash(reporter);
                    // a handled reporting failure leaves the process running
                    if (handled) {
                        return;
                    }
                } catch (Throwable error) {
                    CrashReporter.getLogger();
                    decodeChars("", 33, (byte) 56).intern();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }

            // decodes the text pairwise through a character grid
            private static String decodeChars(String s, int length, byte shift) {
                opState = (opCounter + 95) % 128;
                char[] source = s != null ? s.toCharArray() : null;
                char[] table = tableChars;
                char key = xorKey;
                char[] result = new char[length];
                if (length % 2 != 0) {
                    int counter = opState + 85;
                    opCounter = counter % 128;
                    if (counter % 2 != 0) {
                        length--;
                        result[length] = (char) (source[length] - shift);
                    } else {
                        length += 73;
                        result[length] = (char) (source[length] >>> shift);
                    }
                }
                if (length > 1) {
                    opCounter = (opState + 83) % 128;
                    for (int index = 0; index < length; index += 2) {
                        int counter = opState + 111;
                        opCounter = counter % 128;
                        char first;
                        char second;
                        if (counter % 2 == 0) {
                            first = source[index];
                            second = source[index << 0];
                        } else {
                            first = source[index];
                            second = source[index + 1];
                        }
                        if (first == second) {
                            result[index] = (char) (first - shift);
                            result[index + 1] = (char) (second - shift);
                            continue;
                        }
                        int firstRow = PlayfairGrid.row(first, key);
                        int firstColumn = PlayfairGrid.column(first, key);
                        int secondRow = PlayfairGrid.row(second, key);
                        int secondColumn = PlayfairGrid.column(second, key);
                        if (firstColumn != secondColumn) {
                            if (firstRow == secondRow) {
                                opCounter = (opState + 55) % 128;
                                int nextFirstColumn = PlayfairGrid.next(firstColumn, key);
                                int nextSecondColumn = PlayfairGrid.next(secondColumn, key);
                                int firstIndex = PlayfairGrid.index(firstRow, nextFirstColumn, key);
                                int secondIndex = PlayfairGrid.index(secondRow, nextSecondColumn, key);
                                result[index] = table[firstIndex];
                                result[index + 1] = table[secondIndex];
                            } else {
                                int firstIndex = PlayfairGrid.index(firstRow, secondColumn, key);
                                int secondIndex = PlayfairGrid.index(secondRow, firstColumn, key);
                                result[index] = table[firstIndex];
                                result[index + 1] = table[secondIndex];
                            }
                        } else {
                            opState = (opCounter + 95) % 128;
                            int nextFirstRow = PlayfairGrid.next(firstRow, key);
                            int nextSecondRow = PlayfairGrid.next(secondRow, key);
                            int firstIndex = PlayfairGrid.index(nextFirstRow, firstColumn, key);
                            int secondIndex = PlayfairGrid.index(nextSecondRow, secondColumn, key);
                            result[index] = table[firstIndex];
                            result[index + 1] = table[secondIndex];
                        }
                    }
                }
                return new String(result);
            }
        };
        if (reportStore == null) {
            try {
                reportStore = new RequestRestrictor(context, decodeString(0, '\u72c4', 3).intern());
            } catch (IOException e) {
                decodeString(3, '\0', 10).intern();
            }
        }
        ignoredPackages = new HashSet<>();
        ignoredPackages.add(getClass().getPackage().getName());
        ignoredPackages.add(decodeString(13, '\u5ff7', 23).intern());
        appContext = new WeakReference<>(context.getApplicationContext());
        Object helper;
        try {
            helper = Class.forName(decodeString(91, '\u2c41', 23).intern())
                    .getMethod(decodeString(114, '\u7b50', 17).intern(), (Class<?>[]) null)
                    .invoke(context, (Object[]) null);
        } catch (Throwable e) {
            try {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            } catch (Throwable unwrapped) {
                decodeString(36, '\0', 29).intern();
                return;
            }
        }
        Object identifier;
        try {
            identifier = Class.forName(decodeString(91, '\u2c41', 23).intern())
                    .getMethod(decodeString(131, '\0', 14).intern(), (Class<?>[]) null)
                    .invoke(context, (Object[]) null);
        } catch (Throwable e) {
            try {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            } catch (Throwable unwrapped) {
                decodeString(36, '\0', 29).intern();
                return;
            }
        }
        Object details;
        try {
            details = Class.forName(decodeString(145, '\0', 33).intern())
                    .getMethod(decodeString(178, '\0', 14).intern(), String.class, int.class)
                    .invoke(helper, identifier, 0);
        } catch (Throwable e) {
            try {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            } catch (Throwable unwrapped) {
                decodeString(36, '\0', 29).intern();
                return;
            }
        }
        try {
            appKey = (String) Class.forName(decodeString(192, '\0', 30).intern())
                    .getField(decodeString(222, '\0', 11).intern()).get(details);
            versionCode = new StringBuilder()
                    .append(Class.forName(decodeString(192, '\0', 30).intern())
                            .getField(decodeString(233, '\0', 11).intern()).getInt(details))
                    .toString();
            channel = (String) Class.forName(decodeString(192, '\0', 30).intern())
                    .getField(decodeString(244, '\u08a7', 11).intern()).get(details);
            osVersion = Build.VERSION.RELEASE;
            deviceModel = Build.MODEL;
            manufacturer = Build.MANUFACTURER;
            return;
        } catch (Throwable e) {
            decodeString(36, '\0', 29).intern();
        }
    }

    final boolean isStarted() {
        opCounter = (opState + 119) % 128;
        boolean started = this.started;
        opState = (opCounter + 95) % 128;
        return started;
    }

    static CrashReporter getInstance(Context context) {
        int counter = opCounter + 67;
        opState = counter % 128;
        if (counter % 2 != 0) {
            CrashReporter current = instance;
            int unused = ((Object[]) null).length;
            if (current != null) {
                return instance;
            }
        } else if (instance != null) {
            return instance;
        }
        instance = new CrashReporter(context);
        opCounter = (opState + 85) % 128;
        return instance;
    }

    final void applyConfig(JobRequest2 config) {
        boolean enabled;
        try {
            if (!config.containsKey(decodeString(65, '\0', 3).intern())) {
                return;
            }
            int value = config.getInteger(decodeString(65, '\0', 3).intern()).intValue();
            enabled = value == 1;
            if (enabled) {
                opState = (opCounter + 97) % 128;
                opCounter = (opState + 35) % 128;
            }
        } catch (Throwable e) {
            decodeString(68, '\0', 16).intern();
            CaughtExceptionManager.handleException(e);
            return;
        }
        sendEnabled = enabled;
        opCounter = (opState + 113) % 128;
    }

    final void setPreferences(ISharedPreferences preferences) {
        opState = (opCounter + 3) % 128;
        this.preferences = preferences;
        int counter = opCounter + 27;
        opState = counter % 128;
        if (counter % 2 != 0) {
            int unused = 79 / 0;
        }
    }

    final void start(DeviceInfo deviceInfo) {
        int counter = opCounter + 5;
        opState = counter % 128;
        boolean alreadyStarted = this.started;
        if (counter % 2 != 0) {
            int unused = 14 / 0;
        }
        if (!alreadyStarted) {
            try {
                reportKey = new StringBuilder().append(deviceInfo.getModel()).append(deviceInfo.getSerial()).toString();
                exceptionHandler = new SelectiveExceptionHandler(uncaughtListener, ignoredPackages);
                this.started = true;
                return;
            } catch (Throwable e) {
                decodeString(84, '\uf0d6', 7).intern();
            }
        }
        int next = opState + 59;
        opCounter = next % 128;
        if (next % 2 == 0) {
            int unused = ((Object[]) null).length;
        }
    }

    private static Map<String, Object> buildReport(Throwable throwable) {
        Map<String, Object> report = new HashMap<>();
        try {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            report.put(decodeString(323, '\0', 4).intern(), new Date());
            report.put(decodeString(327, '\ubc40', 7).intern(), appKey);
            report.put(decodeString(334, '\0', 10).intern(), writer.toString());
            report.put(decodeString(344, '\ufffd', 12).intern(), versionCode);
            report.put(decodeString(356, '\0', 8).intern(), channel);
            report.put(decodeString(364, '\0', 2).intern(), osVersion);
            report.put(decodeString(366, '\u3742', 4).intern(), manufacturer);
            report.put(decodeString(370, '\u23b3', 5).intern(), deviceModel);
            report.put(decodeString(375, '\0', 4).intern(), UUID.randomUUID().toString());
            report.put(decodeString(379, '\u9021', 3).intern(), DeviceInfoCollector.getInstance().getAndroidId());
            String protocolKey = decodeString(382, '\ue757', 11).intern();
            DeviceInfoCollector.getInstance();
            report.put(protocolKey, DeviceInfoCollector.getProtocolVersion());
        } catch (Exception e) {
            decodeString(393, '\u705b', 18).intern();
            return report;
        }
        opState = (opCounter + 37) % 128;
        return report;
    }

    // stores the crash time and increments the stored crash count
    static void recordCrash(CrashReporter reporter) {
        opState = (opCounter + 115) % 128;
        if (reporter.preferences != null) {
            opState = (opCounter + 55) % 128;
            reporter.preferences.putLong(decodeString(255, '\u7f3c', 7).intern(), System.currentTimeMillis());
            int crashCount = reporter.preferences.getInt(decodeString(262, '\0', 8).intern(), 0).intValue();
            decodeString(270, '\0', 53).intern();
            (new Object[1])[0] = String.valueOf(crashCount);
            reporter.preferences.putInt(decodeString(262, '\0', 8).intern(), crashCount + 1);
        }
    }

    // XOR-decodes a slice of the string table
    private static String decodeString(int offset, char key, int length) {
        opState = (opCounter + 5) % 128;
        char[] chars = new char[length];
        opCounter = (opState + 25) % 128;
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (stringTable[offset + index] ^ index * decryptKey ^ key);
        }
        return new String(chars);
    }

    static void initTables() {
        decryptKey = -3573071739938270533L;
        stringTable = new char[]{};
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
