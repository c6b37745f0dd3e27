/*
 * Compresses strings and byte arrays with deflate or gzip, and reverses it, building the stream
 * wrapper by reflection from a class the caller passes. Strings become bytes with a charset name
 * produced by decodeString, and the same call supplies the charset when decompressed bytes are
 * turned back into a String. The one-argument public methods catch every Exception and return
 * null, while the two-argument core methods let reflection and I/O failures propagate. Two static
 * counters, lastSequence and nextSequence, are stepped on most calls, and their parity picks
 * between branches.
 */
package com.cysavan.camerapi.core.util;

import com.cipher.crypto.CryptoUtil;
import com.cysavan.camerapi.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressionLibrary {
    // Call counters; their parity picks the branch taken in each method.
    private static int lastSequence;
    private static int nextSequence;
    static {
        nextSequence = 1;
        initDecodeKey();
        new Logger();
        // lastSequence is still 0 here, so i is 15 and nextSequence becomes 15; 15 is odd, so the
        // block below is skipped.
        int i = lastSequence + 15;
        nextSequence = i % 128;
        if (i % 2 == 0) {
            Object[] objArr = null;
            try {
                int length = objArr.length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Declared with no initializer, so the value set by initDecodeKey in the static block above is
     * kept rather than reset.
     */
    private static long decodeKey;

    /**
     * Turns a non-null string into bytes using the decoded charset name and hands them to the
     * byte-array overload; a null string returns null.
     */
    public static byte[] compress(String str, Class<? extends OutputStream> outputStreamClass) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        int i = nextSequence + 59;
        lastSequence = i % 128;
        if (i % 2 != 0) {
            boolean z2;
            try {
                Object[] objArr = null;
                int length = objArr.length;
                if (str == null) {
                    z2 = true;
                } else {
                    z2 = false;
                }
            } catch (Throwable th) {
                throw th;
            }
            if (!z2) {
                return compress(str.getBytes(decodeString("").intern()), outputStreamClass);
            }
        } else if (str != null) {
            return compress(str.getBytes(decodeString("").intern()), outputStreamClass);
        }
        // The counters are advanced on the null path too, which shifts the parity later calls see.
        int i2 = lastSequence + 39;
        nextSequence = i2 % 128;
        int i3 = nextSequence + 59;
        lastSequence = i3 % 128;
        return null;
    }

    /**
     * The given class needs a constructor taking a single OutputStream; DeflaterOutputStream and
     * GZIPOutputStream both have one. A null array returns null before the class is touched, and
     * reflection or write failures propagate to the caller.
     */
    public static byte[] compress(byte[] bArr, Class<? extends OutputStream> outputStreamClass) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (bArr != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The compressing stream wraps the in-memory buffer, so every compressed byte lands in
            // outputStream.
            OutputStream compressedOutputStream = (OutputStream) outputStreamClass.getDeclaredConstructor(new Class[]{OutputStream.class}).newInstance(new Object[]{outputStream});
            try {
                compressedOutputStream.write(bArr);
                compressedOutputStream.flush();
            } finally {
                // Closing finishes the compressed stream and writes any trailer, so toByteArray is
                // read only after this; reading earlier would return incomplete data.
                compressedOutputStream.close();
            }
            int i = nextSequence + 97;
            lastSequence = i % 128;
            if (i % 2 != 0) {
                byte[] byteArray = outputStream.toByteArray();
                Object[] objArr = null;
                try {
                    int length = objArr.length;
                    return byteArray;
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                byte[] byteArray2 = outputStream.toByteArray();
                return byteArray2;
            }
        } else {
            int i2 = lastSequence + 99;
            nextSequence = i2 % 128;
            return null;
        }
    }

    /**
     * Deflate-compresses a string through the reflective overload; a null string and any
     * exception, including a charset or reflection failure, both give null.
     */
    public static byte[] compress(String str) {
        byte[] bArr;
        int i = lastSequence + 41;
        nextSequence = i % 128;
        boolean z = false;
        if (i % 2 == 0) {
            z = true;
        }
        try {
            if (z) {
                bArr = compress(str, DeflaterOutputStream.class);
                int i3 = 53 / 0;
            } else {
                bArr = compress(str, DeflaterOutputStream.class);
            }
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
        int i2 = nextSequence + 49;
        lastSequence = i2 % 128;
        return bArr;
    }

    /**
     * Deflate-compresses a byte array; a null array and any exception both give null.
     */
    public static byte[] compress(byte[] bArr) {
        byte[] bArr2;
        int i = nextSequence + 59;
        lastSequence = i % 128;
        boolean z = false;
        if (i % 2 != 0) {
            z = true;
        }
        try {
            if (!z) {
                return compress(bArr, DeflaterOutputStream.class);
            }
            bArr2 = compress(bArr, DeflaterOutputStream.class);
            Object[] objArr = null;
            int length = objArr.length;
            return bArr2;
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
    }

    /**
     * Gzip-compresses a string; a null string and any exception both give null.
     */
    public static byte[] compressGzip(String str) {
        byte[] bArr;
        int i2 = lastSequence + 49;
        nextSequence = i2 % 128;
        try {
            if (i2 % 2 != 0) {
                bArr = compress(str, GZIPOutputStream.class);
            } else {
                bArr = compress(str, GZIPOutputStream.class);
                Object[] objArr = null;
                int length = objArr.length;
            }
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
        int i4 = nextSequence + 79;
        lastSequence = i4 % 128;
        if (i4 % 2 == 0) {
            return bArr;
        }
        try {
            Object obj = null;
            obj.hashCode();
            return bArr;
        } catch (Throwable th2) {
            throw th2;
        }
    }

    /**
     * Gzip-compresses a byte array; a null array or any exception gives null.
     */
    public static byte[] compressGzip(byte[] bArr) {
        byte[] bArr2;
        int i = nextSequence + 5;
        lastSequence = i % 128;
        try {
            bArr2 = compress(bArr, GZIPOutputStream.class);
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
        int i2 = lastSequence + 51;
        nextSequence = i2 % 128;
        return bArr2;
    }

    /**
     * The given class needs a constructor taking a single InputStream, such as InflaterInputStream
     * or GZIPInputStream. The whole decompressed result is held in memory. A null array returns
     * null, and corrupt data or reflection failures propagate as exceptions.
     */
    public static byte[] decompress(byte[] bArr, Class<? extends InputStream> inputStreamClass) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        try {
            if (bArr != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
                InputStream inputStream = (InputStream) inputStreamClass.getDeclaredConstructor(new Class[]{InputStream.class}).newInstance(new Object[]{byteArrayInputStream});
                // Sized to the compressed length as a first guess; the buffer grows as
                // decompressed data exceeds it.
                ByteArrayOutputStream out = new ByteArrayOutputStream(bArr.length);
                // Data is pulled in 4096-byte chunks; for example 10000 decompressed bytes take
                // three reads of 4096, 4096 and 1808 before read returns -1.
                byte[] temp = new byte[4096];
                try {
                    while (true) {
                        int read = inputStream.read(temp);
                        if (read == -1) {
                            break;
                        }
                        int i = nextSequence + 89;
                        lastSequence = i % 128;
                        if (i % 2 != 0) {
                            out.write(temp, 1, read);
                        } else {
                            out.write(temp, 0, read);
                        }
                    }
                    out.flush();
                } finally {
                    // Closing in finally releases the decompressor even when a read throws.
                    inputStream.close();
                }
                int i2 = nextSequence + 37;
                lastSequence = i2 % 128;
                if (i2 % 2 != 0) {
                    byte[] byteArray = out.toByteArray();
                    try {
                        int i5 = 44 / 0;
                        return byteArray;
                    } catch (Throwable th) {
                        throw th;
                    }
                } else {
                    return out.toByteArray();
                }
            } else {
                int i3 = nextSequence + 107;
                lastSequence = i3 % 128;
                int i4 = lastSequence + 65;
                nextSequence = i4 % 128;
                if (i4 % 2 != 0) {
                    return null;
                }
                try {
                    int i5 = 90 / 0;
                    return null;
                } catch (Throwable th2) {
                    throw th2;
                }
            }
        } catch (Throwable th3) {
            throw th3;
        }
    }

    /**
     * Inflates the bytes and decodes them as a String with the decoded charset name. A null array
     * makes the core method return null, which the String constructor rejects; that exception is
     * caught, so null in gives null out, as does malformed input.
     */
    public static String decompress(byte[] bArr) {
        String str2;
        try {
            byte[] decompressed = decompress(bArr, InflaterInputStream.class);
            str2 = new String(decompressed, decodeString("").intern());
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
        int i2 = lastSequence + 105;
        nextSequence = i2 % 128;
        if (i2 % 2 != 0) {
            return str2;
        }
        try {
            Object[] objArr = null;
            int length = objArr.length;
            return str2;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Gunzips the bytes and decodes them as a String with the decoded charset name; null input,
     * malformed gzip data or any other exception gives null.
     */
    public static String decompressGzip(byte[] bArr) {
        String str2;
        try {
            byte[] decompressed = decompress(bArr, GZIPInputStream.class);
            str2 = new String(decompressed, decodeString("").intern());
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
        int i = nextSequence + 13;
        lastSequence = i % 128;
        return str2;
    }

    /**
     * Gunzips to raw bytes; a null array returns null from the core method, and any exception is
     * turned into null.
     */
    public static byte[] decompressGzipToByteArray(byte[] bArr) {
        byte[] bArr2;
        int i = lastSequence + 71;
        nextSequence = i % 128;
        try {
            bArr2 = decompress(bArr, GZIPInputStream.class);
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
        int i2 = lastSequence + 77;
        nextSequence = i2 % 128;
        return bArr2;
    }

    /**
     * Inflates to raw bytes; a null array and any exception both give null.
     */
    public static byte[] decompressToByteArray(byte[] bArr) {
        byte[] bArr2;
        int i = nextSequence + 125;
        lastSequence = i % 128;
        boolean z = false;
        if (i % 2 != 0) {
            z = true;
        }
        try {
            if (!z) {
                return decompress(bArr, InflaterInputStream.class);
            }
            bArr2 = decompress(bArr, InflaterInputStream.class);
            int i4 = 98 / 0;
            return bArr2;
        } catch (Exception e) {
            decodeString("").intern();
            return null;
        }
    }

    // Decodes an encoded string constant; the first four chars of the transformed buffer are a header.
    private static String decodeString(String str) {
        char[] charArray = null;
        if (str != null) {
            int i = lastSequence + 27;
            nextSequence = i % 128;
            charArray = str.toCharArray();
        }
        // The transform result must hold at least four chars, since the String built below skips
        // four; a shorter buffer makes that constructor throw.
        char[] charArray2 = CryptoUtil.transform(decodeKey, charArray);
        int i2 = 4;
        // Only chars from index 4 onward are rewritten. Each step, counter parity chooses between
        // two update rules, one of which advances by 1 and the other by 90.
        while (i2 < charArray2.length) {
            int i3 = nextSequence + 23;
            lastSequence = i3 % 128;
            if (i3 % 2 == 0) {
                charArray2[i2] = (char) ((charArray2[i2] ^ charArray2[i2 % 4]) ^ ((i2 - 4) * decodeKey));
                i2++;
            } else {
                charArray2[i2] = (char) ((charArray2[i2] & charArray2[i2 - 4]) + ((i2 % 3) & decodeKey));
                i2 += 90;
            }
        }
        String str2 = new String(charArray2, 4, charArray2.length - 4);
        int i4 = nextSequence + 69;
        lastSequence = i4 % 128;
        if (i4 % 2 == 0) {
            return str2;
        }
        try {
            Object[] objArr = null;
            int length = objArr.length;
            return str2;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Run from the static initializer before any other use of decodeKey.
     */
    static void initDecodeKey() {
        decodeKey = -969767051759345653L;
    }
}
