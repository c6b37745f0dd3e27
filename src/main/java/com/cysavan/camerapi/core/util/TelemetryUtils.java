package com.cysavan.camerapi.core.util;

import android.content.Context;

import com.cysavan.camerapi.core.Exceptions.TelemetryExceptionInfo;
import com.cysavan.camerapi.core.io.AppendableFile;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.storage.AppendableFilePersistence;
import com.cysavan.camerapi.core.storage.IAppendablePersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Class containing static helper methods for generating and parsing telemetry data entities
 */
public class TelemetryUtils {
    //region Fields

    static {
        initDecodeTable();
        new Logger();
    }

    private static String appName;

    private static String basePath;

    //endregion

    //region Methods


    /**
     * Sets the base directory for internal storage
     *
     * @param context The context to use.
     * @param appName The name of the current application
     */
    public static void setInternalStoragePath(Context context, String appName) {
        /**
         * Some apps names have dots '.' in the name and hence need to be sanitised
         */
        String components [] = Utility.fastSplit(appName, '.');

        String finalAppName = decodeString(new int[]{},
                "",true).intern();
        if (components.length > 1) {
            /**
             * the app name used is the second component separated by dots
             */
            finalAppName = components[1];
        }

        TelemetryUtils.appName = finalAppName;

        /**
         * Builds the base path inside the internal files directory
         */
        TelemetryUtils.basePath = context.getFilesDir().getAbsolutePath()
                + decodeString(new int[]{},
                "",false).intern()
                + TelemetryUtils.appName;
    }

    /**
     * Gets the core event recording file
     *
     * @return The {@link File} for all events
     */
    public static File getJobInfoEventFile() {
        /**
         * Sanity check to prevent null pointers
         */
        if (TelemetryUtils.basePath == null) {
            return null;
        }

        /**
         * Builds the file from the base path and the app name
         */
        return new File(TelemetryUtils.basePath
                + decodeString(new int[]{},
                "",false).intern()
                + TelemetryUtils.appName
                + decodeString(new int[]{},
                "",false).intern());
    }

    /**
     * Gets the core default exceptions file
     *
     * @return The {@link File} for all exceptions
     */
    public static File getExceptionsInfoEventFile() {
        /**
         * Sanity check to prevent null pointers
         */
        if (TelemetryUtils.basePath == null) {
            return null;
        }

        return new File(TelemetryUtils.basePath
                + decodeString(new int[]{},
                "",false).intern()
                + TelemetryUtils.appName
                + decodeString(new int[]{},
                "",true).intern());
    }

    /**
     * Gets an instance of the telemetry job info persistence.
     *
     * @param file The file containing the telemetry job info.
     * @return A pre-configured instance of the Persistence
     */
    public static AppendableFilePersistence<TelemetryJobInfo> getTelemetryJobInfoPersistence(File file) {
        if (file == null) {
            return null;
        }

        /**
         * Get a pre-configured appendable file object
         */
        AppendableFile appendableFile
                = new AppendableFile(file);

        final ISerialize<TelemetryJobInfo> serializer = new ISerialize<TelemetryJobInfo>() {
            @Override
            public byte[] toBytes(TelemetryJobInfo obj) throws NullPointerException, SerializeException {
                return obj.toBytes(obj);
            }

            @Override
            public TelemetryJobInfo fromBytes(byte[] bytes) throws NullPointerException, SerializeException {
                return new TelemetryJobInfo(bytes);
            }
        };

        final AppendableFilePersistence<TelemetryJobInfo> persistence = new AppendableFilePersistence<TelemetryJobInfo>(appendableFile, serializer, '\n');

        return persistence;
    }

    /**
     * Gets an instance of the telemetry exceptions info persistence.
     *
     * @param file The file containing the telemetry exceptions info.
     * @return A pre-configured instance of the Persistence
     */
    public static AppendableFilePersistence<TelemetryExceptionInfo> getTelemetryExceptionInfoPersistence(File file) {
        if ( (file == null) ? false : true ) {
            /**
             * Get a pre-configured appendable file object
             */
            AppendableFile appendableFile
                    = new AppendableFile(file);

            final ISerialize<TelemetryExceptionInfo> serializer = new ISerialize<TelemetryExceptionInfo>() {
                @Override
                public byte[] toBytes(TelemetryExceptionInfo obj) throws NullPointerException, SerializeException {
                    return obj.toBytes(obj);
                }

                @Override
                public TelemetryExceptionInfo fromBytes(byte[] bytes) throws NullPointerException, SerializeException {
                    return new TelemetryExceptionInfo(bytes);
                }
            };

            final AppendableFilePersistence<TelemetryExceptionInfo> persistence = new AppendableFilePersistence<TelemetryExceptionInfo>(appendableFile, serializer, '\n');

            return persistence;
        } else {
            return null;
        }
    }

    /**
     * Returns all the collected telemetry info objects from the given persistence.
     *
     * @param persistence The {@link AppendableFilePersistence} object that holds objects
     * @param remove      A boolean value indicating whether or not to delete the persisted entries after reading them
     */
    public static synchronized List<TelemetryJobInfo> readCollectedJobs(IAppendablePersistence<TelemetryJobInfo> persistence,
                                                                        boolean remove) throws SerializeException, FileNotFoundException {
        List<TelemetryJobInfo> result = null;

        /**
         * Sanity check for persistence object
         */
        if ( (persistence != null) ? true : false ) {
            /**
             * Read and store the collected entries
             */
            result = persistence.read();

            /**
             * Delete the objects that were read if required
             */
            if (remove) {
                persistence.delete();
            }
        }

        /**
         * Returns found collection of jobs
         */
        return result;
    }

    /**
     * Returns all the collected telemetry info objects from the given persistence.
     *
     * @param persistence The {@link AppendableFilePersistence} object that holds objects
     * @param remove      A boolean value indicating whether or not to delete the persisted entries after reading them
     */
    public static synchronized List<TelemetryExceptionInfo> readCollectedExceptions(IAppendablePersistence<TelemetryExceptionInfo> persistence,
                                                                                    boolean remove) throws SerializeException, FileNotFoundException {
        List<TelemetryExceptionInfo> result = null;

        /**
         * Sanity check for persistence object
         */
        if ( (persistence == null) ? false : true ) {
            /**
             * Read and store the collected entries
             */
            result = persistence.read();

            /**
             * Delete the objects that were read if required
             */
            if ( (remove) ? true : false ) {
                persistence.delete();
            }
        }

        /**
         * Returns found collection of exceptions
         */
        return result;
    }

    /**
     * Saves the event as a line into the file
     *
     * @param persistence The {@link IAppendablePersistence} object that holds objects
     * @param telemetryEvent The telemetry event to save
     */
    public static synchronized void saveJobInfoEvent(IAppendablePersistence<TelemetryJobInfo> persistence,
                                                     TelemetryJobInfo telemetryEvent) throws SerializeException, IOException {
        /**
         * Sanity check for persistence object
         */
        if ((persistence == null) || (telemetryEvent == null)) {
            return;
        }

        /**
         * Check if file size is too large to write to and delete it if necessary
         */
        if ( (persistence.getFileSize() >= 1048576L) ) {
            persistence.delete();
        }

        /**
         * Get the entry string using the telemetry job object and save it to the file
         */
        persistence.append(telemetryEvent);

        // Message format and data string of the saved event (not logged)
        decodeString(new int[]{},
        "",true).intern();
        telemetryEvent.buildDataString();
    }

    /**
     * Saves the event as a line into the file
     *
     * @param persistence The {@link IAppendablePersistence} object that holds objects
     * @param exceptionEvent The telemetry exception event to save
     */
    public static synchronized void saveExceptionInfoEvent(IAppendablePersistence<TelemetryExceptionInfo> persistence,
                                                     TelemetryExceptionInfo exceptionEvent) throws SerializeException, IOException {
        /**
         * Sanity check for persistence object
         */
        if ( (persistence != null ? true : false) && (exceptionEvent == null ? false : true ) ) {
            /**
             * Check if file size is too large to write to and delete it if necessary
             */
            if ((persistence.getFileSize() >= 1048576L)) {
                persistence.delete();
            }

            /**
             * Get the entry string using the telemetry exception object and save it to the file
             */
            persistence.append(exceptionEvent);

            // Message format and data string of the saved event (not logged)
            decodeString(new int[]{},
            "",true).intern();
            exceptionEvent.buildDataString();
        }
    }

    /**
     * Saves telemetry info for exceptions which have occurred.
     *
     * @param jobTag    The job tag (defined during run).
     * @param tag       The originating tag.
     * @param message   Human readable exception info of the event
     */
    public static synchronized void saveExceptionInfoEvent(int jobTag, String tag, String message) throws SerializeException, IOException {
        File exceptionsFile = getExceptionsInfoEventFile();
        AppendableFilePersistence<TelemetryExceptionInfo> telemetryExceptionPersistence =
                getTelemetryExceptionInfoPersistence(exceptionsFile);
        /**
         * Get the entry string using the telemetry exception object and save it to the file
         */
        TelemetryExceptionInfo telemetryExceptionInfo = new TelemetryExceptionInfo(jobTag, tag, getMethodAndLineFromStacktrace(tag), message);

        saveExceptionInfoEvent(telemetryExceptionPersistence, telemetryExceptionInfo);
    }

    /**
     * Provides the location in a file where an exception has occurred.
     *
     * @param tag The tag to search the stack trace for.
     * @return a human readable representation of the method and line where the exception has occurred
     */
    public static String getMethodAndLineFromStacktrace(String tag) {
        String result = null;
        synchronized (TelemetryUtils.class) {
            boolean tempResult = (tag == null) ? false : true;

            /**
             * Sanity Check
             */
            if (tempResult) {
                /**
                 * Get the current threads stacktrace
                 */
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

                for (final StackTraceElement stackTraceElement : stackTraceElements) {
                    /**
                     * Finds the first stack trace element whose class name contains the tag
                     */
                    if (stackTraceElement.getClassName().contains(tag)) {
                        /**
                         * Format the result from the method name and line number
                         */
                        result = String.format(decodeString(new int[]{},
                        "",false).intern(), stackTraceElement.getMethodName(), stackTraceElement.getLineNumber());
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Decodes a string from the decode table.
     * @param params
     * . pos 0 is the start index in the decode table
     * . pos 1 is the length of the string
     * . pos 2 is the value subtracted from every character
     * . pos 3 is the left rotation count
     * @param securityStringInApi
     * . bytes selecting the odd/even bit for each character
     * @param isSuffixCmp
     * . whether the result is reversed
     * @return
     * . return decoded string
     */
    private static String decodeString(int[] params,
                                String securityStringInApi, boolean isSuffixCmp) {
        try {
            byte[] securityByteArrayInApi = null;
            if (securityStringInApi != null) {
                securityByteArrayInApi = securityStringInApi.getBytes("");
            }

            int offset = params[0];
            int length = params[1];
            int subtrahend = params[2];
            int rotation = params[3];

            char[] origin = decodeTable;
            char[] result = new char[length];
            System.arraycopy(origin, offset, result, 0, length);

            /**
             * Shift each character and chain it with the previous one
             */
            if (securityByteArrayInApi != null) {
                char[] shiftTempResult = new char[length];
                char lastCode  = 0;

                for (int i = 0; i < length; i++){
                    if(securityByteArrayInApi[i] == 1){
                        shiftTempResult[i] = (char) ((result[i] << 1) + 1 - lastCode);
                    } else {
                        shiftTempResult[i] = (char) ((result[i] << 1) - lastCode);
                    }
                    lastCode = shiftTempResult[i];
                }

                result = shiftTempResult;
            }

            /**
             * Rotate left
             */
            if (rotation > 0) {
                char[] result4 = new char[length];
                System.arraycopy(result, 0, result4, 0, length);

                System.arraycopy(result4, 0, result, (length - rotation), rotation);
                System.arraycopy(result4, rotation, result, 0, (length - rotation));
            }

            /**
             * isSuffixCmp
             */
            if (isSuffixCmp) {
                result = reversalCharArray(result, length);
            }

            if (subtrahend > 0) {
                for (int r = 0; r < length; r++) {
                    result[r] -= params[2];
                }
            }

            return new String(result);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static char [] decodeTable;

    /**
     * This method is completely reverse char array
     * @param origin
     * @param limit
     * . get the length of origin string
     * @return
     * . complete reverse char array
     */
    private static char[] reversalCharArray(char[] origin, int limit) {
        char[] result = new char[limit];
        for (int i = 0; i < limit; i++) {
            result[i] = origin[limit - i - 1];
        }

        return result;
    }

    static void initDecodeTable() {
        TelemetryUtils.decodeTable = new char[]{};
    }

    /**
     * Rethrows any throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
    //endregion
}
