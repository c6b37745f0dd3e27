package com.cysavan.camerapi;

import com.crypto.strings.KeyStream;
import com.cysavan.camerapi.core.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

final class PackageRequirement implements Serializable {
    private static int scrambleA;
    private static long scrambleB;
    private static int counterA = 1;
    private static char mask = '\u07af';
    private static int counterB = 0;
    private final List<ActionLog> features;
    private final String packageName;
    private final int orientation;
    private String minVersion;

    PackageRequirement(Builder builder) {
        this.packageName = builder.packageName;
        this.minVersion = builder.version;
        this.orientation = builder.orientation;
        this.features = builder.features;
    }

    final String getPackageName() {
        int b = counterA + 65;
        counterB = b % 128;
        b %= 2;
        String str = this.packageName;
        b = counterB + 71;
        counterA = b % 128;
        b %= 2;
        return str;
    }

    final int getOrientation() {
        int b = counterB + 7;
        counterA = b % 128;
        b %= 2;
        int i = this.orientation;
        b = counterB + 65;
        counterA = b % 128;
        if ((b % 2 == 0 ? 'R' : 21) != 'R') {
            return i;
        }
        try {
            int i2 = 98 / 0;
            return i;
        } catch (Throwable th) {
            throw th;
        }
    }

    final List<ActionLog> getFeatures() {
        int b = counterA + 55;
        counterB = b % 128;
        b %= 2;
        List<ActionLog> l = this.features;
        b = counterA + 105;
        counterB = b % 128;
        if ((b % 2 != 0 ? 'L' : 27) != 'L') {
            return l;
        }
        try {
            ((PackageRequirement) null).superHashCode();
            return l;
        } catch (Throwable th) {
            throw th;
        }
    }

    final boolean isVersionAtLeast(String str) {
        int b;
        if ((str != null ? 13 : 'G') != 'G' && (this.minVersion != null ? '\\' : 'U') != 'U' && (!this.minVersion.isEmpty() ? 'U' : '8') != '8') {
            b = counterB + 89;
            counterA = b % 128;
            b %= 2;
            String str2 = this.minVersion;
            String[] fastSplit = Utility.fastSplit(str, '.');
            String[] fastSplit2 = Utility.fastSplit(str2, '.');
            int i = 0;
            // Skip the leading segments both versions share
            while (i < fastSplit.length) {
                b = counterA + 91;
                counterB = b % 128;
                if (b % 2 != 0) {
                    int length = fastSplit2.length;
                    try {
                        int length2 = ((Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
                    if (i >= length) {
                        break;
                    }
                } else if (i >= fastSplit2.length) {
                    break;
                }
                b = counterA + 97;
                counterB = b % 128;
                b %= 2;
                if (!fastSplit[i].equals(fastSplit2[i])) {
                    break;
                }
                b = counterA + 125;
                counterB = b % 128;
                i = b % 2 != 0 ? i + '\u001b' : i + 1;
            }
            if ((i < fastSplit.length && i < fastSplit2.length ? 61 : 63) != '?') {
                b = Integer.signum(versionWeight(fastSplit[i], Math.min(fastSplit.length, fastSplit2.length) - i).compareTo(versionWeight(fastSplit2[i], Math.min(fastSplit.length, fastSplit2.length) - i)));
            } else {
                b = Integer.signum(fastSplit.length - fastSplit2.length);
            }
            if (b < 0) {
                return false;
            }
        }
        b = counterA + 87;
        counterB = b % 128;
        if (b % 2 == 0) {
            return true;
        }
        try {
            ((PackageRequirement) null).superHashCode();
            return true;
        } catch (Throwable th) {
            throw th;
        }
    }

    private static Double versionWeight(String str, int i) {
        double d = 0.0d;
        int length = str.length();
        for (int i2 = 0; i2 < length; i2++) {
            int b = counterA + 29;
            counterB = b % 128;
            char charAt = str.charAt(i2);
            if (b % 2 != 0) {
                try {
                    int i3 = 66 / 0;
                } catch (Throwable th) {
                    throw th;
                }
            }
            if (Character.isDigit(charAt)) {
                d += Math.pow(10.0d, (double) (i - i2)) * ((double) (charAt - 48));
            } else {
                char c = Character.isLowerCase(charAt) ? 'a' : 'A';
                d += ((double) ((c - charAt) + 1)) * 0.001d;
            }
        }
        Double valueOf = Double.valueOf(d);
        int b2 = counterB + 97;
        counterA = b2 % 128;
        b2 %= 2;
        return valueOf;
    }

    @Override
    public final String toString() {
        String str = new StringBuilder().append(decodeString("", '\u0000', "", 0, "").intern()).append(this.packageName).append('\'').append(decodeString("", '\u7103', "", -1716761276, "").intern()).append(this.minVersion).append('\'').append(decodeString("", '\u926d', "", 1737709436, "").intern()).append(this.orientation).append(decodeString("", '\u90ee', "", 1906768848, "").intern()).append(this.features).append('}').toString();
        int b = counterA + 45;
        counterB = b % 128;
        b %= 2;
        return str;
    }

    // Decodes an encrypted string constant using a rolling key stream.
    private static String decodeString(String str, char c, String str2, int i, String str3) {
        Object dataObj = str3;
        Object keyObj = str2;
        Object seedObj = str;
        int b = counterB + 119;
        counterA = b % 128;
        if ((b % 2 == 0 ? 0 : 1) != 0) {
            if (str3 != null) {
                dataObj = str3.toCharArray();
            }
        } else {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
            if (str3 != null) {
                dataObj = str3.toCharArray();
            }
        }
        char[] data = (char[]) dataObj;
        if (str2 != null) {
            b = counterA + 89;
            counterB = b % 128;
            b %= 2;
            keyObj = str2.toCharArray();
        }
        char[] keyChars = (char[]) keyObj;
        char[] seedChars = (char[]) (str != null ? str.toCharArray() : seedObj);
        char[] cArr = (char[]) keyChars.clone();
        char[] seed = (char[]) seedChars.clone();
        cArr[0] = (char) (c ^ cArr[0]);
        seed[2] += (char) i;
        int length = data.length;
        char[] cArr2 = new char[length];
        int i2 = 0;
        while ((i2 < length ? ' ' : '\u0007') != '\u0007') {
            b = counterA + 77;
            counterB = b % 128;
            if ((b % 2 != 0 ? 0 : 1) != 0) {
                KeyStream.advance(cArr, seed, i2);
                cArr2[i2] = (char) (int) (data[i2] ^ cArr[(i2 + 3) % 4] ^ scrambleB ^ scrambleA ^ mask);
                i2++;
                continue;
            }
            KeyStream.advance(cArr, seed, i2);
            cArr2[i2] = (char) (int) ((data[i2] | cArr[i2 / 2 + 3] | scrambleB) / scrambleA - mask);
            i2 += 105;
        }
        return new String(cArr2);
    }

    static final class Builder {
        private String packageName;
        private String version;
        private int orientation = -1;
        private List<ActionLog> features;

        final Builder setPackageName(String str) {
            this.packageName = str;
            return this;
        }

        final Builder setVersion(String str) {
            this.version = str;
            return this;
        }

        final Builder setOrientation(int i) {
            this.orientation = i;
            return this;
        }

        final Builder addFeature(ActionLog actionLog) {
            if (actionLog != null) {
                if (this.features == null) {
                    this.features = new ArrayList();
                }
                this.features.add(actionLog);
            }
            return this;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
