package com.cysavan.camerapi.core.Exceptions;

import com.crypto.mixer.Mixer;
import com.cysavan.camerapi.core.log.Logger;

import java.util.Set;

/**
 * This class is able to separate genuine exceptions thrown by our code
 * from exceptions thrown by the framework or by other code.
 * It intercepts uncaught exceptions thrown inside our application, and if they aren't
 * thrown by our code, we pass them along to the previous uncaught exception handler to continue
 * handling it as normal.
 */
public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * This interface needs to be implemented by any class that wants to be able to trace
     * uncaught exceptions in this app
     */
    public interface Listener {
        /** Trace the exception */
        void traceUncaughtException(Thread t, Throwable e);
    }

    /**
     * This constructor does all the setup for this exception handler. It
     * needs a listener for the exceptions and optionally a set of filters,
     * which are strings to compare exception info with. if the filters
     * cause a match, trace with the listener.
     *
     * @param listener Listener for exception tracing.
     * @param filters Filter for exceptions or null.
     */
    public SelectiveExceptionHandler(Listener listener, Set<String> filters) {
        mFilters = filters;
        mListener = listener;
        mDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * This is the implementation method for the Thread.UncaughtExceptionHandler
     * interface and this class is what catches our exceptions.
     *
     * @param t Thread the exception is thrown in.
     * @param e Exception handed to us.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //Handle a case when everything is bypassed
        if (mFilters == null || mListener == null) {
            if (null != mDefault) {
                mDefault.uncaughtException(t, e);
            } else {
                // Remains of a log call
                getPregeneratedString("", '\u683e', "", 0, "").intern();
            }
        } else {
            boolean traceUs = false;
            try {
                for (StackTraceElement ste : e.getStackTrace()) {
                    String element = ste.toString();
                    for (String allowedName : mFilters) {
                        if (element != null && element.contains(allowedName)) {
                            //Exception belongs to our code, client will want to see this.
                            traceUs = true;
                            break;
                        }
                    }
                    if (traceUs) {
                        break;
                    }
                }
            } catch (Throwable error) {
                // Remains of a log call
                getPregeneratedString("", '\ud28d', "", -492533538, "").intern();
            }
            if (traceUs) {
                //Tracing is enabled, do that
                mListener.traceUncaughtException(t, e);
            } else {
                //Let the next handler handle it.
                if (mDefault != null) {
                    mDefault.uncaughtException(t, e);
                }
            }
        }
    }

    private Set<String> mFilters;
    private Listener mListener;
    private Thread.UncaughtExceptionHandler mDefault;

    private static String getPregeneratedString(String seed, char keyMask, String key, int offset, String data) {
        char[] encstr = (data != null) ? data.toCharArray() : null;
        char[] keyChars = (key != null) ? key.toCharArray() : null;
        char[] seedChars = (seed != null) ? seed.toCharArray() : null;
        char[] ckey = keyChars.clone();
        char[] cseed = seedChars.clone();
        ckey[0] = (char) (keyMask ^ ckey[0]);
        cseed[2] += (char) offset;
        int encstrLength = encstr.length;
        char[] decstr = new char[encstrLength];
        for (int i = 0; i < encstrLength; i++) {
            Mixer.mix(ckey, cseed, i);
            decstr[i] = (char) (encstr[i] ^ ckey[(i + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
        }
        return new String(decstr);
    }

    private static long keyLong;
    private static char keyChar;
    private static int keyInt;

    static void initKeys() {
        keyInt = 0;
        keyChar = '\0';
        keyLong = 4544526643504493289L;
    }

    static {
        initKeys();
        //Create a new logger for this app
        new Logger();
    }
}
