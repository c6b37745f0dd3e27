package com.cysavan.camerapi.core.io;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.Exceptions.SecureUtilityException;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.security.ISecureUtility;
import com.cysavan.camerapi.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

public class SecuredFile implements IFile{
    // Fields
    private final String path;
    private ISecureUtility secureUtility;

    public SecuredFile(final String path, final String masterKey) throws NullPointerException {
        if (path == null) {
            throw new NullPointerException(decodeString(0, '\u0000', 43).intern());
        }

        this.path = path;

        // Create the secure utility object
        secureUtility = new SecureUtility(masterKey);
    }

    /**
     * Returns the file path of this SecuredFile
     */
    @Override
    public String filePath() {
        return path;
    }

    /**
     * Reads the File, decrypts the content, and returns it
     */
    @Override
    public String read() throws SecureUtilityException {
        File inputFile = new File(path);
        // Message is decoded but not used further
        decodeString(43, '\u0000', 17).intern();
        char[] buffer = new char[(int) inputFile.length()];

        // The reader and inputStream start out as null
        Reader reader = null;
        Writer writer;
        InputStream inputStream = null;

        try {
            // Create the input stream
            inputStream = new FileInputStream(inputFile);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            // Create the string writer to read the data in
            writer = new StringWriter();

            int numRead;
            while ((numRead = reader.read(buffer)) > 0) {
                // Write the chunk to the writer
                writer.write(buffer, 0, numRead);
            }

            // Close the reader and input stream then return the decrypted data
            reader.close();
            inputStream.close();

            String decryptedString = secureUtility.decrypt(writer.toString());
            decodeString(60, '\u0000', 29).intern();
            return decryptedString;
        } catch (IOException e) {
            // Process the error
            CaughtExceptionManager.handleException(e);
            decodeString(89, '\u0000', 37).intern();

            // It was unsuccessful
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    // Ignored
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    // Ignored
                }
            }
        }
    }

    /**
     * Reads the File into a byte[]
     */
    @Override
    public byte[] readBytes() throws FileNotFoundException {
        File inputFile = new File(path);
        // Message is decoded but not used further
        decodeString(126, '\u866f', 22).intern();

        int byteRead;
        int byteLeft = byteRead = (int) inputFile.length();
        byte[] byteBuffer = new byte[byteRead];
        byte[] buffer = new byte[byteRead];

        // Initialize the inputStream variable
        InputStream inputStream = new FileInputStream(inputFile);

        try {
            // The first read goes straight into byteBuffer
            byteLeft = byteRead - (byteRead = inputStream.read(byteBuffer, 0, byteRead));
            while (byteRead > 0 && byteLeft > 0) {
                // Read the next amount of data
                byteRead = inputStream.read(buffer, 0, byteLeft);

                // Add the read data to byteBuffer
                System.arraycopy(buffer, 0, byteBuffer, byteBuffer.length - byteLeft, byteRead);

                // Decrease the byteLeft by what was read
                byteLeft = byteLeft - byteRead;
            }
            inputStream.close();

            // Return the decrypted data
            return secureUtility.decrypt(byteBuffer);
        } catch (IOException exception) {
            CaughtExceptionManager.handleException(exception);
            decodeString(148, '\u8e40', 44).intern();
        } finally {
            // Close the input stream if not null
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    // Ignored
                }
            }
        }
        return null;
    }

    /**
     * Saves String to disk
     */
    @Override
    public void save(String data) throws IOException {
        // Message is decoded but not used further
        decodeString(192, '\u652f', 18).intern();

        PrintStream printStream = null;

        File outputFile = new File(path);
        try {
            decodeString(210, '\u0000', 35).intern();
            printStream = new PrintStream(new FileOutputStream(outputFile));
            printStream.print(secureUtility.encrypt(data));
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(245, '\u4037', 52).intern();
            throw e;
        } finally {
            if (printStream != null) {
                printStream.close();
            }
        }
    }

    /**
     * Saves byte[] to disk
     */
    @Override
    public void save(byte[] data, int offset, int chunkSize) throws IOException {
        // Message is decoded but not used further
        decodeString(297, '\u4851', 22).intern();

        FileOutputStream fileOutputStream = null;

        File outputFile = new File(path);
        try {
            decodeString(210, '\u0000', 35).intern();
            fileOutputStream = new FileOutputStream(outputFile);
            byte[] encryptedData = secureUtility.encrypt(Arrays.copyOfRange(data, offset, offset + chunkSize));
            fileOutputStream.write(encryptedData, 0, encryptedData.length);
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(245, '\u4037', 52).intern();
            throw e;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Deletes a file from the disk
     */
    @Override
    public void deleteFile() throws IOException {
        // Message is decoded but not used further
        decodeString(319, '\u2ed6', 23).intern();
        File file = new File(path);
        if (file.exists()) {
            decodeString(342, '\u29c5', 35).intern();

            // Delete the file
            file.delete();
        } else {
            decodeString(377, '\u0920', 52).intern();
            throw new IOException(decodeString(429, '\u0000', 14).intern());
        }
    }

    /**
     * Checks if the file exists on the disk then return a boolean value
     */
    @Override
    public boolean exists() {
        // Message is decoded but not used further
        decodeString(443, '\u3293', 19).intern();
        return new File(path).exists();
    }

    @Override
    public long lastModified() {
        try {
            return new File(path).lastModified();
        } catch (Exception error) {
            CaughtExceptionManager.handleException(error);
            return 0; // return 0 if the last modified time could not be determined
        }
    }
    
    // Xor Start
    private static long xorKey;
    private static char[] encodedChars;

    static {
        initKeys();
        new Logger();
    }

    private static String decodeString(int offset, char sub, int length) {
        char[] buf = new char[length];
        int i = 0;
        while (i < length) {
            buf[i] = (char) (encodedChars[offset + i] ^ (i * xorKey) ^ sub);
            i++;
        }
        return new String(buf);
    }

    static void initKeys() {
        xorKey = -9099189662730047769L;
        encodedChars = new char[]{};
    }

    // Xor end
}
