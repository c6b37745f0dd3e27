/*
 * Holds a process's name, uid, pid and creation time and exposes them as a map for MapProvider
 * callers. Identity is name plus uid only: equals and hashCode ignore pid, createdAt and
 * expiryTime. asMap reports pid but not uid, while equality uses uid but not pid. Serialization
 * uses default field handling, so the static key and counters are not written.
 */
package com.cysavan.camerapi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

final class ProcessInfo implements MapProvider<String, Object>, Serializable {
    private static long key = -5590236687408623989L;
    private static int counterA = 1;
    private static int counterB = 0;
    /**
     * Never assigned in this class, so asMap reports 0 unless other code in the package sets it.
     */
    protected long expiryTime;
    private String name;
    private int uid;
    private int pid;
    private long createdAt;

    public final String getName() {
        String str;
        int b = counterB + 7;
        counterA = b % 128;
        if ((b % 2 == 0 ? 7 : 'T') != 7) {
            str = this.name;
        } else {
            str = this.name;
            int i = ((Object[]) null).length;
        }
        return str;
    }

    public final int getUid() {
        int i;
        int b = counterB + 57;
        counterA = b % 128;
        if ((b % 2 == 0 ? '@' : 24) != '@') {
            i = this.uid;
        } else {
            i = this.uid;
            int i2 = 78 / 0;
        }
        b = counterB + 79;
        counterA = b % 128;
        b %= 2;
        return i;
    }

    /**
     * expiryTime is left at its default here. A null name is stored, but equals and hashCode would
     * then throw NullPointerException.
     */
    ProcessInfo(String str, int i, int i2, long j) {
        this.name = str;
        this.uid = i;
        this.pid = i2;
        this.createdAt = j;
    }

    @Override
    public final Map<String, Object> asMap() {
        // A new map is built on each call, so callers can change it without touching this record.
        AbstractMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(decode("").intern(), this.name);
        hashMap.put(decode("").intern(), Integer.valueOf(this.pid));
        hashMap.put(decode("").intern(), Long.valueOf(this.createdAt));
        hashMap.put(decode("").intern(), Long.valueOf(this.expiryTime));
        int b = counterA + 115;
        counterB = b % 128;
        if (b % 2 != 0) {
            try {
                ((ProcessInfo) null).superHashCode();
                return hashMap;
            } catch (Throwable th) {
                throw th;
            }
        }
        return hashMap;
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        int b = counterA + 33;
        counterB = b % 128;
        if ((b % 2 != 0 ? '5' : ',') != ',') {
            // Default serialization writes name, uid, pid, createdAt and expiryTime.
            objectOutputStream.defaultWriteObject();
            int i = ((Object[]) null).length;
            return;
        }
        objectOutputStream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        int b = counterB + 91;
        counterA = b % 128;
        b %= 2;
        objectInputStream.defaultReadObject();
        int b2 = counterA + 43;
        counterB = b2 % 128;
        if ((b2 % 2 != 0 ? 'a' : 7) == 'a') {
            int i = ((Object[]) null).length;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        int b = counterB + 69;
        counterA = b % 128;
        if (b % 2 == 0) {
            int i = 15 / 0;
        }
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means only exact ProcessInfo instances
        // can be equal.
        if ((obj != null ? 'U' : 27) != 'U' || getClass() != obj.getClass()) {
            b = counterB + 103;
            counterA = b % 128;
            b %= 2;
            return false;
        }
        ProcessInfo processInfo = (ProcessInfo) obj;
        // Both uid and name must match.
        if (this.uid == processInfo.uid && (this.name.equals(processInfo.name) ? 'O' : 'U') == 'O') {
            b = counterB + 115;
            counterA = b % 128;
            b %= 2;
            return true;
        }
        b = counterB + 111;
        counterA = b % 128;
        if ((b % 2 != 0 ? null : Integer.valueOf(1)) == null) {
            return false;
        }
        int i = 2 / 0;
        return false;
    }

    @Override
    public final int hashCode() {
        int b = counterA + 119;
        counterB = b % 128;
        b %= 2;
        // This uses the same two fields as equals, so equal records hash equal; a name hash of 10
        // and uid 1000 gives 10 * 31 + 1000 = 1310.
        b = (this.name.hashCode() * 31) + this.uid;
        int b2 = counterB + 53;
        counterA = b2 % 128;
        b2 %= 2;
        return b;
    }

    // Decodes an encrypted string constant; the first char is the key.
    private static String decode(String str) {
        Object chars = str;
        int b = counterA + 95;
        counterB = b % 128;
        b %= 2;
        if (str != null) {
            b = counterB + 41;
            counterA = b % 128;
            chars = str.toCharArray();
            if (b % 2 == 0) {
                int i = 30 / 0;
            }
        }
        char[] cArr = (char[]) chars;
        char c = cArr[0];
        // The key char is dropped, so the output is one char shorter than the input; an empty
        // input makes cArr[0] throw.
        char[] cArr2 = new char[cArr.length - 1];
        int i = 1;
        while ((i < cArr.length ? '8' : ';') != ';') {
            b = counterB + 1;
            counterA = b % 128;
            b %= 2;
            // Each char is XORed with i times the key char and with key, and the char cast keeps
            // only the low 16 bits, so position 2 uses 2 * c.
            cArr2[i - 1] = (char) (int) (cArr[i] ^ i * c ^ key);
            i++;
            b = counterB + 69;
            counterA = b % 128;
            b %= 2;
        }
        return new String(cArr2);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
