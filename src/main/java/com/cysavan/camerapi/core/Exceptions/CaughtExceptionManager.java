/*
 * Hands caught exceptions to one registered handler on a dedicated background thread rather than
 * on the thread that reports them. setCaughtExceptionHandler stores the handler and, on its first
 * call only, starts a HandlerThread whose onLooperPrepared builds workHandler around the shared
 * callback. handleException wraps the exception in a Message and posts it to workHandler, and the
 * callback then passes it to caughtHandler on the worker thread. All of this lives in static
 * fields, and both public methods are synchronized on the class. Nothing is delivered until a
 * handler has been set and the worker's looper is ready.
 */
package com.cysavan.camerapi.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.text.cipher.GridCipher;

public class CaughtExceptionManager {
    /**
     * Replaced on every setCaughtExceptionHandler call, while the worker thread is created only
     * once.
     */
    private static ICaughtExceptionHandler caughtHandler;
    private static HandlerThread workThread;
    /**
     * Assigned on the worker thread once its looper is prepared, so it is still null for a short
     * time after start(); handleException drops exceptions until then.
     */
    private static Handler workHandler;

    /**
     * Runs on the worker thread. It returns true to mark a message as consumed; a message with a
     * null obj returns false and falls through to the Handler's own handleMessage.
     */
    private static Handler.Callback callback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {

            if (msg.obj != null) {
                Throwable exception = (Throwable) msg.obj;
                // caughtHandler is read when the message is delivered, so an exception posted
                // before a handler swap reaches the newer handler.
                caughtHandler.handleException(exception);
                return true;
            }

            return false;
        }
    };
    // Rolling counters: seedA stays odd and seedB even, so the throwing branches are never taken.
    private static int seedA = 1;
    private static int seedB = 0;
    /**
     * table and mask are filled by initTables and read only by decodeText.
     */
    private static char[] table;
    private static char mask;

    static {
        // Must run before any decodeText call, and the static initializer guarantees that order.
        initTables();
        // Each method moves the counters by a fixed offset modulo 128 and branches on parity; from
        // seedA = 1, (1 + 17) % 128 = 18 is even, so the branch is skipped.
        int i = (seedA + 17) % 128;
        seedB = i;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    public CaughtExceptionManager() {
    }

    public static synchronized void setCaughtExceptionHandler(ICaughtExceptionHandler handler) {

        int i = (seedA + 11) % 128;
        seedB = i;

        if (i % 2 != 0) {
            int abc = 74 / 0;
        }

        // Later calls find the thread already running and only swap the handler.
        if (workThread == null) {
            workThread = new HandlerThread(decodeText("", 42, (byte) 31).intern()) {

                @Override
                protected final void onLooperPrepared() {
                    super.onLooperPrepared();

                    // Binding the Handler to the worker's looper makes the callback run on that
                    // thread.
                    workHandler = new Handler(workThread.getLooper(), callback);
                }
            };

            workThread.start();
        }

        caughtHandler = handler;

        int i2 = ((seedA + 61) % 128);
        seedB = i2;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Posting instead of calling the handler directly keeps the handler's work off the reporting
     * thread.
     */
    public static synchronized void handleException(Throwable exception) {
        int i = ((seedA + 35) % 128);
        seedB = i;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        // With no handler registered the exception is discarded.
        if (caughtHandler == null) {
            return;
        }
        if (workHandler != null) {

            int i2 = ((seedB + 25) % 128);
            seedA = i2;
            boolean flag = (i2 % 2 != 0);
            try {
                if (flag) {
                    // Message.obtain takes a message from Android's pool instead of allocating one
                    // each time.
                    Message msg = Message.obtain();
                    msg.obj = exception;
                    workHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.obj = exception;
                    workHandler.sendMessage(msg);

                    int k = 0;

                    int l = k / 0;
                }
            } catch (Throwable e) {
                decodeText("", 9, (byte) 14).intern();
                return;
            }

            int i3 = ((seedB + 45) % 128);
            seedA = i3;
        }
    }

    // Decodes a pair-substituted string using table and mask.
    private static String decodeText(String str, int l, byte k) {
        // Builds l output characters from str, reading pairs of characters and mapping each pair
        // through GridCipher positions computed with mask.
        Object chars = str;

        int i1 = ((seedA + 39) % 128);
        seedB = i1;
        if (str != null) {
            int i3 = ((seedA + 1) % 128);
            seedB = i3;
            chars = str.toCharArray();
            if (i3 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        }
        char ac[] = (char[]) chars;
        char ac1[] = table;
        char con1 = mask;

        // The output length is l, whatever the length of str, so str needs at least l characters.
        char ac2[] = new char[l];
        // For an odd l the last character is shifted down by k on its own, and l is lowered so the
        // loop sees only whole pairs; for l = 5, ac2[4] = ac[4] - k and the loop covers positions
        // 0 to 3.
        if (l % 2 != 0) {
            l--;
            ac2[l] = (char) (ac[l] - k);
        }
        if (l > 1) {
            for (int pos = 0; pos < l; pos += 2) {
                char x = ac[pos];
                char y = ac[pos + 1];
                if (x != y) {
                    int i = GridCipher.columnOf(x, con1);
                    int i4 = GridCipher.rowOf(x, con1);
                    int j = GridCipher.columnOf(y, con1);
                    int j4 = GridCipher.rowOf(y, con1);
                    // When both characters share a rowOf value, each column is advanced with next
                    // before the table lookup.
                    if (i4 == j4) {
                        int i2 = ((seedB + 11) % 128);
                        seedA = i2;
                        int j2 = (i2 % 2 != 0) ? 1 : 0;
                        i = GridCipher.next(i, con1);
                        j = GridCipher.next(j, con1);
                        i4 = GridCipher.indexAt(i, i4, con1);
                        j4 = GridCipher.indexAt(j, j4, con1);
                        ac2[pos] = ac1[i4];
                        ac2[pos + 1] = ac1[j4];
                    } else if (i == j) {
                        i4 = GridCipher.next(i4, con1);
                        j4 = GridCipher.next(j4, con1);
                        i4 = GridCipher.indexAt(i, i4, con1);
                        j4 = GridCipher.indexAt(j, j4, con1);
                        ac2[pos] = ac1[i4];
                        ac2[pos + 1] = ac1[j4];
                    } else {
                        // Otherwise each character keeps its own column and takes the other's row.
                        i = GridCipher.indexAt(i, j4, con1);
                        j = GridCipher.indexAt(j, i4, con1);
                        ac2[pos] = ac1[i];
                        ac2[pos + 1] = ac1[j];
                    }
                } else {
                    // A pair of equal characters skips the grid and is only shifted down by k.
                    ac2[pos] = (char) (x - k);
                    ac2[pos + 1] = (char) (y - k);
                }
            }
        }

        return new String(ac2);
    }

    static void initTables() {
        table = new char[]{};
        mask = '\005';
    }
}
