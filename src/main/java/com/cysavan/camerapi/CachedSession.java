package com.cysavan.camerapi;

import android.content.Context;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.storage.IPersistence;
import com.cysavan.camerapi.core.storage.ISharedPreferences;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

final class CachedSession implements SettingsProvider {

    private static int opState = 0;
    private static int opCounter = 1;

    private static final ILogger logger = new Logger();

    private static long decodeKey = -8450646504803443396L;
    private static char[] decodeChars;

    private final IPersistence<WeakParentBundle> persistence;
    private final ISharedPreferences preferences;
    private final String accountId;
    private final String formatPattern;
    private String token;
    JsonAccessor profile;


    CachedSession(Context context, String accountId, IPersistence<WeakParentBundle> persistence, ISharedPreferences preferences) {
        final String defaultToken = decodeString(12, '\u2dd7', 1).intern();
        final String key = decodeString(34, '\u0000', 16).intern();
        this.formatPattern = decodeString(0, '\u842a', 12).intern();
        this.persistence = persistence;
        this.preferences = preferences;
        this.accountId = accountId;

        // Defaults
        this.token = defaultToken;
        this.profile = null;

        try {
            WeakParentBundle storedProfile = persistence.read();
            WeakParentBundle.relinkChildren(storedProfile);
            profile = storedProfile;
            token = preferences.getString(decodeString(13, '\u7458', 21).intern(), defaultToken);
            String lastAccountId = preferences.getString(key, null);

            if (lastAccountId != null && !lastAccountId.equals(accountId)) {
                logger.user(decodeString(50, '\ub282', 57).intern(), accountId, lastAccountId);
            }

        } catch (FileNotFoundException exception) {
            String lastSaveTime = preferences.getString(decodeString(107, '\ub63c', 31).intern(), defaultToken);

            if (!defaultToken.equals(lastSaveTime)) {
                decodeString(138, '\u77ec', 94).intern();
                ExceptionManager.handleCaughtException(exception, SDKSection.DC.getValue());
            }

            decodeString(232, '\u5e1c', 52).intern();

        } catch (Throwable exception) {
            ExceptionManager.handleCaughtException(exception, SDKSection.DC.getValue());
            decodeString(232, '\u5e1c', 52).intern();

            try {
                preferences.putString(decodeString(13, '\u7458', 21).intern(), defaultToken);
                persistence.delete();

            } catch (FileNotFoundException deleteException) {
                ExceptionManager.handleCaughtException(deleteException, SDKSection.DC.getValue());
                decodeString(284, '\u0000', 57).intern();
            }

        } finally {
            preferences.putString(key, accountId);
            if (profile == null) {
                profile = StringDecoder.loadSecureConfig(context);
            }
        }
    }


    @Override
    public final JsonAccessor getSettings() {
        int step = opCounter + 109;
        opState = step % 128;
        int parity = step % 2;
        JsonAccessor jsonMapper = profile;
        int nextStep = opState + 47;
        opCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return jsonMapper;
    }

    @Override
    public final String getKey() {
        String key = profile.getChild(decodeString(341, '\u14cb', 4).intern()).getString(decodeString(345, '\u2208', 3).intern());
        if (key != null) {
        } else {
            int step = opCounter + 105;
            opState = step % 128;
            int parity = step % 2;
            decodeString(348, '\u166d', 14).intern();
        }
        String keyLabel = formatLabel(key);
        int nextStep = opState + 109;
        opCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return keyLabel;
    }

    public final String getToken() {
        int step = opCounter + 107;
        opState = step % 128;
        int parity = step % 2;
        String str = this.token;
        int nextStep = opCounter + 117;
        opState = nextStep % 128;
        int nextParity = nextStep % 2;
        if (nextParity == 0) {
            return str;
        }
        int trap;
        trap = 18 / 0;
        return str;
    }

    public final void saveSession(String sessionToken, JsonAccessor sessionProfile) {
        int step = opCounter + 55;
        opState = step % 128;
        int parity = step % 2;
        this.token = sessionToken;
        this.profile = sessionProfile;
        try {
            this.persistence.save((WeakParentBundle) sessionProfile);
            this.preferences.putString(decodeString(13, '\u7458', 21).intern(), sessionToken);
            this.preferences.putString(decodeString(107, '\ub63c', 31).intern(), Long.toString(System.currentTimeMillis()));
        } catch (IOException e) {
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decodeString(362, '\u0000', 46).intern();
            return;
        } catch (SerializeException e) {
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decodeString(362, '\u0000', 46).intern();
            return;
        }
        int nextStep = opCounter + 123;
        opState = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    public final String formatLabel(String keyName) {
        int step = opCounter + 103;
        opState = step % 128;
        int parity = step % 2;
        String format = String.format(Locale.US, decodeString(0, '\u842a', 12).intern(), keyName, this.accountId, this.token);
        int nextStep = opCounter + 21;
        opState = nextStep % 128;
        int nextParity = nextStep % 2;
        return format;
    }

    public final boolean isFlagEnabled() {
        boolean enabled;
        int step = opCounter + 103;
        opState = step % 128;
        int parity = step % 2;
        try {
            enabled = this.profile.getChild(decodeString(341, '\u14cb', 4).intern()).getBoolean(decodeString(408, '\u0000', 4).intern());
        } catch (Throwable e) {
            decodeString(412, '\u0000', 14).intern();
            return true;
        }
        int nextStep = opCounter + 39;
        opState = nextStep % 128;
        if (nextStep % 2 != 0) {
            int trap;
            trap = 36 / 0;
        }
        return enabled;
    }

    private static String decodeString(int offset, char mask, int length) {
        int step = opState + 83;
        opCounter = step % 128;
        int parity = step % 2;
        char[] chars = new char[length];
        for (int i = 0; i < length; ) {
            int loopStep = opCounter + 63;
            opState = loopStep % 128;
            int loopParity = loopStep % 2;
            if (loopParity != 1) {
                chars[i] = (char) (decodeChars[offset + i] ^ i * decodeKey ^ mask);
                i++;
            } else {
                chars[i] = (char) (((int) decodeChars[offset * i] + ((int) (decodeKey ^ ((long) i)))) | mask);
                i += 94;
            }
        }
        String createdString = new String(chars);
        int endStep = opState + 37;
        opCounter = endStep % 128;
        int endParity = endStep % 2;
        return createdString;
    }

    static void initDecodeTables() {
        decodeKey = -8450646504803443396L;
        decodeChars = new char[]{};
    }

    static {
        initDecodeTables();
        int step = opState + 47;
        opCounter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }
}
