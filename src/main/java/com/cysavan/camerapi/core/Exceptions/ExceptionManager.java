package com.cysavan.camerapi.core.Exceptions;

import com.crypto.mixer.Mixer;
import com.cysavan.camerapi.core.util.TelemetryUtils;

/**
 * This class is the single point of contact for managing all exceptions in the app
 */
public class ExceptionManager {
    /**
     * Default exceptionhandling. Sends the events to all the correct Exception Handlers.
     *
     * @param exception The exception to be handled
     */
    public synchronized static void handleException(Throwable exception) {
        handleCaughtException(exception, -1);
    }

    /**
     * Handles caught exceptions
     * @param exception The exception to handle
     * @param severity Severity passed on to the telemetry event
     */
    public synchronized static void handleCaughtException(Throwable exception, int severity) {
        try {
            //Aquire the name of the exception and the names of all its causes
            String callingException = null;
            if (exception != null) {
                callingException = exception.getClass().getSimpleName();
                Throwable throwable = exception.getCause();
                while (throwable != null) {
                    callingException = String.format(getPregeneratedString("", '\uca7a', "", 52488092, "").intern(),
                            callingException, throwable.getClass().getSimpleName());
                    throwable = throwable.getCause();
                }
            }
            // Remains of a log call
            getPregeneratedString("", '\u5936', "", 0, "").intern();
            getPregeneratedString("", '\0', "", 0, "").intern();
            //An exception was caught
            TelemetryUtils.saveExceptionInfoEvent(severity, getCallerSimpleName(), callingException);
        } catch (Throwable e) {
            // Remains of a log call
            getPregeneratedString("", '\u5936', "", 0, "").intern();
            e.getMessage();
        }
        //Tell anyone listening about the exception
        CaughtExceptionManager.handleException(exception);
        // Remains of a log call
        getPregeneratedString("", '\u5936', "", 0, "").intern();
        if (exception != null) {
            exception.getMessage();
        }
    }

    /**
     * Get the caller of the executing class. Good for things like Logging.
     *
     * @return The classname of the caller of the executing class
     */
    private synchronized static String getCallerSimpleName() {
        final Class<ExceptionManager> classs = ExceptionManager.class;
        String caller = getPregeneratedString("", '\0', "", 2074406007, "").intern();
        try {
            boolean foundSelf = false;
            for(StackTraceElement st : Thread.currentThread().getStackTrace()){
                if(st.getClassName().contains(classs.getSimpleName())){
                    foundSelf = true;
                    continue;
                }
                if(foundSelf) {
                    caller = st.getClassName();
                    String[] elements = caller.split(getPregeneratedString("", '\ubf60', "", 0, "").intern());
                    caller = elements[elements.length - 1];
                    break;
                }
            }
        } catch (Throwable e) {
            // Remains of a log call
            getPregeneratedString("", '\u5936', "", 0, "").intern();
            e.getMessage();
        }
        return caller;
    }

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
        keyLong = 3312933000032731629L;
    }

    static {
        initKeys();
    }
}
