/*
 * Routes received broadcast intents to a subclass hook and keeps per-event-type callbacks under
 * weak references. onReceive records the intent as the current one. It then either calls
 * handleIntent on the receiving thread or, by default, wraps context and intent in a ReceivedEvent
 * message for a private HandlerThread, whose Handler calls handleIntent there. Subclasses decide
 * which types are accepted, are told when a callback is stored, and call dispatch to notify the
 * still-reachable callbacks of a type. Callbacks sit in nested ConcurrentHashMaps keyed by event
 * type, then by identifier.
 */
package com.cysavan.camerapi.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.async.ICallback;
import com.cysavan.camerapi.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

//廣播接收器基礎類別

public abstract class BaseEventReceiver extends BroadcastReceiver {

    /**
     * False by default, so intents are handled on the handler thread unless
     * setReturnCallbackOnDefaultThread switches it.
     */
    private boolean returnOnDefaultThread = false;
    /**
     * Returns true only when the message carries a ReceivedEvent and handleIntent completes. An
     * exception from the cast or the subclass goes to CaughtExceptionManager and yields false, so
     * one failing intent does not end the handler thread.
     */
    private Handler.Callback handlerCallback = message -> { //在handler執行緒處理收到的訊息
        if (message.obj != null) {
            try {
                ReceivedEvent e = (ReceivedEvent) message.obj;
                handleIntent(e.context, e.intent);
                return true; //回傳成功
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
            }
        }

        return false;  //回傳失敗
    };

    /**
     * Weak references let callbacks be garbage-collected without unregistering, but their cleared
     * entries remain in the inner maps until removed by identifier.
     */
    private Map<GenericEventType, Map<String, WeakReference<ICallback<Intent>>>> callbackMap;
    private HandlerThread handlerThread; //回傳執行緒
    private Handler handler; //處理收到的意圖
    /**
     * Overwritten on every onReceive, so when handling runs on the handler thread it may already
     * hold a newer intent than the one being processed.
     */
    private Intent currentIntent; // 當下意圖

    //建構子
    public BaseEventReceiver() {
        callbackMap = new ConcurrentHashMap<>();
        Random random = new Random();
        // Thread name: decoded prefix plus a random number
        final String receiverName = decodeString(0, '\u40b6', 3).intern() + (Math.abs(random.nextInt()) % 100);
        // The handler field is assigned only in onLooperPrepared, so it is null briefly after
        // construction; onReceive drops intents arriving in that window unless the default thread
        // is used.
        handlerThread = new HandlerThread(receiverName) { //create HandlerThread
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();

                handler = new Handler(handlerThread.getLooper(), handlerCallback);
            }
        };
        handlerThread.start(); //begin the thread
    }

    //取得目前意圖
    final Intent getCurrentIntent() {
        return this.currentIntent;
    }

    //設定回傳事件處理執行緒
    public void setReturnCallbackOnDefaultThread(boolean returnOnDefault) {
        returnOnDefaultThread = returnOnDefault;
    }

    //有無事件類型的回傳
    public boolean hasCallbacks(GenericEventType type) {
        decodeString(3, '\uf902', 14).intern();
        // A null type asks whether any type has at least one entry; entries whose callbacks were
        // collected still count, because only map emptiness is checked.
        if (type == null) { //type為null
            for (Map<String, WeakReference<ICallback<Intent>>> map : callbackMap.values()) {
                if (!map.isEmpty()) {
                    return true; //有已註冊的回傳
                }
            }
            return false;
        }
        Map<String, WeakReference<ICallback<Intent>>> callbacks = callbackMap.get(type);
        return null != callbacks && !callbacks.isEmpty();
    }

    //是否類型註冊
    public boolean isRegistered(GenericEventType type, String identifier) {
        decodeString(17, '\0', 14).intern();
        Map<String, WeakReference<ICallback<Intent>>> callbacks = callbackMap.get(type);

        // True only with a map for the type, an entry for the identifier and a referent not yet
        // collected; a cleared reference reports false although its entry remains.
        return null != callbacks && callbacks.containsKey(identifier) && callbacks.get(identifier).get() != null; //回傳尚未被回收
    }

    //載入Intent，preCheck
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (null == intent | null == context) { //intent和context其一為null
            return;
        }
        decodeString(31, '\0', 16).intern();
        @SuppressWarnings("unused") String contextAction = null;
        contextAction = intent.getAction();
        // Stored before handling so subclasses can read it through getCurrentIntent.
        currentIntent = intent;
        if (returnOnDefaultThread) {
            handleIntent(context, intent);
        } else {
            if (null != handler) {
                // A Message has one obj slot, so context and intent travel together in a
                // ReceivedEvent.
                Message m = Message.obtain();
                m.obj = new ReceivedEvent(context, intent);
                handler.sendMessage(m);
            }
        }
    }

    //呼叫回傳
    final void dispatch(GenericEventType type, Intent i) {
        if (null == i) {
            return; //intent為null
        }
        decodeString(47, '\0', 35).intern();
        String contextString = null;
        contextString = type.toString();
        @SuppressWarnings("unused") String action = null;
        action = i.getAction();
        Iterator<WeakReference<ICallback<Intent>>> iterator;
        try {
            Map<String, WeakReference<ICallback<Intent>>> cMap = callbackMap.get(type);
            // No map means no callback was ever registered for this type, so nothing is notified.
            if (null == cMap) { //cMap null
                decodeString(82, '\u6bd9', 53).intern();
                return;
            }
            iterator = cMap.values().iterator();
        } catch (Exception e) {
            decodeString(216, '\0', 35).intern();
            CaughtExceptionManager.handleException(e);
            return;
        }

        //任一回傳出錯即停止通知
        try {
            while (iterator.hasNext()) {
                WeakReference reference = iterator.next();
                decodeString(135, '\u3329', 43).intern();
                // Cleared references are skipped but not removed from the map.
                if (reference.get() != null) { //回傳仍存在
                    decodeString(178, '\0', 38).intern();
                    ((ICallback) reference.get()).onFinished(i); //通知回傳
                }
            }
        } catch (Exception e) {
            decodeString(216, '\0', 35).intern();
            CaughtExceptionManager.handleException(e);
        }
    }

    //註冊回傳
    public final boolean registerCallback(GenericEventType type, String identifier, ICallback<Intent> callback) {
        decodeString(251, '\uc933', 18).intern();
        //檢查事件類型
        if ((!isTypeAccepted(type))) {
            return false; //沒有註冊回傳
        }

        Map<String, WeakReference<ICallback<Intent>>> callbacks = callbackMap.get(type);
        if (null == callbacks) { //註冊回傳為null
            callbacks = new ConcurrentHashMap<>();
            callbackMap.put(type, callbacks);
        }

        // The hook runs before storing, so if it throws no entry is added; a repeated identifier
        // replaces the earlier callback.
        onCallbackStored(type, callback); //通知子類別新增回傳

        //以弱參考儲存回傳
        callbacks.put(identifier, new WeakReference<>(callback));
        return true; //結束註冊
    }

    //反註冊事件類型
    public final boolean unregisterCallback(GenericEventType type, String identifier) {
        decodeString(269, '\u0f97', 20).intern();
        if (!isTypeAccepted(type)) {
            return false; //沒有註冊回傳
        }

        Map<String, WeakReference<ICallback<Intent>>> callbacks = callbackMap.get(type);
        if (null != callbacks) {
            if (callbacks.containsKey(identifier)) {
                callbacks.remove(identifier); //移除identifier對應回傳
                return true;
            } else {
                return false;
            }
        }

        // An accepted type with no map counts as success even though nothing was removed.
        return true;
    }

    //抽像方法(子類別實作)
    public abstract void registerReceiver(Context context);

    public abstract void unregisterReceiver(Context context);

    abstract void onCallbackStored(GenericEventType type, ICallback<Intent> callback); //抽像方法，已寫在子類別

    abstract boolean isTypeAccepted(GenericEventType type); //抽像方法，已寫在子類別
    abstract void handleIntent(Context context, Intent i); //抽像方法，已寫在子類別

    //傳給handler的事件資料
    final class ReceivedEvent {
        private Context context = null; //context為空物件
        private Intent intent = null; //intent為空物件
        private BaseEventReceiver owner = BaseEventReceiver.this;

        private ReceivedEvent(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
    }

    private static long decodeKey = 0;
    private static char[] encodedChars;

    /**
     * Each output char is the char at offset plus index, XORed with index times decodeKey,
     * truncated to a char, and with key; offset plus length must stay within encodedChars.
     */
    private static String decodeString(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Called from the static initializer, so decodeKey and encodedChars are set before any
     * instance exists.
     */
    static void initDecoder() {
        decodeKey = -8306843264987764497L;
        encodedChars = new char[]{};
    }

    static {
        // Runs once at class load, before the constructor can call decodeString.
        initDecoder();
        new Logger();
    }
}
