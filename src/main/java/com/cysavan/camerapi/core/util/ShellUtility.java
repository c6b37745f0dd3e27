/*
 * Runs a long-lived child process started through Runtime.exec and exchanges text with it. start
 * opens the process and wraps its input and output streams. run sends one command plus a marker
 * command, then collects output lines until the marker line appears or the stream ends. stop
 * writes a final command and destroys the process. The running flag, the process and both streams
 * are shared instance state, so start must come before run, and after stop every run call fails
 * until start succeeds again.
 */
package com.cysavan.camerapi.core.util;

import android.os.Looper;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShellUtility {
    private Process process = null;
    private DataOutputStream commandWriter = null;
    private BufferedReader outputReader = null;
    private boolean running;

    /**
     * If opening the process or wrapping its streams fails, any partly created process is
     * destroyed and the IOException is rethrown, so running is not set by the failed call.
     */
    public void start() throws IOException {
        try {
            process = Runtime.getRuntime().exec(decodeString(0, '\0', 2).intern(), null);
            commandWriter = new DataOutputStream(process.getOutputStream());
            outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            running = true;
        } catch (IOException e) {
            if (process != null) {
                process.destroy();
            }
            process = null;
            throw e;
        }
    }

    /**
     * Clears running before teardown. A failure while writing the final command goes to
     * CaughtExceptionManager instead of being thrown, so the process is still destroyed and every
     * field is nulled.
     */
    public void stop() {
        running = false;
        if (commandWriter != null) {
            try {
                commandWriter.write(decodeString(2, '\uc820', 6).intern().getBytes(decodeString(8, '\0', 5).intern()));
                commandWriter.flush();
            } catch (IOException e) {
                CaughtExceptionManager.handleException(e);
            }
        }
        if (process != null) {
            process.destroy();
        }
        process = null;
        outputReader = null;
        commandWriter = null;
    }

    /**
     * Returns the output lines of one command. Throws IllegalStateException unless start has
     * succeeded since the last stop, and IllegalAccessException on the main thread, because the
     * read loop blocks until the marker line or end of stream arrives.
     */
    public List<String> run(String command) throws IOException, IllegalAccessException {
        if (!running) {
            throw new IllegalStateException();
        }

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalAccessException();
        }

        long startTime = System.currentTimeMillis();

        decodeString(13, '\ud273', 35).intern();

        List<String> outputBuilder = Collections.synchronizedList(new ArrayList<String>());

        try {
            commandWriter.write(
                    (command + decodeString(48, '\0', 1).intern()).getBytes(decodeString(8, '\0', 5).intern()));
            commandWriter.flush();
            // Writes the end marker command so the output of the command can be delimited
            commandWriter.write(decodeString(49, '\u0220', 17).intern().getBytes(decodeString(8, '\0', 5).intern()));
            commandWriter.flush();
        } catch (IOException e) {
            if (e.getMessage().contains(decodeString(66, '\uaba9', 5).intern())) {
                CaughtExceptionManager.handleException(e);
                decodeString(71, '\u6b28', 22).intern();
            } else {
                throw e;
            }
        }

        // A null line means the process closed its output. A read error is logged and ends
        // collection, so the caller can receive a partial list.
        while (true) {
            String line;
            try {
                if ((line = outputReader.readLine()) == null) {
                    break;
                }
                // Stops at the end marker line
                if (line.equals(decodeString(93, '\ubf10', 9).intern())) {
                    break;
                }
                outputBuilder.add(line);
            } catch (IOException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(102, '\0', 21).intern();
                break;
            }
        }

        decodeString(123, '\u2f74', 39).intern();
        String.valueOf(System.currentTimeMillis() - startTime);
        return outputBuilder;
    }

    static {
        ShellUtility.initDecodeTables();
        new Logger();
    }

    /**
     * Sets the key and table that decodeString reads. The static initializer calls it before any
     * instance can exist.
     */
    static void initDecodeTables() {
        decodeKey = -1401245295266134072L;
        decodeTable = new char[]{};
    }

    private static char[] decodeTable;
    private static long decodeKey;

    // Decodes a string stored in decodeTable, starting at idx, with the given length
    private static String decodeString(int idx, char xor, int length) {
        char[] decodedChars = new char[length];
        for (int i = 0; i < length; i++) {
            char encoded = decodeTable[idx + i];
            // Each character is XORed with decodeKey times its position and with the per-string
            // xor value, then truncated to a char.
            char decoded = (char) (encoded ^ (decodeKey * i) ^ xor);
            decodedChars[i] = decoded;
        }
        return new String(decodedChars);
    }
}
