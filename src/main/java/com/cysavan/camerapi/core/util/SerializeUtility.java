package com.cysavan.camerapi.core.util;

import com.cysavan.camerapi.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * Utility class for serialization/deserialization of
 * objects.
 *
 * @param <T> The object that will be serialized/deserialized.
 */
public class SerializeUtility<T> implements ISerialize<T> {

    private static long xorKeyMultiplier;
    private static char[] xorKeyTable;

    static {
        initKeyTables();
    }

    private static final Logger logger = new Logger();

    @Override
    public byte[] toBytes(T object) throws NullPointerException, SerializeException {
        if (object == null) {
            throw new NullPointerException(decryptString(0, (char) 0, 20).intern());
        }
        byte[] bytes = null;

        // Create the streams the object is written through:
        ObjectOutputStream out = null;
        ByteArrayOutputStream os = null;

        // Create and try to write it out:
        try {
            // Here is the ending point:
            os = new ByteArrayOutputStream();
            out = new ObjectOutputStream(os);
            // Flush both the object stream and the
            // underlying byte stream.
            out.writeObject(object);
            out.flush();
            os.flush();
            // put the bytes from the byteArray into
            // the byte[] and return.
            bytes = os.toByteArray();
        } catch (IOException e) {
            logge(20, '\u1CA8', 45);
            throw new SerializeException(e);
        } finally {
            // Try to close the OutputStream object
            // if it actually got created:
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                    // A failed close is ignored.
                    logge(140, '\u347B', 49);
                }
            }
        }
        // Return the serialized bytes.
        return bytes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T fromBytes(byte[] bytes) throws NullPointerException, SerializeException {
        if (bytes == null) {
            throw new NullPointerException(decryptString(65, (char) 0, 26).intern());
        }
        T object = null;
        ObjectInputStream in = null;
        try {
            ByteArrayInputStream bArrIn = new ByteArrayInputStream(bytes);
            in = new ObjectInputStream(bArrIn);
            object = (T) in.readObject();
        } catch (OptionalDataException e) {
            logge(91, '\0', 49);
            throw new SerializeException(e);
        } catch (StreamCorruptedException e) {
            logge(91, '\0', 49);
            throw new SerializeException(e);
        } catch (IOException e) {
            logge(91, '\0', 49);
            throw new SerializeException(e);
        } catch (ClassNotFoundException e) {
            logge(91, '\0', 49);
            throw new SerializeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                    // A failed close is ignored.
                    logge(140, '\u347B', 49);
                }
            }
        }
        return object;
    }

    private static String decryptString(int i, char c, int i3) {
        char[] cArr = new char[i3];
        for (int i4 = 0; i4 < i3; i4++) {
            cArr[i4] = (char) (((char) (xorKeyTable[i + i4] ^ (i4 * xorKeyMultiplier))) ^ c);
        }
        String str = new String(cArr);
        return str;
    }

    static void initKeyTables() {
        xorKeyMultiplier = 1565428235205278469L;
        xorKeyTable = new char[]{};
    }

    // Builds the log message; it is not written anywhere.
    private static void logge(int i, char c, int i2) {
        decryptString(i, c, i2).intern();
    }
}
