package com.cysavan.camerapi.core.util;

import java.util.Calendar;

/**
 * Simple Class to model Telemetry Job Information
 */
public final class TelemetryJobInfo implements TelemetryModel {
    //region Fields

    /**
     * Whether the job ran without any errors or not
     */
    private final boolean success;

    /**
     * An integer job tag associated with this job object
     */
    private final int jobTag;

    /**
     * The total time the job took to run
     */
    private final long runtime;

    /**
     * The day part of the date in which this job object was created and gathered for telemetry data.
     */
    private final byte day;

    /**
     * The month part of the date in which this job object was created and gathered for telemetry data.
     */
    private final byte month;

    /**
     * The hour part in 24 hour format of the date in which this job object was created and
     * gathered for telemetry data.
     */
    private final byte hour;

    /**
     * Offset subtracted from every decoded character
     */
    private static int decodeOffset = 6;
    //endregion

    //region Constructors

    /**
     * Creates a new {@link TelemetryJobInfo} object.
     *
     * @param success Whether the job ran without any errors or not
     * @param jobTag  An integer job tag associated with this job object.
     * @param runtime The total time the job took to run.
     */
    public TelemetryJobInfo(boolean success, int jobTag, long runtime) {
        this.success = success;
        this.jobTag = jobTag;
        this.runtime = runtime;

        /**
         * Get todays date to use as and when necessary for appropriate job info generation
         */
        Calendar calendar = Calendar.getInstance();
        this.day = (byte) calendar.get(Calendar.DATE);  // gets the day of the month
        this.month = (byte) (calendar.get(Calendar.MONTH) + 1);  // gets the month of the year
        this.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY); // gets the hour of the day (24 hour)
    }

    /**
     * Create a new {@link TelemetryJobInfo} object from its string form.
     *
     * @param info The string holding the job tag, success flag, runtime, month, day and hour
     *             as separated tokens
     */
    public TelemetryJobInfo(String info) throws NumberFormatException {
        /**
         * Break apart the info string into its tokens
         */
        String tokens []
                = info.split(decodeString(114, 2, 1, false, "").intern());

        /**
         * Determine job tag
         */
        this.jobTag = Integer.valueOf(tokens[0]);

        /**
         * Determine success
         */
        this.success = Byte.valueOf(tokens[1]) == 1;

        /**
         * Determine time (runtime)
         */
        this.runtime = Long.parseLong(tokens[2]);

        /**
         * Determine month
         */
        this.month = Byte.valueOf(tokens[3]);

        /**
         * Determine day
         */
        this.day = Byte.valueOf(tokens[4]);

        /**
         * Determine hour
         */
        this.hour = Byte.valueOf(tokens[5]);
    }

    /**
     * Creates a {@link TelemetryJobInfo} object from a byte representation
     *
     * @param data The literal representation of the required telemetry model in byte format
     */
    public TelemetryJobInfo(byte[] data) throws NumberFormatException {
        this(new String(data));
    }

    //endregion

    //region Properties

    /**
     * Gets whether the job ran without any errors or not
     *
     * @return A value indicating whether or not the job succeeded to run
     */
    public final boolean getSuccess() {
        return this.success;
    }

    /**
     * Gets the job tag associated with this job object
     *
     * @return The integer value of the job number of the associated job object
     */
    public final int getJobTag() {
        return this.jobTag;
    }

    /**
     * Gets the runtime associated with this job object
     *
     * @return The total time the job object took to run
     */
    public final long getRuntime() {
        return this.runtime;
    }

    /**
     * Gets the month, day and hour of this job object as a formatted string
     *
     * @return The date in which this job object was created and gathered for telemetry data
     */
    public final String getDateFormatted() {
        String formattedDate = String.format(decodeString(88, 8, 4, false, "").intern(), month, day, hour);
        return formattedDate;
    }
    //endregion

    /**
     * Creates a string representation of this object that can be used as the telemetry data
     *
     * @return Creates the telemetry string
     */
    public final String buildDataString() {
        String result = decodeString(96, 17, 7, true, "").intern();
        Object[] arguments = new Object[6];

        /**
         * Arguments dependent on state of object
         */
        arguments[0] = String.valueOf(this.jobTag);
        arguments[1] = String.valueOf(this.success ? (char) 49 : (char) 48);
        arguments[2] = String.valueOf(this.getRuntime());
        arguments[3] = String.valueOf(this.month);
        arguments[4] = String.valueOf(this.day);
        arguments[5] = String.valueOf(this.hour);

        return String.format(result, arguments);
    }

    // region Methods

    @Override
    public final byte[] toBytes(Object obj) throws NullPointerException, SerializeException {
        return toBytes((TelemetryModel) obj);
    }

    public final byte[] toBytes(TelemetryModel obj) throws NullPointerException, SerializeException {
        return ((String) obj.getDataObject()).getBytes();
    }

    @Override
    public final TelemetryModel<String> fromBytes(byte[] bytes) throws NullPointerException, SerializeException {
        return new TelemetryJobInfo(new String(bytes));
    }

    @Override
    public final Object getDataObject() {
        return this.buildDataString();
    }
    // endregion

    /**
     * Decodes a string: shifts each character, rotates the result left and optionally reverses it.
     */
    private static String decodeString(int bitLimit, int keyInt, int sizeLimit, boolean isLetterCmp, String extraData) {
        char[] origin = null;
        if (extraData != null) {
            origin = extraData.toCharArray();
        }

        char[] result = new char[keyInt];
        for (int i = 0; i < keyInt; i++) {
            result[i] = (char) (origin[i] + bitLimit);
            result[i] -= decodeOffset;
        }

        /**
         * Rotate left by sizeLimit characters
         */
        if (!(sizeLimit <= 0)) {
            char[] result4 = new char[keyInt];
            System.arraycopy(result, 0, result4, 0, keyInt);

            System.arraycopy(result4, 0, result, (keyInt - sizeLimit), sizeLimit);
            System.arraycopy(result4, sizeLimit, result, 0, (keyInt - sizeLimit));
        }

        /**
         * Reverse if requested
         */
        if (isLetterCmp) {
            result = reversalCharArray(result, keyInt);
        }

        return new String(result);
    }

    private static char[] reversalCharArray(char[] origin, int keyInt) {
        char[] result4 = new char[keyInt];
        int i = 0;
        while (i < keyInt) {
            result4[i] = origin[keyInt - i - 1];
            i++;
        }

        return result4;
    }

}
