package com.cysavan.camerapi;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.crypto.table.Cipher;
import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.IContext;

final class DisplayInfoProvider extends BaseOperation {
    private static char[] lookupChars;
    private static char decodeKey;
    private static int flowCounter;
    private static int flowState;
    private final String appIdText = decodeString("", 4, (byte) 33).intern();

    static {
        flowState = 1;
        initTables();
        new Logger();
        flowState = (flowCounter + 101) % 128;
    }
    
    @Override
    final int getAppId() {
        flowCounter = (flowState + 83) % 128;
        int appId = Integer.valueOf(decodeString("", 4, (byte) 33).intern()).intValue();
        int next = flowCounter + 1;
        flowState = next % 128;
        if (next % 2 == 0) {
            // deliberately throws a NullPointerException on this branch
            ((DisplayInfoProvider) null).superHashCode();
        }
        return appId;
    }
    
    @Override
    final MapExportable createSession() {
        int state = flowState + 49;
        flowCounter = state % 128;
        MappedRecord record;
        if (state % 2 != 0) {
            record = buildDisplayInfo(getIContext());
            // deliberately throws an ArithmeticException on this branch
            int trap = 95 / 0;
        } else {
            record = buildDisplayInfo(getIContext());
        }
        return record;
    }
    
    @Override
    protected final String getStoragePath () {
        String path = ContextStorage.getBaseDirectory(getContext()) +
                decodeString("", 1, (byte) 126).intern() +
                decodeString("", 4, (byte) 33).intern() +
                decodeString("", 4, (byte) 82).intern();
        flowCounter = (flowState + 123) % 128;
        return path;
    }
    
    @Override
    protected final String getEncryptionKey () {
        flowState = (flowCounter + 83) % 128;
        String key = decodeString("", 13, (byte) 30).intern();
        int next = flowCounter + 99;
        flowState = next % 128;
        if (next % 2 == 0) {
            // deliberately throws an ArithmeticException on this branch
            int trap = 63 / 0;
        }
        return key;
    }
    
    private static MappedRecord buildDisplayInfo (IContext ic) {
        try {
            MappedRecord res = new MappedRecord();
            Resources rsrc = ic.getContext().getResources();
            DisplayMetrics dm = rsrc.getDisplayMetrics();
            int azimuth = rsrc.getConfiguration().orientation;
            String pos = decodeString("", 9, (byte) 37).intern();
            if(azimuth == Configuration.ORIENTATION_LANDSCAPE) {
                pos = decodeString("", 9, (byte) 37).intern();
            } else if(azimuth == Configuration.ORIENTATION_PORTRAIT) {
                int state = flowState + 119;
                flowCounter = state % 128;
                pos = (state % 2 != 0 ? decodeString("", 84, (byte) 54)
                        : decodeString("", 8, (byte) 94)).intern();
            }
            res.label = pos;
            double wWidth = dm.widthPixels / dm.xdpi;
            double wHeight = dm.heightPixels / dm.ydpi;
            long diagonalLong = Math.round(
                    Math.sqrt(Math.pow(wWidth, 2) +
                            Math.pow(wHeight, 2)) * 10);
            double diagonal = diagonalLong;
            diagonal = diagonal / 10;
            wWidth = Math.round(wWidth * 100);
            wWidth = wWidth / 100;
            wHeight = Math.round(wHeight * 100);
            wHeight = wHeight / 100;
            res.secondValue = wHeight;
            res.firstValue = wWidth;
            res.thirdValue = diagonal;
            String msg = decodeString("", 43, (byte) 73).intern();
            Object[] vals = {Double.valueOf(diagonal).toString(), Double.valueOf(wWidth).toString(),
                    Double.valueOf(wHeight).toString()};
            flowCounter = (flowState + 15) % 128;
            return res;
        } catch (Throwable e) {
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decodeString("", 25, (byte) 123).intern();
            return null;
        }
    }
    
    // Decodes an obfuscated string pairwise through the lookup table.
    private static String decodeString(String args, int limit, byte key) {
        flowCounter = (flowState + 107) % 128;
        char[] chars = null;
        if (args != null) chars = args.toCharArray();
        char[] encChars = chars;
        char[] decChars = DisplayInfoProvider.lookupChars;
        char decKey = DisplayInfoProvider.decodeKey;
        char[] finalChars = new char[limit];
        if (limit % 2 != 0) {
            --limit;
            finalChars[limit] = (char) (encChars[limit] - key);
        }
        if (limit > 1) {
            for (int pos = 0; pos < limit; pos += 2) {
                flowCounter = (flowState + 49) % 128;
                if (encChars[pos] == encChars[pos + 1]) {
                    int state = flowCounter + 51;
                    flowState = state % 128;
                    if (state % 2 == 0) {
                        finalChars[pos] = (char) (encChars[pos] >> key);
                        finalChars[pos] = (char) (encChars[pos + 1] - key);
                    } else {
                        finalChars[pos] = (char) (encChars[pos] - key);
                        finalChars[pos + 1] = (char) (encChars[pos + 1] - key);
                    }
                } else {
                    int aa = Cipher.rowOf(encChars[pos], decKey);
                    int aNum = Cipher.columnOf(encChars[pos], decKey);
                    int bb = Cipher.rowOf(encChars[pos + 1], decKey);
                    int bNum = Cipher.columnOf(encChars[pos + 1], decKey);
                    if (aNum == bNum) {
                        int vala = Cipher.shift(aa, decKey);
                        int vale = Cipher.shift(bb, decKey);
                        aa = Cipher.indexOf(vala, aNum, decKey);
                        bb = Cipher.indexOf(vale, bNum, decKey);
                        finalChars[pos] = decChars[aa];
                        finalChars[pos + 1] = decChars[bb];
                    } else if (aa == bb) {
                        aNum = Cipher.shift(aNum, decKey);
                        bNum = Cipher.shift(bNum, decKey);
                        aa = Cipher.indexOf(aa, aNum, decKey);
                        bb = Cipher.indexOf(bb, bNum, decKey);
                        finalChars[pos] = decChars[aa];
                        finalChars[pos + 1] = decChars[bb];
                    } else {
                        aa = Cipher.indexOf(aa, bNum, decKey);
                        bb = Cipher.indexOf(bb, aNum, decKey);
                        finalChars[pos] = decChars[aa];
                        finalChars[pos + 1] = decChars[bb];
                    }
                }
                flowState = (flowCounter + 1) % 128;
            }
        }
        return new String(finalChars);
    }
    
    static void initTables() {
        lookupChars = new char[]{};
        decodeKey = '\u0007';
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
