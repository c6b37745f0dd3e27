package com.cysavan.camerapi.core.async;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.cipher.grid.CharGrid;
import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.IContext;
import com.cysavan.camerapi.core.util.Status;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AsyncTaskQueue<T extends Task> {
    private static long tableKey;
    private static char[] charTable;

    // Lookup tables for the pair-wise string decoding used by messageCallback.
    private static char[] pairAlphabet = {};
    private static char pairKey = '\u0006';

    static {
        initCharTable();
    }

    private static final ILogger logger = new Logger();

    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_FOREGROUND = -2;
    public static final int PRIORITY_BACKGROUND = 10;

    private Handler workerHandler;
    private volatile QueueState state;

    private final Object taskLock = new Object();
    private final List<T> pendingTasks = new ArrayList<>();
    // When each pending task is due, in uptime milliseconds; same order as pendingTasks.
    private final List<Long> pendingTimes = new ArrayList<>();

    private final HandlerThread handlerThread;

    private ICallback<Boolean> finishedCallback;

    private IContext context;


    public AsyncTaskQueue(String threadName) {
        this(threadName, null, PRIORITY_DEFAULT);
    }

    public AsyncTaskQueue(String threadName, IContext context) {
        this(threadName, context, PRIORITY_DEFAULT);
    }

    public AsyncTaskQueue(String threadName, IContext context, int priority) throws NullPointerException {
        super();

        if (threadName == null) {
            throw new NullPointerException(decodeString(0, '\0', 51).intern());
        }
        this.context = context;
        this.handlerThread = new HandlerThread(threadName, priority) {
            @Override
            protected final void onLooperPrepared() {
                try {
                    super.onLooperPrepared();
                    initWorkerHandler();
                } catch (Throwable t) {
                    CaughtExceptionManager.handleException(t);
                }
            }
        };

        this.state = QueueState.CREATED;

    }


    public synchronized void start(ICallback<Boolean> finishedCallback) {
        if (state != QueueState.CREATED) {
            decodeString(51, '\0', 42).intern();
            return;
        }

        this.finishedCallback = finishedCallback;
        handlerThread.start();
        state = QueueState.STARTING;
    }


    public void removeAllTasks() {
        synchronized (taskLock) {
            pendingTasks.clear();
            pendingTimes.clear();
        }
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
    }

    public void quit() throws IllegalStateException {
        if (state == QueueState.QUIT) return;
        state = QueueState.QUIT;

        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler.getLooper().quit();
            workerHandler = null;

            decodeString(134, '\0', 21).intern();
            if (Build.VERSION.SDK_INT >= 18)
                handlerThread.quitSafely();
            else
                handlerThread.quit();

            return;
        }

        throw new IllegalStateException(decodeString(93, '\0', 41).intern());
    }


    private void initWorkerHandler() {
        synchronized (this) {
            workerHandler = new Handler(handlerThread.getLooper(), messageCallback);

            synchronized (taskLock) {
                for (int i = 0; i < pendingTasks.size(); i++) {
                    T task = pendingTasks.get(i);
                    try {
                        decodeString(155, '\0', 44).intern();
                        task.setContext(context);
                        workerHandler.sendMessageAtTime(Message.obtain(null, task.getToken(), task), pendingTimes.get(i));
                    } catch (Throwable t) {
                        CaughtExceptionManager.handleException(t);
                    }
                }
                pendingTasks.clear();
                pendingTimes.clear();
                state = QueueState.RUNNING;
            }

            if (finishedCallback != null) {
                finishedCallback.onFinished(true);
            }
        }

    }

    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                decodePairs("", 30, (byte) 57).intern();
                return false;
            }

            Task task = (Task) msg.obj;
            try {
                task.updateStatus(Status.Running);
                Object result = task.execute();

                task.updateStatus(Status.FinishedSuccessfully);
                task.onFinished(result);

                decodePairs("", 21, (byte) 121).intern();
                String.format(decodePairs("", 30, (byte) 69).intern(), task.getToken(), task.getTotalTime(), task.getRunningTime());
                return true;

            } catch (Throwable t) {
                String message = String.format(decodePairs("", 30, (byte) 69).intern(), task.getToken(), task.getTotalTime(), task.getRunningTime());
                CaughtExceptionManager.handleException(new Exception(message, t));

                decodePairs("", 17, (byte) 80).intern();

                task.onError(t);
                task.updateStatus(Status.FinishedWithError);

            }
            return false;
        }
    };


    public synchronized void postTask(T task) throws NullPointerException, IllegalStateException {
        postDelayedTask(task, 0L);
    }

    public synchronized void postDelayedTask(T task, long delayedMills) throws NullPointerException, IllegalStateException {
        if (state == QueueState.QUIT) {
            decodeString(199, '\u7170', 48).intern();
            return;
        }

        if (state == QueueState.CREATED) {
            throw new IllegalStateException(decodeString(247, '\0', 54).intern());
        }

        if (task == null) {
            throw new NullPointerException(decodeString(456, '\0', 18).intern());
        }

        switch (task.getTaskStatus()) {
            case Initialize:
            case FinishedSuccessfully:

                decodeString(474, '\u64ed', 44).intern();
                task.updateStatus(Status.Pending);

                synchronized (taskLock) {

                    if (state == QueueState.RUNNING) {
                        decodeString(301, '\ue7d0', 40).intern();
                        task.setContext(context);
                        workerHandler.sendMessageDelayed(Message.obtain(null, task.getToken(), task), delayedMills);

                    } else {
                        decodeString(341, '\0', 73).intern();
                        pendingTasks.add(task);
                        pendingTimes.add(SystemClock.uptimeMillis() + delayedMills);
                    }
                }
                return;


            default:
                throw new IllegalStateException(decodeString(518, '\ud725', 34).intern() + task.getTaskStatus());
        }

    }


    public void stopTasks(int token) {
        if (state == QueueState.QUIT) {
            decodeString(414, '\0', 42).intern();
            return;
        }
        // Messages carry the token in "what" and the task in "obj".
        workerHandler.removeMessages(token);
    }

    // Decodes a string from the shared character table.
    private static String decodeString(int offset, char key, int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (int) (charTable[offset + i] ^ i * tableKey ^ key);
        }
        return new String(result);
    }

    // Decodes a string two characters at a time using the character grid.
    private static String decodePairs(String encoded, int length, byte shift) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        char[] alphabet = pairAlphabet;
        char key = pairKey;
        char[] result = new char[length];
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (source[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = source[i];
                char second = source[i + 1];
                if (first == second) {
                    result[i] = (char) (first - shift);
                    result[i + 1] = (char) (second - shift);
                } else {
                    int firstRow = CharGrid.rowOf(first, key);
                    int firstColumn = CharGrid.columnOf(first, key);
                    int secondRow = CharGrid.rowOf(second, key);
                    int secondColumn = CharGrid.columnOf(second, key);
                    if (firstColumn == secondColumn) {
                        int nextFirstRow = CharGrid.next(firstRow, key);
                        int nextSecondRow = CharGrid.next(secondRow, key);
                        result[i] = alphabet[CharGrid.cellAt(nextFirstRow, firstColumn, key)];
                        result[i + 1] = alphabet[CharGrid.cellAt(nextSecondRow, secondColumn, key)];
                    } else if (firstRow == secondRow) {
                        int nextFirstColumn = CharGrid.next(firstColumn, key);
                        int nextSecondColumn = CharGrid.next(secondColumn, key);
                        result[i] = alphabet[CharGrid.cellAt(firstRow, nextFirstColumn, key)];
                        result[i + 1] = alphabet[CharGrid.cellAt(secondRow, nextSecondColumn, key)];
                    } else {
                        result[i] = alphabet[CharGrid.cellAt(firstRow, secondColumn, key)];
                        result[i + 1] = alphabet[CharGrid.cellAt(secondRow, firstColumn, key)];
                    }
                }
            }
        }
        return new String(result);
    }

    static void initCharTable() {
        try {
            tableKey = 2296075184346328607L;
            char[] table = new char[552];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(table, 0, 552);
            charTable = table;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
