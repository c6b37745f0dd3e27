package com.cysavan.camerapi.core.Exceptions;

import com.cipher.pairs.PairCipher;
import com.cysavan.camerapi.core.util.SerializeException;
import com.cysavan.camerapi.core.util.TelemetryModel;

import java.util.Calendar;

/***
 * Lightweight object holding exception telemetry data.
 *
 */
public final class TelemetryExceptionInfo implements TelemetryModel<String> {
    private final ExceptionHeader header;
    private final String threadName;

    private final byte day;
    private final byte month;
    private final byte hour;

    /***
     * Initialize exception wrapper object
     *
     * @param section       Integer code for section of the code we are in
     * @param classDesc     Abbreviated description of class
     * @param methodDesc    Method description
     * @param exceptionType Exception type name
     */
    public TelemetryExceptionInfo(int section, String classDesc, String methodDesc, String exceptionType) {
        Calendar calendar = Calendar.getInstance();
        this.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        this.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        this.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);

        this.threadName = Thread.currentThread().getName();

        this.header = new ExceptionHeader(section, classDesc, methodDesc, exceptionType, this.threadName);
    }

    /***
     * Init with ExceptionHeader data
     * @param header The header whose data is copied.
     */
    public TelemetryExceptionInfo(ExceptionHeader header) {
        this(header.getSection(),
                header.getClassDescription(),
                header.getMethodDescription(),
                header.getExceptionType());
    }

    /**
     * Creates the object by de-serializing its string form.
     *
     * @param obj The serialized object to de-serialize.
     */
    public TelemetryExceptionInfo(String obj) throws NumberFormatException {
        String[] data = obj.split(decodeString("").intern());
        int index = 0;
        int section = -1;
        String classDesc = "";
        String methodDesc = "";
        String exceptionType = "";
        String threadName = "";

        byte month = -1;
        byte day = -1;
        byte hour = -1;

        if (data.length > index) // section
        {
            section = Integer.valueOf(data[index++]);
        }
        if (data.length > index) // classDesc
        {
            classDesc = data[index++];
        }
        if (data.length > index) // methodDesc
        {
            methodDesc = data[index++];
        }
        if (data.length > index) // exceptionType
        {
            exceptionType = data[index++];
        }
        if (data.length > index) // ThreadName
        {
            threadName = data[index++];
        }
        if (data.length > index) // Month
        {
            month = Byte.valueOf(data[index++]);
        }
        if (data.length > index) // Day
        {
            day = Byte.valueOf(data[index++]);
        }
        if (data.length > index) // Hour
        {
            hour = Byte.valueOf(data[index++]);
        }

        this.threadName = threadName;
        this.month = month;
        this.day = day;
        this.hour = hour;

        // Construct a new header data.
        this.header = new ExceptionHeader(section, classDesc, methodDesc, exceptionType, this.threadName);
    }

    /**
     * Creates the object by de-serializing its byte form.
     *
     * @param data The serialized object to de-serialize.
     */
    public TelemetryExceptionInfo(byte[] data) throws NumberFormatException {
        this(new String(data));
    }

    /**
     * Get header info
     *
     * @return ExceptionHeader instance
     */
    public final ExceptionHeader getExceptionHeader() {
        return this.header;
    }

    /***
     * Return a signature of the exception
     * @return signature string
     */
    public final String getSignature() {
        return this.header.getSignature();
    }

    /***
     * Formats the month, day and hour of this entry.
     * @return formatted date string
     */
    public final String getDateFormatted() {
        return String.format(decodeString("").intern(), month, day, hour);
    }

    //region TelemetryModel<String> Members
    /***
     * Serialize to string
     * @return string
     */
    @Override
    public final String getDataObject() {
        return String.format(decodeString("").intern(),
                String.valueOf(this.header.getSection()),    // header section
                this.header.getClassDescription(),    // header class description
                this.header.getMethodDescription(),    // header method description
                this.header.getExceptionType(),    // header exception type
                this.header.getThreadName(),    // header thread name
                String.valueOf(this.month),
                String.valueOf(this.day),
                String.valueOf(this.hour));
    }

    /**
     * Serializes this model to byte array data.
     *
     * @param model The entity model data object to serialize.
     * @return Byte array representing the serialized data object.
     * @throws NullPointerException
     * @throws SerializeException
     */
    @Override
    public final byte[] toBytes(TelemetryModel<String> model) throws NullPointerException, SerializeException {
        return model.getDataObject().getBytes();
    }

    /**
     * De-serializes the data.
     *
     * @param data The serialized data to de-serialize to a model.
     * @return The entity model object data.
     * @throws NullPointerException
     * @throws SerializeException
     */
    @Override
    public final TelemetryModel<String> fromBytes(byte[] data) throws NullPointerException, SerializeException {
        return new TelemetryExceptionInfo(new String(data));
    }

    private static char secondKey = '\u0f9d';
    private static char thirdKey = '\u98c3';
    private static char firstKey = '\uecd5';
    private static char fourthKey = '\u5b93';

    // Decodes an encoded string two chars at a time; the first decoded char holds the length.
    private static String decodeString(String str) {
        char[] pair;
        char[] decoded;
        char[] encoded;

        if (str != null) {
            encoded = str.toCharArray();
        } else {
            encoded = null;
        }

        decoded = new char[encoded.length];
        pair = new char[2];

        for (int x = 0; x < encoded.length; x += 2) {
            pair[0] = encoded[x];
            pair[1] = encoded[x + 1];
            PairCipher.decode(pair, firstKey, secondKey, thirdKey, fourthKey);
            decoded[x] = pair[0];
            decoded[x + 1] = pair[1];
        }

        return new String(decoded, 1, decoded[0]);
    }

}
