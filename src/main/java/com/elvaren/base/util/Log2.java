/*
 * Every logging method ends in print, which picks one of four static switches by priority and
 * writes through android.util.Log.println only when that switch is on. All switches start on, and
 * the setters change them for the whole process. trace and logLifecycle read the current thread's
 * stack to add where the call came from. The nested subclasses add no members, so calls through
 * them reach these same static methods.
 */
package com.elvaren.base.util;

/**
 * The app's one logger: static calls over android.util.Log under one tag, each level able to be
 * switched off. The other names the code logs through are nested below, so that their imports
 * can point here and their calls stay as written.
 */
public class Log2 {
    public static final String TAG = "Elvaren";

    private static boolean debugEnabled = true;
    private static boolean infoEnabled = true;
    private static boolean warningEnabled = true;
    private static boolean errorEnabled = true;

    /** Called as Log2.Logger2.x(..) and imported as com.elvaren.base.util.Log2.Logger2. */
    public static class Logger2 extends Log2 {}

    /** Imported as Logger, JPLog and Log by other files. */
    public static class Logger extends Log2 {}

    public static class JPLog extends Log2 {}

    public static class Log extends Log2 {}

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setInfoEnabled(boolean enabled) {
        infoEnabled = enabled;
    }

    public static void setWarningEnabled(boolean enabled) {
        warningEnabled = enabled;
    }

    public static void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
    }

    private static void print(int priority, String tag, String msg) {
        boolean enabled;
        // ERROR and above, ASSERT included, use the error switch; VERBOSE falls to the last
        // branch, so it follows the debug switch.
        if (priority >= android.util.Log.ERROR) {
            enabled = errorEnabled;
        } else if (priority == android.util.Log.WARN) {
            enabled = warningEnabled;
        } else if (priority == android.util.Log.INFO) {
            enabled = infoEnabled;
        } else {
            enabled = debugEnabled;
        }
        if (enabled) {
            // String.valueOf turns a null message into the text null, since println rejects a null
            // message.
            android.util.Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        print(android.util.Log.DEBUG, tag, msg);
    }

    public static void d(String msg) {
        print(android.util.Log.DEBUG, TAG, msg);
    }

    public static void debug(String msg) {
        print(android.util.Log.DEBUG, TAG, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String msg) {
        print(android.util.Log.DEBUG, TAG, msg);
    }

    /**
     * Printed at VERBOSE but switched on and off with setDebugEnabled.
     */
    public static void verbose(String msg) {
        print(android.util.Log.VERBOSE, TAG, msg);
    }

    public static void i(String msg) {
        print(android.util.Log.INFO, TAG, msg);
    }

    public static void info(String msg) {
        print(android.util.Log.INFO, TAG, msg);
    }

    public static void warn(String msg) {
        print(android.util.Log.WARN, TAG, msg);
    }

    public static void e(String msg) {
        print(android.util.Log.ERROR, TAG, msg);
    }

    public static void error(String msg) {
        print(android.util.Log.ERROR, TAG, msg);
    }

    public static void error(String tag, String msg) {
        print(android.util.Log.ERROR, tag, msg);
    }

    /** Short level names: b debug, c info, f error. */
    public static void b(String msg) {
        print(android.util.Log.DEBUG, TAG, msg);
    }

    public static void c(String msg) {
        print(android.util.Log.INFO, TAG, msg);
    }

    public static void f(String msg) {
        print(android.util.Log.ERROR, TAG, msg);
    }

    /** Logs where it was called from, with an optional message. */
    public static void trace() {
        trace("");
    }

    public static void trace(String msg) {
        // With no message the line ends in a space after the location, for example Foo.bar:42
        // followed by a space.
        print(android.util.Log.DEBUG, TAG, caller() + " " + msg);
    }

    /** Logs the lifecycle method that called it, on the class it is given. */
    public static void logLifecycle(String className) {
        // The frames above logLifecycle differ between ART and the JVM, so the caller is the
        // frame right after it.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String method = "";
        // The loop stops one short of the end so stack[i + 1] always exists; if no logLifecycle
        // frame is found, the method part stays empty and the line is className followed by a dot.
        for (int i = 0; i + 1 < stack.length; i++) {
            if (stack[i].getMethodName().equals("logLifecycle")) {
                method = stack[i + 1].getMethodName();
                break;
            }
        }
        print(android.util.Log.DEBUG, TAG, className + "." + method);
    }

    /**
     * Walks the stack from the top and returns the first frame that is not a VM or Thread frame
     * and not in Log2. startsWith also skips nested classes such as Log2$Logger, so a call through
     * them still names the real caller as class.method:line.
     */
    private static String caller() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String name = element.getClassName();
            if (!name.startsWith(Log2.class.getName()) && !name.equals(Thread.class.getName())
                    && !name.equals("dalvik.system.VMStack")) {
                return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
        }
        // Reached only if every frame was skipped; trace then logs an empty location.
        return "";
    }
}
