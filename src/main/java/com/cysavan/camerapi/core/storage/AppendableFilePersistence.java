/*
 * Stores a list of T values in an appendable file as serialized records, each followed by a
 * one-byte delimiter, and reads them back by splitting the file bytes on that delimiter.
 * Construction requires a file and a serializer. append(List) hands each element to append(T),
 * which serializes it and passes the bytes plus the delimiter to the file. read loads the whole
 * file and deserializes each delimiter-terminated slice, while delete, timestamp and size defer to
 * the file.
 */
package com.cysavan.camerapi.core.storage;

import com.guard.crypto.CharBlockCipher;
import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.io.IAppendableFile;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.ISerialize;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 파일 기반 리스트 로컬 저장소.
 */
public class AppendableFilePersistence<T> implements IAppendablePersistence<T> {
    /**
     * The four key characters are set once by initUnscrambleKeys and are passed in this order to
     * CharBlockCipher.decrypt by unscrambleText.
     */
    private static char keyWord0;
    private static char keyWord1;
    private static char keyWord2;
    private static char keyWord3;
    protected static final ILogger logger;

    static void initUnscrambleKeys() {
        keyWord2 = '\u67b9';
        keyWord3 = '\u1057';
        keyWord1 = '\u14b6';
        keyWord0 = '\uf58e';
    }

    static {
        // The keys are set before anything else in the static initializer, because every text
        // built by unscrambleText reads them.
        initUnscrambleKeys();
        logger = new Logger();
    }

    protected IAppendableFile file;
    protected ISerialize<T> serializer;
    /**
     * The delimiter is cast to byte when written but compared as a char against each byte when
     * read, so splitting matches only for values 0 to 127; for example, '\n' is written as byte 10
     * and matched as 10.
     */
    protected final char delimeter;

    /**
     * 생성자.
     * @param file 로컬 파일
     * @param serializer 시리얼라이저
     * @param delimeter 데이터 구분자
     */
    public AppendableFilePersistence(IAppendableFile file, ISerialize<T> serializer, char delimeter) {

        // Only the file and the serializer are required; any char is accepted as the delimiter.
        if (file == null || serializer == null) {
            throw new NullPointerException(unscrambleText("".intern()));
        }
        this.file = file;
        this.serializer = serializer;
        this.delimeter = delimeter;
    }

    @Override
    public void append(List<T> list) throws SerializeException, IOException {
        // message and path are evaluated without being logged
        unscrambleText("").intern();
        file.filePath();
        if (list == null) {
            throw new NullPointerException(unscrambleText("").intern());
        }
        // Elements are written one by one through append(T), so a null element throws
        // NullPointerException after the earlier elements have already been written.
        for (int i = 0; i < list.size(); i++) {
            append(list.get(i));
        }
    }

    @Override
    public void append(T data) throws SerializeException, IOException {
        // message and path are evaluated without being logged
        unscrambleText("").intern();
        file.filePath();
        if (data == null) {
            throw new NullPointerException(unscrambleText("").intern());
        }
        byte[] bytes = serializer.toBytes(data);
        // When the serializer returns null, nothing is written, not even a delimiter, so that
        // value leaves no record in the file.
        if (bytes != null) {
            file.append(bytes, (byte) delimeter);
        }
    }

    @Override
    public List<T> read() throws FileNotFoundException, SerializeException {
        List<T> list = new ArrayList<T>();
        // message and path are evaluated without being logged
        unscrambleText("").intern();
        file.filePath();
        if (!file.exists()) {
            throw new FileNotFoundException(unscrambleText("").intern() + file.filePath());
        }
        byte[] data = file.readBytes();
        // A null byte array yields null rather than an empty list, so callers must handle both
        // outcomes.
        if (data == null) {
            unscrambleText("").intern();
            file.filePath();
            return null;
        }

        // Only slices that end in a delimiter become elements. With delimiter '\n', the bytes A B
        // \n C \n D give the slices [A,B] and [C], and D is dropped. Two adjacent delimiters pass
        // an empty slice to fromBytes.
        for (int i = 0, elementStart = 0; i < data.length; i++) {
            if (data[i] == delimeter) {
                byte[] elementBytes = Arrays.copyOfRange(data, elementStart, i);
                T t = serializer.fromBytes(elementBytes);
                list.add(t);
                elementStart = i + 1;
            }
        }

        return list;
    }

    @Override
    public void delete() {
        // Nothing happens when the file is absent. An IOException from deleteFile goes to
        // CaughtExceptionManager and is not rethrown.
        if (file.exists()) {
            try {
                // message and path are evaluated without being logged
                unscrambleText("").intern();
                file.filePath();
                file.deleteFile();
            } catch (IOException e) {
                CaughtExceptionManager.handleException(e);
                unscrambleText("").intern();
                file.filePath();
            }
        }
    }

    @Override
    public long lastSavedTimestamp() {
        return file.lastModified();
    }

    @Override
    public long getFileSize() {
        // A null file and a missing file both report a size of 0.
        if (file == null) {
            return 0L;
        }

        if (file.exists()) {
            return file.getFileSize();
        }

        return 0L;
    }


    // decodes two characters at a time; the first decoded character holds the text length
    private static String unscrambleText(String string) {
        char[] encoded = string == null ? null : string.toCharArray();
        char[] decoded = new char[encoded.length];
        char[] block = new char[2];

        for (int pos = 0; pos < encoded.length; pos += 2) {
            block[0] = encoded[pos];
            block[1] = encoded[pos + 1];
            CharBlockCipher.decrypt(block, keyWord0, keyWord1, keyWord2, keyWord3);
            decoded[pos] = block[0];
            decoded[pos + 1] = block[1];
        }

        // The first decoded char is the count of chars taken from index 1 onward, so the text is
        // at most one char shorter than the input; a decoded first char of 3 keeps chars 1 to 3.
        char length = decoded[0];
        return new String(decoded, 1, length);
    }
}
