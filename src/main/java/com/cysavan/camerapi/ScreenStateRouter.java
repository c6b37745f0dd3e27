/*
 * Turns screen-on, screen-off and user screen-on events into calls on one event callback. The
 * constructor builds one Intent listener per event, and each listener hands its own fixed event
 * type to the callback given at construction. registerCallbacks then registers every listener with
 * the EventReceiverHub singleton under a name from decryptString. registerReceivers later removes
 * the three listeners by event type, passing a name built from the same arguments. The static
 * methods and the listeners all advance shared modulo-128 counters, and the static initializer
 * sets the cipher keys and the logger before any of these run.
 */
package com.cysavan.camerapi;

import android.content.Intent;

import com.cipher.support.KeySchedule;
import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.async.ICallback;
import com.cysavan.camerapi.core.async.SuccessCallback;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.GenericEventType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Has two roles: one instance builds and registers the listeners, while the static
 * registerReceivers removes them without needing that instance.
 */
final class ScreenStateRouter {

    /**
     * Receives every forwarded event; each listener checks it for null first, so a null callback
     * makes the listeners do nothing.
     */
    private final ICallback<GenericEventType> eventCallback;

    /**
     * The constructor fills this map with three entries. Because it is a HashMap, its iteration
     * order, and so the order of registration, is not fixed.
     */
    private Map<GenericEventType, SuccessCallback<Intent>> callbacksByEvent;

    /**
     * decryptString XORs these three keys into each output char in its one-step branch.
     * initCipherKeys leaves the int and char keys at zero, so only the long key changes that
     * result.
     */
    private static long cipherKeyLong;
    private static char cipherKeyChar;
    private static int cipherKeyInt;
    private static final ILogger logger;
    /**
     * Running counters kept between 0 and 127 by modulo 128. Most methods add a constant to one
     * counter and store the remainder in the other, so their values carry over from call to call.
     */
    private static int guardStepA = 1, guardStepB;

    /**
     * Returns the logger built once in the static initializer; the counter updates around it do
     * not change the result.
     */
    static ILogger getLogger() {
        int step = guardStepB + 29;
        guardStepA = step % 128;
        ILogger result = ScreenStateRouter.logger;
        int step2 = guardStepA + 75;
        guardStepB = step2 % 128;
        if (step2 % 2 != 0) {
            int unused = 82 / 0;
        }
        return result;
    }

    /**
     * Each listener captures the event callback and its own event constant in final locals, so the
     * anonymous classes can still use them after the constructor returns.
     */
    ScreenStateRouter(ICallback<GenericEventType> eventCallback) {
        this.eventCallback = eventCallback;
        callbacksByEvent = new HashMap<>();
        final ICallback<GenericEventType> callback = this.eventCallback;
        final GenericEventType screenOnEvent = GenericEventType.ScreenOn;
        callbacksByEvent.put(GenericEventType.ScreenOn, new SuccessCallback<Intent>() {
            // Each anonymous listener keeps its own key and counters, separate from those of the
            // outer class; the three listeners differ only in the event they forward.
            private static long callbackKey = -7415758126354238697L;
            private static int callbackStepA = 1;
            private static int callbackStepB;

            @Override
            public final void onFinished(Intent intent) {
                int step1 = callbackStepA + 7;
                callbackStepB = step1 % 128;
                if (callback != null) {
                    int step2 = callbackStepB + 71;
                    callbackStepA = step2 % 128;
                    // The logger is fetched and a decoded message is interned, but neither result
                    // is kept, so only the counters change before the callback runs.
                    ScreenStateRouter.getLogger();
                    decodeString("").intern();
                    // Log arguments are built but not passed on.
                    (new Object[1])[0] = screenOnEvent.toString();
                    callback.onFinished(screenOnEvent);
                }
            }

            // Uses the first char as a seed and XORs each later char at position i with i times
            // the seed and with the long key, keeping the low 16 bits. The output is one char
            // shorter than the input: at i = 1 the char is XORed with the seed once, at i = 2 with
            // twice the seed.
            private static String decodeString(String input) {
                char[] inputChars = null;
                if (input != null) {
                    inputChars = input.toCharArray();
                    int stepA = callbackStepB + 121;
                    callbackStepA = stepA % 128;
                }
                char seed = inputChars[0];
                char[] result = new char[inputChars.length - 1];
                int index = 1;
                while (index < inputChars.length) {
                    result[index - 1] = (char) (int) (inputChars[index] ^ index * seed ^ callbackKey);
                    index++;
                    int stepB = callbackStepA + 65;
                    callbackStepB = stepB % 128;
                }
                String text = new String(result);
                int stepC = callbackStepB + 123;
                callbackStepA = stepC % 128;
                if (stepC % 2 == 0) {
                    int unused = ((Object[]) null).length;
                }
                return text;
            }

        });
        final ICallback<GenericEventType> callback1 = this.eventCallback;
        final GenericEventType screenOffEvent = GenericEventType.ScreenOff;
        callbacksByEvent.put(GenericEventType.ScreenOff, new SuccessCallback<Intent>() {
            private static long callbackKey = -7415758126354238697L;
            private static int callbackStepA = 1;
            private static int callbackStepB;

            @Override
            public final void onFinished(Intent intent) {
                int step1 = callbackStepA + 7;
                callbackStepB = step1 % 128;
                if (callback1 != null) {
                    int step2 = callbackStepB + 71;
                    callbackStepA = step2 % 128;
                    ScreenStateRouter.getLogger();
                    decodeString("").intern();
                    // Log arguments are built but not passed on.
                    (new Object[1])[0] = screenOffEvent.toString();
                    callback1.onFinished(screenOffEvent);
                }
            }

            private static String decodeString(String input) {
                char[] inputChars = null;
                if (input != null) {
                    inputChars = input.toCharArray();
                    int stepA = callbackStepB + 121;
                    callbackStepA = stepA % 128;
                }
                char seed = inputChars[0];
                char[] result = new char[inputChars.length - 1];
                int index = 1;
                while (index < inputChars.length) {
                    result[index - 1] = (char) (int) (inputChars[index] ^ index * seed ^ callbackKey);
                    index++;
                    int stepB = callbackStepA + 65;
                    callbackStepB = stepB % 128;
                }
                String text = new String(result);
                int stepC = callbackStepB + 123;
                callbackStepA = stepC % 128;
                if (stepC % 2 == 0) {
                    int unused = ((Object[]) null).length;
                }
                return text;
            }

        });
        final ICallback<GenericEventType> callback2 = this.eventCallback;
        final GenericEventType screenOnUserEvent = GenericEventType.ScreenOnUser;
        callbacksByEvent.put(GenericEventType.ScreenOnUser, new SuccessCallback<Intent>() {
            private static long callbackKey = -7415758126354238697L;
            private static int callbackStepA = 1;
            private static int callbackStepB;

            @Override
            public final void onFinished(Intent intent) {
                int step1 = callbackStepA + 7;
                callbackStepB = step1 % 128;
                if (callback2 != null) {
                    int step2 = callbackStepB + 71;
                    callbackStepA = step2 % 128;
                    ScreenStateRouter.getLogger();
                    decodeString("").intern();
                    // Log arguments are built but not passed on.
                    (new Object[1])[0] = screenOnUserEvent.toString();
                    callback2.onFinished(screenOnUserEvent);
                }
            }

            private static String decodeString(String input) {
                char[] inputChars = null;
                if (input != null) {
                    inputChars = input.toCharArray();
                    int stepA = callbackStepB + 121;
                    callbackStepA = stepA % 128;
                }
                char seed = inputChars[0];
                char[] result = new char[inputChars.length - 1];
                int index = 1;
                while (index < inputChars.length) {
                    result[index - 1] = (char) (int) (inputChars[index] ^ index * seed ^ callbackKey);
                    index++;
                    int stepB = callbackStepA + 65;
                    callbackStepB = stepB % 128;
                }
                String text = new String(result);
                int stepC = callbackStepB + 123;
                callbackStepA = stepC % 128;
                if (stepC % 2 == 0) {
                    int unused = ((Object[]) null).length;
                }
                return text;
            }

        });
    }

    /**
     * Run after construction so the listeners exist. Each map entry becomes one listener in the
     * hub, keyed by its event type and a name from decryptString. An IllegalAccessException stops
     * the loop, so entries after the failing one stay unregistered.
     */
    final void registerCallbacks() {
        try {
            decryptString("", '\0', "", 0, "").intern();
            Iterator<Map.Entry<GenericEventType, SuccessCallback<Intent>>> iterator = callbacksByEvent.entrySet().iterator();
            int step = guardStepA + 57;
            guardStepB = step % 128;

            while (iterator.hasNext()) {
                Map.Entry<GenericEventType, SuccessCallback<Intent>> entry = iterator.next();
                // The name is computed again on each pass, with the same arguments that
                // registerReceivers uses when it removes listeners.
                EventReceiverHub.getInstance().registerListener(
                    entry.getKey(),
                    decryptString("", '\u38dd', "", 941727586, "").intern(),
                    entry.getValue()
                );
                int nextStep = guardStepA + 5;
                guardStepB = nextStep % 128;
            }
        } catch (IllegalAccessException e) {
            // The exception goes to the shared handler and is not rethrown, so the caller sees a
            // normal return.
            CaughtExceptionManager.handleException(e);
            decryptString("", '\0', "", 0, "").intern();
        }
    }

    // Removes the listeners for the screen events.
    static void registerReceivers() {
        // Works from the event types alone and never reads callbacksByEvent, which is why it can
        // be static.
        int step = guardStepB + 41;
        guardStepA = step % 128;
        try {
            decryptString("", '\ud6a3', "", 0, "").intern();
            // Removal order is ScreenOff, ScreenOn, ScreenOnUser. If one removal throws, the ones
            // after it are skipped.
            EventReceiverHub.getInstance().unregisterListener(
                GenericEventType.ScreenOff,
                decryptString("", '\u38dd', "", 941727586, "").intern()
            );
            EventReceiverHub.getInstance().unregisterListener(
                GenericEventType.ScreenOn,
                decryptString("", '\u38dd', "", 941727586, "").intern()
            );
            EventReceiverHub.getInstance().unregisterListener(
                GenericEventType.ScreenOnUser,
                decryptString("", '\u38dd', "", 941727586, "").intern()
            );
        } catch (IllegalAccessException e) {
            // On failure the method returns early and skips the final counter update.
            CaughtExceptionManager.handleException(e);
            decryptString("", '\u63c8', "", 0, "").intern();
            return;
        }
        int step2 = guardStepB + 47;
        guardStepA = step2 % 128;
        if (step2 % 2 == 0) {
            int unused = 26 / 0;
        }
    }

    /**
     * Builds a string as long as the last argument, one char per position. It works on copies of
     * the two key arrays, so the strings passed in stay unchanged, and KeySchedule.mix updates the
     * copies before each char. The parity of a counter sum chooses the branch, so the branch can
     * differ from one call to the next.
     */
    private static String decryptString(String keyMaterial, char rotation, String cipherText, int transform, String fallback) {
        int currentStep = guardStepB + 95;
        guardStepA = currentStep % 128;
        if (currentStep % 2 == 0) {
            int unused = 46 / 0;
        }
        char[] fallbackChars = null;
        if (fallback != null) {
            int step = guardStepA + 117;
            guardStepB = step % 128;
            fallbackChars = fallback.toCharArray();
        }

        char[] cipherChars = cipherText != null ? cipherText.toCharArray() : null;
        char[] materialChars = keyMaterial != null ? keyMaterial.toCharArray() : null;

        char[] rotatedKey = cipherChars.clone();
        char[] shiftedKey = materialChars.clone();
        // The rotation and transform arguments change only the first char of one key copy and the
        // third char of the other.
        rotatedKey[0] ^= rotation;
        shiftedKey[2] += (char) transform;

        int cipherLength = fallbackChars.length;
        char[] plainText = new char[cipherLength];
        int offset = 0;
        while (offset < cipherLength) {
            int step = guardStepB + 17;
            guardStepA = step % 128;
            if (step % 2 == 0) {
                KeySchedule.mix(rotatedKey, shiftedKey, offset);
                plainText[offset] = (char) (int) ((fallbackChars[offset] & rotatedKey[offset - 3 >> 2])
                    % cipherKeyLong % cipherKeyInt ^ cipherKeyChar);
                // This branch moves ahead 56 positions at once, so the output chars it skips stay
                // zero from the new array.
                offset += 56;
            } else {
                KeySchedule.mix(rotatedKey, shiftedKey, offset);
                // The key char used cycles through four positions: offsets 0, 1, 2 and 3 read
                // indices 3, 0, 1 and 2, and offset 4 reads index 3 again.
                plainText[offset] = (char) (int) (fallbackChars[offset] ^ rotatedKey[(offset + 3) % 4]
                    ^ cipherKeyLong ^ cipherKeyInt ^ cipherKeyChar);
                offset++;
            }
        }
        return new String(plainText);
    }

    /**
     * Called first in the static initializer, so the keys hold these values before any static
     * method can run.
     */
    static void initCipherKeys() {
        cipherKeyInt = 0;
        cipherKeyChar = 0;
        cipherKeyLong = -5016561894068281467L;
    }

    static {
        initCipherKeys();
        // The only place the logger is assigned, so getLogger returns this same instance every
        // time.
        logger = new Logger();
        int step = guardStepA + 71;
        guardStepB = step % 128;
        if ((step % 2 != 0 ? ',' : 'c') == ',') {
            try {
                ((ScreenStateRouter) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Calls Object.hashCode directly and so bypasses any override; this class declares none, so
     * the value equals its ordinary hash code.
     */
    private int superHashCode() {
        return super.hashCode();
    }

}
