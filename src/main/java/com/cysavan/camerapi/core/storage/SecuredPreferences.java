package com.cysavan.camerapi.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.Exceptions.SecurePreferencesException;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.security.ISecureUtility;
import com.cysavan.camerapi.core.security.SecureUtility;

import java.nio.ByteBuffer;

public class SecuredPreferences implements ISharedPreferences {
    private static char[] encodedChars;
    private static long decodeKey;
    private final ISecureUtility secureUtility;
    private final SharedPreferences mPreferences;
    // When set, keys are encrypted as well; values are always encrypted.
    private final boolean encryptionEnabled;

    public SecuredPreferences(Context context, String prefName, ISecureUtility utility, boolean encryption) {
        if (context == null || utility == null || prefName == null) {
            throw new SecurePreferencesException(decode(0, '\u0000', 14).intern());
        } else {
            this.mPreferences = context.getSharedPreferences(prefName, 0);
            this.secureUtility = utility;
            this.encryptionEnabled = encryption;
        }
    }

    public SecuredPreferences(SharedPreferences preferences, SecureUtility utility, boolean encryption) {
        this.mPreferences = preferences;
        this.secureUtility = utility;
        this.encryptionEnabled = encryption;
    }

    @Override
    public void putString(String key, String value) throws NullPointerException {
        decode(14, '\u955f', 31).intern();
        if ((value==null ? 76: 71) != 71) {
            throw new NullPointerException(decode(45, '\u0000', 22).intern());
        }
        if ((!this.encryptionEnabled? 50: 72) == 72) {
            key = this.secureUtility.encrypt(key);
        }

        this.putEncryptedValue(key, value);
    }

    @Override
    public void putInt(String key, Integer value) throws NullPointerException {
        decode(67, '\u0000', 34).intern();
        if ((value!=null ? '\r': ')') != 13) {
            throw new NullPointerException(decode(45, '\u0000', 22).intern());
        }

        if ((this.encryptionEnabled ? 69 : 68) == 69) {
            key = this.secureUtility.encrypt(key);
        }

        this.putEncryptedValue(key, String.valueOf(value));
    }

    @Override
    public void putBoolean(String key, Boolean value) throws NullPointerException {
        decode(101, '\u7cd8', 38).intern();
        if ((value == null ? '~' : 29) != 29) {
            throw new NullPointerException(decode(45, '\u0000', 22).intern());
        }

        if ((this.encryptionEnabled ? '=' : '*') == 61) {
            key = this.secureUtility.encrypt(key);
        }

        this.putEncryptedValue(key, String.valueOf(value));
    }

    @Override
    public void putLong(String key, Long value) throws NullPointerException {
        decode(139, '\u5786', 35).intern();
        if ((value == null ? 13 : 58) != 58) {
            throw new NullPointerException(decode(45, '\u0000', 22).intern());
        }

        if ((this.encryptionEnabled? 82: 64) == 82) {
            key = this.secureUtility.encrypt(key);
        }

        this.putEncryptedValue(key, String.valueOf(value));
    }

    @Override
    public void putDouble(String key, Double value) throws NullPointerException {
        decode(174, '\u0000', 37).intern();
        if ((value == null ? 'T' : 6) == 84) {
            throw new NullPointerException(decode(45, '\u0000', 22).intern());
        }

        if ((this.encryptionEnabled ? '[' : 'V') == 91) {
            key = this.secureUtility.encrypt(key);
        }

        this.putEncryptedValue(key, String.valueOf(value));
    }

    @Override
    public boolean containsKey(String key) {

        if ((this.encryptionEnabled ? 'd' : 'v') != 118) {
            key = this.secureUtility.encrypt(key);
        }

        boolean contains = this.mPreferences.contains(key);
        return contains;
    }

    @Override
    public void removeValue(String key) {
        SharedPreferences.Editor editor;
        if ((this.encryptionEnabled ? '/' : '*') != 47) {
            editor = this.mPreferences.edit();
            if (!this.encryptionEnabled) {
                editor.remove(key).commit();
                return;
            }
        } else {
            editor = this.mPreferences.edit();

            if (!this.encryptionEnabled) {
                editor.remove(key).commit();
                return;
            }
        }

        key = this.secureUtility.encrypt(key);
        editor.remove(key).commit();
    }

    @Override
    public String getString(String key, String defaultValue) throws SecurePreferencesException {
        decode(211, '\u4f1b', 37).intern();
        if ((this.encryptionEnabled ? 'U' : 'C') == 'U') {
            key = this.secureUtility.encrypt(key);
        }

        if (this.mPreferences.contains(key)) {
            String encryptedValue = this.mPreferences.getString(key, defaultValue);

            try {
                return this.secureUtility.decrypt(encryptedValue);
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decode(248, '\u5f79', 27).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(248, '\u5f79', 27).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(248, '\u5f79', 27).intern();
                (new Object[1])[0] = encryptedValue;
            }

        }
        return defaultValue;
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) throws SecurePreferencesException {
        decode(275, '\u4b83', 34).intern();
        if ((this.encryptionEnabled ? '7' : 'f') != 102) {
            key = this.secureUtility.encrypt(key);
        }

        String encryptedValue;
        if ((this.mPreferences.contains(key) ? '\f' : 28) != 28) {
            encryptedValue = this.mPreferences.getString(key, String.valueOf(defaultValue));

            try {
                return Integer.valueOf(this.secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decode(309, '\uaed1', 24).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(309, '\uaed1', 24).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(309, '\uaed1', 24).intern();
                (new Object[1])[0] = encryptedValue;
            }
        }

        return defaultValue;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) throws SecurePreferencesException {
        decode(333, '\u0000', 38).intern();
        if ((this.encryptionEnabled ? 1 : 0) == 1) {
            key = this.secureUtility.encrypt(key);
        }

        if ((this.mPreferences.contains(key) ? 'N' : 'Q') == 81) {
            return defaultValue;
        } else {
            String encryptedValue = this.mPreferences.getString(key, String.valueOf(defaultValue));

            try {
                return Boolean.valueOf(this.secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decode(371, '\u0000', 28).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(371, '\u0000', 28).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(371, '\u0000', 28).intern();
                (new Object[1])[0] = encryptedValue;
            }
        }
        return defaultValue;
    }

    @Override
    public Long getLong(String key, Long defaultValue) throws SecurePreferencesException {
        decode(399, '\u11ed', 35).intern();
        if ((this.encryptionEnabled ? '?' : 'R') != 82) {
            key = this.secureUtility.encrypt(key);
        }

        if (this.mPreferences.contains(key)) {
            String encryptedValue = this.mPreferences.getString(key, String.valueOf(defaultValue));

            try {
                return Long.valueOf(this.secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decode(434, '\u7b4e', 25).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(434, '\u7b4e', 25).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(434, '\u7b4e', 25).intern();
                (new Object[1])[0] = encryptedValue;
                return defaultValue;
            }
        }

        return defaultValue;
    }

    @Override
    public Double getDouble(String key, Double defaultValue) {
        decode(459, '\ua52e', 37).intern();

        if ((this.encryptionEnabled ? 92 : 99) != 99) {
            key = this.secureUtility.encrypt(key);
        }

        if (this.mPreferences.contains(key)) {
            String encryptedValue = this.mPreferences.getString(key, String.valueOf(defaultValue));

            try {
                return Double.valueOf(this.secureUtility.decrypt(encryptedValue));
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(496, '\u0000', 27).intern();
                (new Object[1])[0] = encryptedValue;
            }
        }

        return defaultValue;
    }

    @Override
    public void clear() {
        decode(523, '\u25bd', 68).intern();
        this.mPreferences.edit().clear().commit();
    }

    private void putEncryptedValue(String key, String value) throws SecurePreferencesException {
        String encryptedValue = this.secureUtility.encrypt(value);
        this.mPreferences.edit().putString(key, encryptedValue).commit();
    }

    // XOR-decodes a slice of the encoded character table.
    private static String decode(int offset, char key, int length) {
        char[] chars = new char[length];
        int index = 0;
        while((index >= length ? '\n': ']') != 93) {
            chars[index] = (char)(encodedChars[offset + index] ^ (long)index * decodeKey ^ (long)key);
            ++index;

        }
        String decoded=new String(chars);
        return decoded;
    }

    static void loadEncodedChars() {
        try {
            decodeKey = 8237219142599000999L;
            char[] chars = new char[591];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 591);
            encodedChars = chars;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        loadEncodedChars();
        new Logger();
    }
}
