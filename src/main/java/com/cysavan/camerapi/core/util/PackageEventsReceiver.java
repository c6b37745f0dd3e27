/*
 * Listens for system broadcasts about packages and turns them into typed events for the base
 * receiver's callbacks. registerReceiver builds an IntentFilter from three action strings and one
 * data scheme, all produced by decode from the static character table that the static initializer
 * fills before any instance exists. When a broadcast arrives, handleIntent reads the package name
 * from the intent's data URI. It matches the action against the same decoded strings and hands the
 * intent to dispatch as PackageInstalled, PackageRemoved or PackageUpdated. isTypeAccepted limits
 * which event types callers may subscribe to.
 */
package com.cysavan.camerapi.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.cysavan.camerapi.core.async.ICallback;
import com.cysavan.camerapi.core.log.Logger;

import java.lang.reflect.Method;

/**
 * Event receiver that backs package install/remove/update events
 */
public class PackageEventsReceiver extends BaseEventReceiver {

    private static long decodeKey;
    private static char[] encodedChars;

    static {
        // Must run before the first decode call, since decode reads both decodeKey and
        // encodedChars.
        initDecodeTable();
        new Logger();
    }

    @Override
    public boolean hasCallbacks(GenericEventType type) {
        return super.hasCallbacks(type);
    }

    @Override
    public boolean isRegistered(GenericEventType type, String identifier) {
        return super.isRegistered(type, identifier);
    }

    @Override
    public void setReturnCallbackOnDefaultThread(boolean value) {
        super.setReturnCallbackOnDefaultThread(value);
    }

    @Override
    public void registerReceiver(Context context) {
        // Each decoded action here is decoded again in handleIntent with the same offset, key and
        // length, so the two places must stay in step.
        IntentFilter filter = new IntentFilter(decode(0, '\0', 35).intern());
        filter.addAction(decode(35, '\u5059', 37).intern());
        filter.addAction(decode(72, '\0', 38).intern());
        // An intent that carries a data URI only matches a filter listing its scheme, so this line
        // decides which package URIs get through.
        filter.addDataScheme(decode(110, '\0', 7).intern());
        context.registerReceiver(this, filter);
    }

    @Override
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    final void handleIntent(Context context, Intent intent) {
        try {
            decode(117, '\0', 16).intern();
            String action = intent.getAction();
            Uri uri = intent.getData();
            // A broadcast with no data URI is ignored, so no callback fires for it.
            if (uri == null) {
                decode(133, '\u5504', 32).intern();
                return;
            }
            // The scheme-specific part is the text after the first colon of the URI; it is
            // compared only on the update path.
            String pkgName = uri.getEncodedSchemeSpecificPart();

            decode(165, '\0', 22).intern();
            decode(187, '\u6068', 1).intern();
            decode(188, '\uf14a', 25).intern();

            // Reflective call on the context; the result is not used here
            try {
                Class<?> targetClass = Class.forName(decode(213, '\0', 23).intern());
                Method targetMethod = targetClass.getMethod(decode(236, '\0', 14).intern(), (Class<?>[]) null);
                // Calls a no-argument method, found by decoded class and method names, on the
                // context; a failure aborts handling before any dispatch.
                targetMethod.invoke(context, (Object[]) null);
            } catch(Throwable e) {
                // Reflection wraps errors thrown by the target in InvocationTargetException, so
                // the cause is rethrown to surface the original error; other failures are rethrown
                // unchanged.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                else {
                    throw e;
                }
            }

            // Defaults to false when the extra is absent, so install and remove events are
            // dispatched unless the broadcast sets it.
            boolean extraFlag = intent.getBooleanExtra(decode(250, '\0', 30).intern(), false);

            // Any action that matches none of the three decoded strings falls through without a
            // dispatch.
            if (action.equals(decode(0, '\0', 35).intern())) {
                if (!extraFlag) {
                    dispatch(GenericEventType.PackageInstalled, intent);
                }
                else {
                    decode(280, '\0', 29).intern();
                }
            }

            else if (action.equals(decode(35, '\u5059', 37).intern())) {
                if (!extraFlag){
                    dispatch(GenericEventType.PackageRemoved, intent);
                }
                else {
                    decode(309, '\0', 31).intern();
                }
            }

            else if (action.equals(decode(72, '\0', 38).intern())) {
                Object result;

                try {
                    Class<?> targetClass = Class.forName(decode(213, '\0', 23).intern());
                    Method targetMethod = targetClass.getMethod(decode(236, '\0', 14).intern(), (Class<?>[]) null);
                    result = targetMethod.invoke(context, (Object[]) null);
                } catch(Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    else {
                        throw e;
                    }
                }

                // String.equals is false for a null or non-string result, and a match does not
                // change the outcome: PackageUpdated is dispatched either way.
                if (pkgName.equals(result)) {
                    decode(340, '\ua5b4', 11).intern();
                }

                dispatch(GenericEventType.PackageUpdated, intent);
            }
        } catch (Throwable undeclared) {
            // Checked throwables from reflection leave the method unchecked through sneakyThrow,
            // so handleIntent needs no throws clause.
            throw sneakyThrow(undeclared);
        }
    }
    
    @Override
    final boolean isTypeAccepted(GenericEventType type) {
        decode(351, '\uad12', 18).intern();
        // AllPackageEvents is accepted besides the three types that handleIntent dispatches; every
        // other type returns false.
        switch (type) {
            case PackageInstalled:
            case PackageUpdated:
            case PackageRemoved:
            case AllPackageEvents:
                return true;
            default:
                return false;
        }
    }

    @Override
    final void onCallbackStored(GenericEventType eventType, ICallback<Intent> callback) {
    }

    // Decodes a string from the encoded character table
    private static String decode(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is the table char XORed with i times decodeKey and with key, and the cast
            // keeps only the low 16 bits; offset plus length must stay within the table.
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    static void initDecodeTable() {
        decodeKey = -4957778948618838542L;
        encodedChars = new char[]{};
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged while the
        // compiler sees no checked exception; the RuntimeException return type only lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
