/*
 * Holds one timestamp fixed at construction and exposes it through getTimeStamp, asMap and
 * toString. Each method updates this class's own static stateA and stateB the same way: one
 * counter plus a constant, modulo 128, goes into the other, and the sum's parity picks a switch
 * branch. toString prefixes the timestamp with text from a local XOR decoder that runs KeyMixer on
 * a key and a vector for every character.
 */
package com.cysavan.camerapi;

import com.support.cipher.KeyMixer;

import java.util.Map;

final class TimedRecord implements MapExportable<String,Object> {
    
    /**
     * Set once by the constructor; no method here changes it.
     */
    private long timeStamp = 0L;
    
    TimedRecord(long time) {
        timeStamp = time;
    }
    final long getTimeStamp() {
        long val0;
        // With stateA at its initial 1, 1 + 7 = 8 is even, which selects 10, and that arm reads
        // the field.
        int val2 = stateA+7;
        stateB = val2 % 128;
        switch (val2 % 2 != 0 ? 28 : 10)
        {
            case 10:
                val0 = timeStamp;
                break;
            default:
                // dead code
                val0 = timeStamp;
                try {
                    int num = 86 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
        val2 = stateA+43;
        stateB = val2 % 128;
        switch (val2 % 2 != 0 ? 53 : 63)
        {
            case 63:
                return val0;
            default:
                // dead code
                try {
                    int num = 26 / 0;
                    return val0;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    
    /**
     * With the initial counters, 1 + 5 = 6 is even, so 91 skips the first block. Then stateB 6
     * plus 109 gives 115, which is odd, so 95 returns null; callers must handle a null map.
     */
    @Override public final Map<String, Object> asMap() {
        int val2 = stateA+5;
        stateB = val2 % 128;
        switch (val2 % 2 != 0 ? 88 : 91)
        {
            case 88:
                // dead code
                try {
                    ((TimedRecord) null).superHashCode();
                } catch (Throwable th) {
                    throw th;
                }
            default: 
        }
        val2 = stateB+109;
        stateA = val2 % 128;
        switch (val2 % 2 == 0 ? 23 : 95)
        {
            case 95:
                return null;
            default:
                // dead code
                try {
                    int val0 = 53 / 0;
                    return null;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    
    /**
     * Concatenates decoded text, the timestamp in decimal and a closing brace.
     */
    @Override public final String toString() {
        String ret = decryptString("",(char)0,"",0,"").intern()+timeStamp+'}';
        int val = stateA+43;
        stateB = val % 128;
        switch (val % 2 == 0 ? 1 : 0)
        {
            case 1:
                return ret;
            default:
                // dead code
                try {
                    ((TimedRecord) null).superHashCode();
                    return ret;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    
    // Decodes an obfuscated string by XOR with a key stream that is advanced for every character
    private static String decryptString(String ivText, char keyMask, String keyText, int ivShift, String dataText)
    {
        final char[] buffer = (char[])((dataText!=null)?dataText.toCharArray():dataText);
        char[] key = (char[])((keyText!=null)?keyText.toCharArray():keyText);
        char[] iv = null;
        if (ivText != null)
        {
            int value = stateB+19;
            stateA = value % 128;
            iv = ivText.toCharArray();
        }
        
        // The working copies get mixed, not the arrays built from the arguments. The first key
        // char is XORed with keyMask and the third vector char is raised by ivShift, so the key
        // needs at least one char and the vector at least three.
        final char[] cipherKey = key.clone();
        final char[] cipherVector = iv.clone();
        cipherKey[0] = (char)(cipherKey[0]^keyMask);
        cipherVector[2] += (char)ivShift;
        char[] temp = new char[buffer.length];
        int value = stateB+65;
        stateA = value % 128;
        switch (value % 2)
        {
            case 0:
            default:
        }
        // KeyMixer.mix is called on the same key and vector arrays with position x before
        // character x is decoded. The index (x+3)%4 runs through 0..3, so any non-empty input
        // needs a key of at least four chars.
        for (int x = 0; x < buffer.length; x++)
        {
            int step = stateB+41;
            stateA = step % 128;
            KeyMixer.mix(cipherKey,cipherVector,x);
            // keyLong widens the XOR to long; the char cast keeps only the low 16 bits.
            temp[x] = (char)(buffer[x]^cipherKey[(x+3)%4]^keyLong^keyInt^keyChar);
        }
        return new String(temp);
    }
    
    /**
     * Gives Object's identity hash for this instance.
     */
    private int superHashCode() {
        return super.hashCode();
    }
    
    private static long keyLong;
    private static int stateA = 1; 
    private static int stateB = 0;
    private static char keyChar = '\u3380';
    private static int keyInt;
}
