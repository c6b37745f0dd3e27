/*
 * Keeps a disk-backed queue of JSON POST requests per cache path and sends them one at a time
 * while the device reports a connection. createInstance and getInstance share a static map so each
 * path gets one manager. start registers network callbacks that toggle isSending.
 * postJsonStringToUrl, dispatchQueue and those callbacks all lead into processQueue on a
 * single-thread scheduler. isDraining, claimed by compareAndSet, allows one request in flight;
 * SendAndForgetManager$5 then either removes the item and dispatches again, or stores it with more
 * retries and schedules SendAndForgetManager$4, which releases the flag.
 */
package com.cysavan.camerapi.core.network;

import android.content.Context;
import android.content.Intent;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.async.SuccessCallback;
import com.cysavan.camerapi.core.io.BaseRestrictedFolder;
import com.cysavan.camerapi.core.io.IRestrictedFolder;
import com.cysavan.camerapi.core.io.ObjRequestItem;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.security.SecureUtility;
import com.cysavan.camerapi.core.util.GenericEventType;
import com.cysavan.camerapi.core.util.NetworkEventsReceiver;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Send And Forget Manager
 * 
 */
public class SendAndForgetManager {

	/*** The logger */
	static final ILogger logger = new Logger();
	/** The instances by their unique key */
	private static final Map<String, SendAndForgetManager> instancesByKey = new HashMap<String, SendAndForgetManager>();

	/**
	 * Synchronized on the class, as getInstance is, so two callers with the same path cannot both
	 * construct a manager. A null path falls back to a fixed default key, and an existing instance
	 * is returned even when the context or network manager differ.
	 */
	public static synchronized SendAndForgetManager createInstance(String cacheUniquePath, Context context,
			INetworkManager networkManager) throws IOException {
		
		if (cacheUniquePath == null) {
			cacheUniquePath = decodeString(81, '\0', 7);
		}
		if (instancesByKey.containsKey(cacheUniquePath)) {
			return getInstance(cacheUniquePath);
		}

		SendAndForgetManager instance = new SendAndForgetManager(cacheUniquePath, context, 
				networkManager);
		instancesByKey.put(cacheUniquePath, instance);
		return instance;
	}

	/**
	 * Returns null when no manager was created for this path.
	 */
	public static SendAndForgetManager getInstance(String cacheUniquePath) {
		synchronized(SendAndForgetManager.class) {
			if (cacheUniquePath == null) {
				cacheUniquePath = decodeString(81, '\0', 7);
			}
			return instancesByKey.get(cacheUniquePath);
		}
	}

	/**
	 * Instantiates a new send and forget manager.
	 */
	private SendAndForgetManager(String uniqueKey, Context context,
			INetworkManager networkManager) throws IOException {		
		this.context = context;
		this.uniqueKey = uniqueKey;
		// The second part of the split package name names a folder under the app's files
		// directory; the queue folder inside it is named by the MD5 of the key, with a size
		// argument of 10485760 bytes (10 MiB).
		String[] packageParts = SendAndForgetManager.class.getPackage().getName().split(decodeString(0, '\0', 2));
		this.requestQueue = new BaseRestrictedFolder<ObjRequestItem>(new File(context.getFilesDir() + 
				decodeString(9, '\0', 1) +
				(packageParts.length > 0 ? packageParts[1] : decodeString(2, '\0', 7)),
				SecureUtility.md5(uniqueKey)),
				10485760L);
		this.networkManager = networkManager;
		networkEventsReceiver = new NetworkEventsReceiver(context);
	}

	/**
	 * One worker thread, so queue passes and scheduled retries run one after another.
	 */
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	final INetworkManager networkManager;
	final IRestrictedFolder<ObjRequestItem> requestQueue;

	private final Context context;
	private final String uniqueKey;

	/**
	 * Set by a connection event and cleared by a disconnection event; it starts false, so nothing
	 * is sent until a connection is reported.
	 */
	AtomicBoolean isSending = new AtomicBoolean(false);
	/**
	 * Set by start and cleared by stop; processQueue does nothing while it is false.
	 */
	AtomicBoolean isStarted = new AtomicBoolean(false);
	/**
	 * Claimed before a request is sent, and released when that request finishes, a retry fires, or
	 * the queue is found empty.
	 */
	AtomicBoolean isDraining = new AtomicBoolean(false);
	private SuccessCallback<Intent> onConnectedCallback = new SuccessCallback<Intent>() {
		@Override public void onFinished(Intent result) {
			isSending.set(true);
			dispatchQueue();
		}
	};

	private SuccessCallback<Intent> onDisconnectedCallback = new SendAndForgetManager$1(this);


	private final NetworkEventsReceiver networkEventsReceiver;

	/**
	 * Starts the send and forget feature.
	 * 
	 */
	public void start() {		
		networkManager.start(context);
		networkEventsReceiver.registerReceiver(context);
		networkEventsReceiver.registerCallback(GenericEventType.ConnectedByWiFi, 
				decodeString(39, '\0', 20), onConnectedCallback);
		networkEventsReceiver.registerCallback(GenericEventType.ConnectedByMobile, 
				decodeString(39, '\0', 20), onConnectedCallback);
		networkEventsReceiver.registerCallback(GenericEventType.NotConnected, 
				decodeString(39, '\0', 20), onDisconnectedCallback);
		// The pass dispatched here still waits for isSending, which only a connection event sets.
		isStarted.set(true); 
		dispatchQueue();
	}

	/**
	 * Stops the send and forget feature.
	 */
	public void stop() {
		// Queued items stay on disk. If a callback from an earlier request still runs, its
		// dispatch does nothing because isStarted is false.
		networkManager.stop();
		isStarted.set(false);
		networkEventsReceiver.unregisterCallback(GenericEventType.ConnectedByWiFi, 
				decodeString(39, '\0', 20));
		networkEventsReceiver.unregisterCallback(GenericEventType.ConnectedByMobile, 
				decodeString(39, '\0', 20));
		networkEventsReceiver.unregisterCallback(GenericEventType.NotConnected, 
				decodeString(39, '\0', 20));
		networkEventsReceiver.unregisterReceiver(context);
	}

	/**
	 * Post a JSON string to an URL address
	 * @param json The JSON body to send
	 * @param url The URL to send the POST request to
	 */
	public void postJsonStringToUrl(String json, String url) {
		// Items expire one week after creation: 1000*60*60*24*7 = 604800000 ms fits in int
		// arithmetic before it is added to the current time.
		ObjRequestItem item = new ObjRequestItem(url, json, System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7));
		this.requestQueue.put(item);
		dispatchQueue();	
	}


	/**
	 * Hands the pass to the scheduler thread so callers, network callbacks included, do not wait
	 * for disk reads or sending.
	 */
	final void dispatchQueue() {
		scheduler.execute(new Runnable() {
			@Override 
			public void run() {
				processQueue(SendAndForgetManager.this);
			}
		});
	}

	/**
	 * Processes the next item in the Queue
	 */
	static void processQueue(final SendAndForgetManager manager) {

		// Both flags must hold. The compareAndSet then lets only one pass claim the single
		// in-flight slot; any other pass returns without work.
		if (manager.isStarted.get() && manager.isSending.get()) {
			if (manager.isDraining.compareAndSet(false, true)) {

				ObjRequestItem requestItem = null;
				boolean isQueueEmpty = false;
				// Each item that cannot be deserialized is dropped and the head is read again,
				// until a readable item or an empty queue is found.
				while (requestItem == null && isQueueEmpty == false) {
					try {
						requestItem = manager.requestQueue.peek();
						if (requestItem == null) {
							isQueueEmpty = true;
						}
					} catch (SerializeException e) {
						CaughtExceptionManager.handleException(e);
						// the item cannot be deserialized, so it is dropped from the queue
						manager.requestQueue.remove();
					}
				}			
				if (requestItem != null) {
					byte[] postData = null;
					// Null data sends a POST with no body; getBytes uses the platform default
					// charset.
					if (requestItem.getData() != null) {
						postData = requestItem.getData().getBytes();
					}											
					// The callback uses this key to remove or replace the same item later.
					final String key = String.valueOf(requestItem.getItemTimestamp());
					PostRequestWithObjResponse networkRequest =
							new PostRequestWithObjResponse(requestItem.getUrl(), postData, true, false,
									new SendAndForgetManager$5(manager, key, requestItem));
					manager.networkManager.addToRequestQueue(networkRequest, decodeString(535, '\0', 32));
				} else {
					// An empty queue releases the flag so a later dispatch can run.
					manager.isDraining.set(false);
				}
			}
		}
	}

	/**
	 * Replaces the current item with the new up to date one and increases its number of retries
	 */
	static void replaceItem(final SendAndForgetManager manager, String key, ObjRequestItem item) {
		// Only an item still in the queue is rewritten. A serialization failure drops the item,
		// while a missing file is only reported.
		if (manager.requestQueue.contains(key)) {
			item.increaseNumberOfRetries();
			try {
				manager.requestQueue.replace(item, key);
			} catch (FileNotFoundException e) {
				CaughtExceptionManager.handleException(e);
			} catch (SerializeException e) {
				CaughtExceptionManager.handleException(e);
				manager.requestQueue.remove(key);
			}
		}
	}

	/**
	 * Schedules a new processing of the queue after one unit of the given time unit
	 */
	static void scheduleRetry(final SendAndForgetManager manager, TimeUnit timeUnit) {		
		// The delay is one unit of timeUnit, so the error path retries after one second however
		// many retries the item has.
		manager.scheduler.schedule(new SendAndForgetManager$4(manager), 1L, timeUnit);
	}

	private static long decodeKey;
	private static char[] decodeTable;
	/**
	 * Builds len chars from decodeTable starting at off, XOR-ing each with the key argument and
	 * with i times decodeKey cut to a char; off+len must stay within the table's 680 entries.
	 */
	static String decodeString(int off, char key, int len) {
		char[] result = new char[len];
		for (int i=0; i<len; i++) {
			result[i] = (char) (decodeTable[off+i] ^ (i*decodeKey) ^ key);
		}
		return new String(result);
	}
	/**
	 * Runs once from the static initializer, so the table is set before any decodeString call; a
	 * failure is rethrown unchecked and fails class initialization.
	 */
	static void initDecodeTables() {
		try {
			decodeKey = -3111836764462285772L;
			char[] map = new char[680];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(map,0,680);
			decodeTable = map;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable propagates unwrapped; the return
		// type only lets callers write throw.
		throw (T) thrown;
	}


	static {
		initDecodeTables();
	}

}
