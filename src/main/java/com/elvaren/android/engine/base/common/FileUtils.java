/*
 * Static helpers that check, size, read and write files by path. Reading loads the whole file into
 * a heap ByteBuffer set to native byte order. Writing sends a buffer's remaining bytes to a file.
 * Both print I/O exceptions rather than throw them.
 */
package com.elvaren.android.engine.base.common;

import com.elvaren.base.util.Log2.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static boolean fileExists(String filePath) {
        boolean exists = false;
        // A null path is logged and reported as missing instead of reaching the File constructor.
        if(filePath == null) {
            Logger2.e("isFileExists:path:null");
            return false;
        } else {
            File f = new File(filePath);
            exists = f.exists();
        }
        return exists;
    }

    public static ByteBuffer readFileToBuffer(String filePath) {
        ByteBuffer buffer = null;
        RandomAccessFile file;

        try {
            file = new RandomAccessFile(filePath, "r");
            FileChannel inChannel = file.getChannel();
            // Sizes the buffer to the whole file length as reported by the channel, and fills it
            // with a single read.
            buffer = ByteBuffer.allocate((int) inChannel.size());
            inChannel.read(buffer);
            // Flip sets the limit to the bytes read and the position to 0, so callers can read
            // from the start.
            buffer.flip();
            inChannel.close();
            file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If opening or reading fails before the buffer is allocated, buffer is still null here
        // and null is returned.
        if (buffer == null) {
            return null;
        }
        // order() changes this same buffer in place and returns it.
        return buffer.order(ByteOrder.nativeOrder());
    }

    public static boolean writeBufferToFile(ByteBuffer buffer, String filePath) {
        try {
            // FileOutputStream creates the file or truncates an existing one; the write copies
            // from the buffer's position up to its limit and advances the position.
            FileOutputStream out = new FileOutputStream(filePath);
            FileChannel outChannel = out.getChannel();
            outChannel.write(buffer);
            outChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static long getFileLength(String filePath) {
        File f = new File(filePath);

        if(f.exists()) {
            return f.length();
        }


        // Returning -1 tells a missing file apart from an existing empty one, whose length is 0.
        return -1;
    }
}
