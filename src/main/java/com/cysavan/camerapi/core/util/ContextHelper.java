package com.cysavan.camerapi.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.cipher.crypto.CharCipher;

public final class ContextHelper implements IContext {

    private static int nextSequence = 1;
    private static int lastSequence = 0;


    private static char[] alphabet = new char[0];
    private static char offsetChar = '\u0005';

    private ActivityManager activityManager;
    private ContextWrapper contextWrapper;

    public ContextHelper(Context context) {
        try {
            this.contextWrapper = new ContextWrapper(context.getApplicationContext());
            String decodeStr = decodeString("", 8, (byte) 97).intern();
            try {
                this.activityManager = (ActivityManager) Class.forName(decodeString("", 23, (byte) 118).intern()).getMethod(decodeString("", 16, (byte) 119).intern(), String.class).invoke(context, new Object[]{decodeStr});
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final ContextWrapper getContext() {
        int i = lastSequence + 79;
        nextSequence = i % 128;
        int i2 = i % 2;
        ContextWrapper contextWrapper2 = this.contextWrapper;
        int i3 = lastSequence + 23;
        nextSequence = i3 % 128;
        return contextWrapper2;
    }

    @Override
    public final ActivityManager getActivityManager() {
        int i = lastSequence + 105;
        nextSequence = i % 128;
        int i2 = i % 2;
        ActivityManager activityManager2 = this.activityManager;
        int i3 = lastSequence + 63;
        nextSequence = i3 % 128;
        if (i3 % 2 == 0) {
            int hashCode = ((Object) null).hashCode();
        }
        return activityManager2;
    }

    @Override
    public final PackageManager getPackageManager() {
        int i = lastSequence + 91;
        nextSequence = i % 128;
        int i2 = i % 2;
        PackageManager packageManager = this.contextWrapper.getPackageManager();
        int i3 = nextSequence + 39;
        lastSequence = i3 % 128;
        return packageManager;
    }

    // Decodes an encoded string constant pairwise against the alphabet grid.
    private static String decodeString(String str, int length, byte offset) {
        char[] chars;
        if (str == null) {
            chars = null;
        } else {
            chars = str.toCharArray();
        }

        char[] alpha = ContextHelper.alphabet;
        final char symbol = ContextHelper.offsetChar;

        char[] out = new char[length];

        int nIdx = length;

        if ((nIdx % 2) != 0) {
            nIdx--;
            out[nIdx] = (char) (chars[nIdx] - offset);
        }
        if (nIdx > 1) {
            final  int nA = lastSequence + 25;
            nextSequence = nA % 128;
            for(int i=0; i<nIdx; i += 2) {
                char chNxt1 = chars[i];
                char chNxt2 = chars[i+1];

                if(chNxt1 == chNxt2) {
                    final  int nB = nextSequence + 121;
                    lastSequence = nB % 128;
                    out[i] = (char) (chNxt1 - offset);
                    out[i + 1] = (char) (chNxt2 - offset);
                } else {
                    int r1 = CharCipher.row(chNxt1, symbol);
                    int c1 = CharCipher.column(chNxt1, symbol);
                    int r2 = CharCipher.row(chNxt2, symbol);
                    int c2 = CharCipher.column(chNxt2, symbol);

                    if(c1 == c2) {
                        r1 = CharCipher.inverse(r1, symbol);
                        r2 = CharCipher.inverse(r2, symbol);

                        c1 = CharCipher.index(r1, c1, symbol);
                        c2 = CharCipher.index(r2, c2, symbol);

                        out[i] = alpha[c1];
                        out[i + 1] = alpha[c2];
                        final  int nC = nextSequence + 81;
                        lastSequence = nC % 128;
                    } else if(r1 != r2) {
                        int old1 = c1;
                        c1 = CharCipher.index(r1, c2, symbol);
                        c2 = CharCipher.index(r2, old1, symbol);

                        out[i] = alpha[c1];
                        out[i + 1] = alpha[c2];
                    } else {
                        c1 = CharCipher.inverse(c1, symbol);
                        c2 = CharCipher.inverse(c2, symbol);

                        r1 = CharCipher.index(r1, c1, symbol);
                        r2 = CharCipher.index(r2, c2, symbol);

                        out[i] = alpha[r1];
                        out[i + 1] = alpha[r2];
                    }
                }
            }
        }

        return new String(out);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
