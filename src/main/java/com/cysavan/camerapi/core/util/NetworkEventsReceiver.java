/*
 * Tracks whether the device is on Wi-Fi, mobile data or no network, and notifies callbacks of the
 * base receiver when that changes. The constructor reads the active network once to seed two
 * flags, registerReceiver subscribes to a broadcast action, and each matching broadcast goes
 * through handleIntent. There, the network info's text is parsed into an event type, the flags are
 * updated, and both the specific event and AllNetworkEvents are dispatched. Callbacks stored later
 * are answered at once from the current flags.
 */
package com.cysavan.camerapi.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.async.ICallback;
import com.cysavan.camerapi.core.log.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to submit callbacks to when network connection changes.
 * Allows to be notified to wifi, mobile, no network connections.
 */
public class NetworkEventsReceiver extends BaseEventReceiver {
	private static char[] stringTable;
	private static long stringKey;
	/**
	 * Updates always clear at least one of the two flags; both false means not connected, which is
	 * also the state before any network info is read.
	 */
	private AtomicBoolean wifiConnected = new AtomicBoolean(false);
	private AtomicBoolean mobileConnected = new AtomicBoolean(false);
	/**
	 * Guards against registering twice or unregistering when not registered.
	 */
	private AtomicBoolean registered = new AtomicBoolean(false);

	static {
		initStringTable();
		new Logger();
	}

	@Override
	public boolean hasCallbacks(GenericEventType genericEventType) {
		return super.hasCallbacks(genericEventType);
	}

	@Override
	public boolean isRegistered(GenericEventType eventType, String callback) {
		return super.isRegistered(eventType, callback);
	}

	@Override
	public void setReturnCallbackOnDefaultThread(boolean setOnMainThread) {
		super.setReturnCallbackOnDefaultThread(setOnMainThread);
	}

	public NetworkEventsReceiver(Context context) {
		try {
			decode(0, '\ub9eb', 22).intern();
			decode(22, '\u61a1', 1).intern();
			String s = decode(23, '\0', 12).intern();
			// The service comes from a reflective call on the context with one String argument and
			// is then cast to ConnectivityManager.
			Object service;
			try {
				service = Class.forName(decode(35, '\0', 23).intern())
						.getMethod(decode(58, '\0', 16).intern(), String.class)
						.invoke(context, new Object[] { s });
			} catch (Throwable e) {
				// A reflective call wraps the method's own exception, so the cause is thrown when
				// present, letting callers see the original failure.
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) service;
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// With no active network, both flags stay false.
			if (netInfo != null) {
				String netInfoByString = netInfo.toString();
				updateConnectionState(netInfoByString);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	final boolean isTypeAccepted(GenericEventType baseEvent) {
		 switch (baseEvent) {
		 case ConnectedByMobile:
		 case ConnectedByWiFi:
		 case NotConnected:
		 case AllNetworkEvents:
			 return true;
		 default: return false;
		 }
	}
	
	@Override
	public void registerReceiver(Context context) {
		if (!registered.get()) {
			decode(0, '\ub9eb', 22).intern();
			decode(74, '\ub0ba', 30).intern();
			// Set before registering so that the catch below can reset it if registration fails.
			registered.set(true);
			try {
				IntentFilter filter = new IntentFilter(decode(104, '\0', 36).intern());
				context.registerReceiver(this, filter);
			} catch (Throwable e) {
				decode(0, '\ub9eb', 22).intern();
				decode(140, '\0', 19).intern();
				CaughtExceptionManager.handleException(e);
				registered.set(false);
			}
		} else {
			decode(0, '\ub9eb', 22).intern();
			decode(159, '\uc0fc', 41).intern();
		}
	}

	@Override
	public void unregisterReceiver(Context context) {
		if (registered.get()) {
			decode(0, '\ub9eb', 22).intern();
			decode(200, '\0', 21).intern();
			try {
				context.unregisterReceiver(this);
			} catch (Throwable e) {
				decode(0, '\ub9eb', 22).intern();
				decode(200, '\0', 21).intern();
				CaughtExceptionManager.handleException(e);
			} finally {
				// Cleared even when unregistering throws, so a later registerReceiver will try
				// again.
				registered.set(false);
			}
		}
	}
	
	@Override
	final void handleIntent(Context context, Intent intent) {
		decode(0, '\ub9eb', 22).intern();
		decode(221, '\ucf10', 17).intern();
		try {
			if (intent.getAction().equals(decode(104, '\0', 36).intern())) {

				// A missing extras bundle or value throws here; it is caught below and passed to
				// the exception handler rather than escaping the broadcast.
				Object obj = intent.getExtras().get(decode(238, '\0', 11).intern()); 
				String netInfoByString = obj.toString();
				
				if (null != netInfoByString) { 
					updateConnectionState(netInfoByString);

					// Mobile is checked before Wi-Fi. If parsing matched no type, the flags keep
					// their previous values, so the previous state is dispatched again.
					if (mobileConnected.get()) {
						decode(0, '\ub9eb', 22).intern();
						decode(758, '\uf2c6', 31).intern();
						wifiConnected.set(false);
						mobileConnected.set(true);
						dispatch(GenericEventType.ConnectedByMobile, intent);
						dispatch(GenericEventType.AllNetworkEvents, intent);
						return;
					}

					if (wifiConnected.get()) {
						decode(0, '\ub9eb', 22).intern();
						decode(729, '\0', 29).intern();
						wifiConnected.set(true);
						mobileConnected.set(false);
						dispatch(GenericEventType.ConnectedByWiFi, intent);
						dispatch(GenericEventType.AllNetworkEvents, intent);
						return;
					}

					decode(0, '\ub9eb', 22).intern();
					decode(789, '\u2e1d', 26).intern();
					wifiConnected.set(false);
					mobileConnected.set(false);
					dispatch(GenericEventType.NotConnected,intent);
					dispatch(GenericEventType.AllNetworkEvents,intent);
				} else {
					decode(0, '\ub9eb', 22).intern();
					decode(249, '\0', 61).intern();
				}
			} 
		} catch (Throwable e) {
			decode(0, '\ub9eb', 22).intern();
			decode(221, '\ucf10', 17).intern();
			CaughtExceptionManager.handleException(e);
		}
	}
	
	/**
	 * A null parse result leaves both flags unchanged rather than marking the device disconnected.
	 */
	private void updateConnectionState(String netInfoByString) {
		GenericEventType event = parseNetworkType(netInfoByString);
		if (null == event) {
			decode(0, '\ub9eb', 22).intern();
			decode(310, '\0', 60).intern();
			return;
		}
		switch (event) {
		case ConnectedByMobile:
			mobileConnected.set(true);
			wifiConnected.set(false);
			break;
		case ConnectedByWiFi:
			mobileConnected.set(false);
			wifiConnected.set(true);
			break;
		case NotConnected: 
			mobileConnected.set(false);
			wifiConnected.set(false);
			
			break;
        default:
			break;
		}
	}

	/**
	 * Maps the text form of a network info to an event type, or null when it matches none.
	 */
	private static GenericEventType parseNetworkType(String networkType) {
		decode(0, '\ub9eb', 22).intern();
		decode(370, '\0', 33).intern();
		// Locale.US keeps lowercasing independent of the device locale, for example the Turkish
		// dotless i, so the substring checks below match consistently.
		String netInfoByString = networkType.toLowerCase(Locale.US); 

		// The outer match splits connected from not connected. Inside it, a second match chooses
		// Wi-Fi and anything else counts as mobile. Text matching neither outer test yields null.
		if (netInfoByString.contains(decode(403, '\u15a2', 19).intern())) {
			decode(422, '\u65ac', 56).intern();
			if (netInfoByString.contains(decode(478, '\u5b0c', 4).intern())) {
				decode(482, '\uab57', 64).intern();
				return GenericEventType.ConnectedByWiFi;
			}
			decode(546, '\u4df7', 66).intern();
			return GenericEventType.ConnectedByMobile; 
		} else if (netInfoByString.contains(decode(612, '\0', 25).intern())) {
			decode(637, '\u5bfd', 60).intern();
			return GenericEventType.NotConnected;
		}
		return null;
	}
	
	/** 
	 * When a callback is stored, immediately check the network state and return if already known.
	 */
	@Override
	final void onCallbackStored(GenericEventType event, ICallback<Intent> callback) {

		decode(0, '\ub9eb', 22).intern();
		decode(697, '\0', 32).intern();

		switch (event) {
		 
		// AllNetworkEvents callbacks are answered immediately whatever the state. The other types
		// are answered only when the flags match, so a NotConnected callback stored before any
		// network info is known fires at once.
		case AllNetworkEvents:
			callback.onFinished(getCurrentIntent());
			break;
		case ConnectedByMobile:
			if (mobileConnected.get()) {
				callback.onFinished(getCurrentIntent());
			}
			break;
		case ConnectedByWiFi:
			if (wifiConnected.get()) {
				callback.onFinished(getCurrentIntent());
			}
			break;
		case NotConnected:
			if (!mobileConnected.get() && !wifiConnected.get()) {
				callback.onFinished(getCurrentIntent());
			}
			break;
		default:
			break;
		
		}
		
	}

	// Decodes an entry of the string table.
	private static String decode(int offset, char key, int length) {
		// The same offset, key and length always produce the same string, because each char
		// depends only on the table entry, its index, stringKey and key.
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (int) (stringTable[offset + i] ^ i * stringKey ^ key);
		}
		return new String(chars);
	}

	static void initStringTable() {
		try {
			stringKey = -4887450003031138770L;
			char[] chars = new char[815];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 815);
			stringTable = chars;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic erasure lets a checked throwable leave without a throws clause. The
		// RuntimeException return type only lets callers write "throw rethrow(e)" so that the
		// compiler sees the path end. The method never returns.
		throw (T) thrown;
	}
}
