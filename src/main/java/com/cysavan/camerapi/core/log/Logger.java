/*
 * Implements ILogger with a process-wide level and enable switch in static fields, plus an
 * optional per-instance tag that falls back to a shared default tag. Each output method first
 * checks the enable flag and compares the shared level with its own threshold, then builds a
 * prefix from callerTag, which reads the current thread's stack. Literal text comes from
 * decodeString, which XORs entries of a static char table with a key and a mask. The error and
 * user methods format the message and pass it by reflection to two static methods found once in
 * the static initializer.
 */
package com.cysavan.camerapi.core.log;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.util.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * <pre>
 * 설정 및 사용을 간편화한 Logger.
 *
 * 설정 :
 *      Logger.setGlobalDefaultTag(tag);
 *      Logger.setLevel(Logger.VERBOSE);
 * 사용 :
 *       LOGGER.v(msg);
 *       LOGGER.d(msg);
 *       LOGGER.i(msg);
 *       LOGGER.w(msg);
 *       LOGGER.e(msg);
 *       LOGGER.s(msg);
 *       LOGGER.x(msg);
 * </pre>
 */
public class Logger implements ILogger {

    // current log level
    protected static int mCurrentLevel;
    /**
     * Larger numbers mean higher severity; a method prints when mCurrentLevel is at or below its
     * own threshold.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    private static String defaultTag;
    protected static boolean mIsEnabled;
    private static char[] decodeTable;
    private static long decodeKey;
    /**
     * Resolved once by reflection in the static initializer; each stays null when the lookup fails
     * or finds no method with the wanted name.
     */
    private static final Method errorSink;
    private static final Method userSink;
    private String mTag;
    static {
        // This must run before the first decodeString call, since decodeString reads decodeTable
        // and decodeKey.
        initDecodeTables();
        defaultTag = decodeString(92, '\u44f6', 10).intern();
        mCurrentLevel = VERBOSE;
        mIsEnabled = true;

        // Look up the output methods of the logging class by reflection
        Method error = null;
        Method user = null;
        try {
            String name = decodeString(102, '\u02bc', 12).intern();
            Class<?> loggingClass = Class.forName(name + decodeString(114, '\ue6c6', 4).intern());

            Method[] methods = loggingClass.getMethods();

            // For each target name the last matching public method is kept, so among same-named
            // overloads the winner follows the order getMethods returns.
            for (Method method : methods) {
                if (decodeString(118, '\000', 1).intern().equals(method.getName()))
                    error = method;
                else if (decodeString(119, '\u9893', 1).intern().equals(method.getName()))
                    user = method;
            }
        } catch (Throwable e) {
            // A lookup failure is reported and swallowed, so class initialization still completes
            // and the sinks keep whatever was assigned before the failure.
            CaughtExceptionManager.handleException(e);
            decodeString(120, '\000', 6).intern();
            decodeString(126, '\u38b1', 18).intern();
            e.getMessage();
        }

        errorSink = error;
        userSink = user;
    }

    /**
     * With a null tag, error and user send defaultTag instead.
     */
    public Logger() {
        mTag = null;
    }

    public Logger(String tag) {
        mTag = tag;
    }

    public static void setGlobalDefaultTag(String tag) {
        defaultTag = tag;
    }

    @Override
    public void setTag(String tag) {
        mTag = tag;
    }

    /**
     * Levels outside 2 to 7 are ignored and the previous level is kept, e.g. setLevel(8) changes
     * nothing; being static, the level applies to every instance at once.
     */
    public static void setLevel(int level) {
        if (level >= VERBOSE && level <= ASSERT) {
            mCurrentLevel = level;
        }
    }

    @Override
    public int currentLevel() {
        return mCurrentLevel;
    }

    @Override
    public void v(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= VERBOSE) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void d(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= DEBUG) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void i(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= INFO) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void w(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= WARN) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void e(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= ERROR) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void e(Throwable e) {
        if (mIsEnabled && mCurrentLevel <= ERROR) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void e(Throwable e, String formatString, Object... args) {
        // Same test as the other e overloads, written as an early return on the disabled case.
        if (!mIsEnabled)
            return;
        if (mCurrentLevel <= ERROR) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void s(String formatString, Object... args) {
        // The ASSERT threshold passes at every level setLevel accepts, so only mIsEnabled can
        // suppress this.
        if (mIsEnabled && mCurrentLevel <= ASSERT) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void x(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= ASSERT) {
            callerTag();
            decodeString(0, '\000', 3).intern();
        }
    }

    @Override
    public void error(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= ASSERT) {
            // Locale.US keeps number formatting independent of the device locale; a format string
            // that does not match its args throws here, before the try block.
            String message = callerTag() + decodeString(0, '\000', 3).intern() + String.format(Locale.US, formatString, args);
            try {
                // The sink is static, so the receiver is null; the instance tag wins over
                // defaultTag. Any failure, including a NullPointerException when errorSink was
                // never found, is reported and dropped.
                errorSink.invoke(null, mTag != null ? mTag : defaultTag, message, null);
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                e.getMessage();
            }
        }

    }

    @Override
    public void user(String formatString, Object... args) {
        if (mIsEnabled && mCurrentLevel <= ASSERT) {
            String message = callerTag() + decodeString(0, '\000', 3).intern() + String.format(Locale.US, formatString, args);
            try {
                // Same call pattern as error, sent to the second sink found at initialization.
                userSink.invoke(null, mTag != null ? mTag : defaultTag, message, null);
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                e.getMessage();
            }
        }
    }

    @Override
    public String getLogLine() {
        String result;
        try {
            // Index 4 lies three frames above getLogLine's own frame; on a shallower stack the
            // index throws, is caught below, and the result is an empty string.
            StackTraceElement element = Thread.currentThread().getStackTrace()[4];

            String fileName = element.getFileName();
            int line = element.getLineNumber();

            result = decodeString(3, '\000', 1).intern() + fileName + decodeString(4, '\u8a76', 1).intern() + line + decodeString(5, '\u6c9a', 1).intern();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            result = "";
            e.getMessage();
        }

        return result;
    }

    /**
     * With at least five frames it formats the thread name and the class at index 4; otherwise, or
     * on any exception, it falls back to a format that takes only the thread name.
     */
    private static String callerTag() {
        String threadName = Thread.currentThread().getName();
        try {
            StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
            if (stacks.length < 5) {
                // Stack too short to find the caller: report the current stack instead
                String fakeBT = Utility.getCurrentStacktrace(Thread.currentThread());
                Exception e;
                try {
                    // The Exception is built reflectively; on failure its cause, or the failure
                    // itself, is rethrown unchecked, reaching the outer catch when it is an
                    // Exception and the caller otherwise.
                    Constructor<Exception> ctr = Exception.class.getDeclaredConstructor(String.class);
                    e = ctr.newInstance(fakeBT);
                } catch (Throwable target) {
                    if (target.getCause() != null) {
                        throw sneakyThrow(target.getCause());
                    }
                    throw sneakyThrow(target);

                }
                CaughtExceptionManager.handleException(e);

                decodeString(11, '\uc694', 47).intern();
            } else {
                String klass = stacks[4].getClassName();
                return String.format(Locale.ENGLISH, decodeString(6, '\u5a24', 5).intern(), threadName, klass);
            }
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);

            decodeString(73, '\000', 19).intern();
        }
        return String.format(Locale.ENGLISH, decodeString(58, '\000', 15).intern(), threadName);
    }

    /**
     * Each output char is table[position + i] XOR (i * decodeKey) XOR mask, narrowed to 16 bits,
     * so position + length must not exceed the table length.
     */
    private static String decodeString(int position, char mask, int length) {
        char out[] = new char[length];
        for (int i = 0; i < length; i++)
            out[i] = (char)((decodeTable[position + i] ^ i * decodeKey) ^ mask);
        return new String(out);
    }

    static void initDecodeTables() {
        decodeKey = 6356756060176764393L;
        decodeTable = new char[] {};
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
