/*
 * Static helpers for random strings, Base64 conversion, reading application meta-data, checking
 * whether the screen is on, splitting a string on one character, deriving a device-based int ID
 * and formatting stack traces. Class names, method names, charset names and separators come from
 * decodeString, which builds each string from decodeTable and decodeKey; the static initializer
 * sets both before any static method can run. getApplicationMetaData reports reflection failures
 * to CaughtExceptionManager and returns null, while isScreenOn rethrows them unchecked through
 * sneakyThrow.
 */
package com.cysavan.camerapi.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Display;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.UUID;

public class Utility {
	private static int rotationState = 1;
	private static int rotationCounter;
	
	
	/**
	 * Each of the size chars is nextInt(max-min+1)+min, so it is uniform over min..max inclusive;
	 * min 65 and max 90 give uppercase ASCII letters. A size of zero or less returns null, and max
	 * below min makes the nextInt bound non-positive, which Random rejects with an exception.
	 */
	public static String randomString(int min,int max,int size) {
		rotationCounter = rotationState + 65;
		if((rotationCounter = rotationCounter % 128) % 2 != 0) {
			int zero = 94 / 0;
		}

		if(size<=0) return null;

		Random rand = new Random();
		
		char[] rchar = new char[size];
		rotationCounter = (rotationState + 89) % 128;
		int i = 0;
		while(i<size) {
			rotationState = rotationCounter + 69;
			if((rotationState = rotationState % 128) % 2 == 0) {
				rchar[i] = (char)(rand.nextInt((max*min)%0) >>> min);
				i+=11;
				continue;
			}
			rchar[i] = (char)(rand.nextInt((max-min)+1)+min);
			i++;
		}

		return new String(rchar);
	}

	/**
	 * Encodes src's bytes in a charset named by decodeString; Base64.DEFAULT wraps output into
	 * 76-character lines and ends it with a newline.
	 */
	public static String base64(String src) throws UnsupportedEncodingException {
		rotationCounter = rotationState + 33;
		int charsetLength = ((rotationCounter = rotationCounter % 128) % 2 != 0) ? 4 : 5;
		String encoded = Base64.encodeToString(src.getBytes(decodeString(0, '\ud320', charsetLength).intern()), Base64.DEFAULT);
		rotationState = rotationCounter + 93;
		if((rotationState = rotationState % 128) % 2 == 0) {
			((Utility) null).superHashCode();
		}
		return encoded;
	}

	public static byte[] unBase64Data(String src) {
		rotationCounter = (rotationState + 11) % 128;
		// Base64.decode throws IllegalArgumentException on bad padding, so malformed input fails
		// here.
		byte[] data = Base64.decode(src,Base64.DEFAULT);
		rotationState = rotationCounter + 29;
		if((rotationState = rotationState % 128) % 2 == 0) {
			int zero = 71 / 0;
		}
		return data;
	}

	public static String unBase64(String src) throws UnsupportedEncodingException {
		// Reverses base64, reading the decoded bytes in a charset named by decodeString.
		String decoded = new String(unBase64Data(src),decodeString(0, '\ud320', 5).intern());
		rotationCounter = (rotationState + 37) % 128;
		return decoded;
	}

	/**
	 * Three guarded steps: get a PackageManager and the package name by reflective no-argument
	 * calls on ct, then read ApplicationInfo with GET_META_DATA. metaData is null when the
	 * manifest declares no meta-data, so null can mean either none or failure.
	 */
	public static Bundle getApplicationMetaData(Context ct) {
		rotationState = (rotationCounter + 49) % 128;
		rotationCounter = rotationState + 93;
		boolean evenRotation = (rotationCounter = rotationCounter % 128) % 2 == 0;
		PackageManager pm;
		String pkgName;
		try {
			pm = (PackageManager) (evenRotation ?
					Class.forName(decodeString(5, '\0', 23).intern()).getMethod(decodeString(28, '\0', 17).intern(), null).invoke(ct, null)
					: Class.forName(decodeString(2, '\0', 95).intern()).getMethod(decodeString(117, '\0', 109).intern(), null).invoke(ct, null));
		} catch(Throwable t) {
			// Method.invoke wraps anything the target throws in InvocationTargetException, so the
			// cause, when present, is the real error that gets reported.
			Throwable cause = t.getCause();
			CaughtExceptionManager.handleException(cause != null ? cause : t);
			decodeString(59, '\0', 32).intern();
			return null;
		}
		rotationState = (rotationCounter + 13) % 128;
		try {
			pkgName = (String) Class.forName(decodeString(5, '\0', 23).intern()).getMethod(decodeString(45, '\u170a', 14).intern(), null).invoke(ct, null);
		} catch(Throwable t) {
			Throwable cause = t.getCause();
			CaughtExceptionManager.handleException(cause != null ? cause : t);
			decodeString(59, '\0', 32).intern();
			return null;
		}
		try {
			return pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA).metaData;
		} catch(Throwable t) {
			CaughtExceptionManager.handleException(t);
			decodeString(59, '\0', 32).intern();
			return null;
		}
	}

	/**
	 * From API 20 the answer comes from DisplayManager display states; on older APIs it comes from
	 * PowerManager.isScreenOn. The service is looked up by calling a one-String method on ct by
	 * reflection.
	 */
	public static boolean isScreenOn(Context ct) {
		try {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH) {
				String ctx = decodeString(113, '\u1bc5', 7).intern();
				Object service;
				try {
					service = Class.forName(decodeString(5, '\0', 23).intern()).getMethod(decodeString(120, '\0', 16).intern(),String.class).invoke(ct, ctx);
				} catch(Throwable t) {
					Throwable cause = t.getCause();
					if(cause != null) throw cause;
					throw t;
				}
				DisplayManager dm = (DisplayManager)service;
				boolean flag = false;
				// The loop never stops early; flag stays true once any display is not STATE_OFF,
				// so dozing or suspended displays count as on.
				for(Display disp : dm.getDisplays()) {
					if((disp.getState() != Display.STATE_OFF?1:0) != 0) {
						rotationCounter = (rotationState + 99) % 128;
						rotationState = (rotationCounter + 75) % 128;
						flag = true;
					}
				}
				return flag;
			}
			String ctx = decodeString(136, '\ueada', 5).intern();
			rotationCounter = (rotationState + 57) % 128;
			Object service;
			try {
				service = Class.forName(decodeString(5, '\0', 23).intern()).getMethod(decodeString(120, '\0', 16).intern(),String.class).invoke(ct, ctx);
			} catch(Throwable t) {
				Throwable cause = t.getCause();
				if(cause != null) throw cause;
				throw t;
			}
			PowerManager pm = (PowerManager)service;
			// A null PowerManager yields false instead of a NullPointerException.
			return (pm!=null?0:1)==1?false:pm.isScreenOn();
		} catch(Throwable thrown) {
			// sneakyThrow lets checked Throwables escape without a throws clause; its return type
			// only lets the call appear after throw.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Splits on delim and drops empty fields. For "a,,b," and ',' the first pass counts a field at
	 * index 1 and at index 4 but not at index 2, since the char before it was a delimiter, giving
	 * count 2; the second pass then yields ["a","b"].
	 */
	public static String[] fastSplit(String src, char delim) {
		int split = -1;
		int count = 0;
		boolean escape = false;
		// count the runs of non-delimiter characters
		for (int i = 0; i < src.length(); i++) {
			rotationCounter = rotationState + 45;
			if ((rotationCounter = rotationCounter % 128) % 2 != 0) {
				int zero = 44 / 0;
			}
			if (src.charAt(i) != delim) {
				escape = true;
			} else {
				if (escape && i != 0 && i != split + 1) {
					rotationCounter = (rotationState + 51) % 128;
					count++;
				}
				escape = false;
				split = i;
			}
			rotationCounter = (rotationState + 85) % 128;
		}

		// Counts the final field when the text does not end with a delimiter: for "a,b" split is
		// 1, below 2, so count becomes 2.
		if (split < src.length() - 1) {
			count++;
		}

		// Empty or all-delimiter input returns one empty string rather than an empty array.
		if (count == 0) {
			rotationCounter = (rotationState + 93) % 128;
			return new String[] { "" };
		}

		String ret[] = new String[count];
		int x = 0;
		for (int i = 0, start = 0, end = 0; i < ret.length; i++) {

			while (start < src.length() && src.charAt(start) == delim) {
				start++;
			}
			if (start < src.length()) {
				rotationState = rotationCounter + 5;
				if ((rotationState = rotationState % 128) % 2 == 0) {
					int length = ((Object[]) null).length;
				}
			}

			end = src.indexOf(delim, start);
			// indexOf is -1 only for the last field, so start falling back to 0 afterwards is
			// never read.
			if (end == -1) {
				ret[x++] = src.substring(start, src.length());
			} else {
				ret[x++] = src.substring(start, end);
			}
			start = end + 1;
			rotationState = (rotationCounter + 29) % 128;
		}

		return ret;
	}
	
	/**
     * Generates a unique hardware ID
     *
     * @return a unique ID
     */
    public static int getUniquePhoneIdentity() {

        // Each appended value is a Build string length modulo 10 or less, so it adds exactly one
        // digit; a BRAND of 6 characters appends 6.
        String devicePlatform = decodeString(91, '\u4c51', 2).intern();
        devicePlatform += (Build.BOARD.length()%10);
        devicePlatform += (Build.BRAND.length()%8);
        devicePlatform += (Build.CPU_ABI.length()%7);
        devicePlatform += (Build.DEVICE.length()%6);
        devicePlatform += (Build.MANUFACTURER.length()%10);
        devicePlatform += (Build.MODEL.length()%8);
        devicePlatform += (Build.PRODUCT.length()%7);

        String uid;
        int identity;
        try {
            // A missing Build field, or a null value, throws and sends control to the fallback
            // with a fixed uid from decodeString.
            uid = Build.class.getField(decodeString(93, '\ub677', 6).intern()).get(null).toString();
            // The two String hash codes become the high and low halves of a UUID, and the UUID
            // text's hashCode is the result, so identical Build values give the same ID.
            identity = new UUID(devicePlatform.hashCode(),uid.hashCode()).toString().hashCode();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            uid = decodeString(99, '\0', 6).intern();
            return new UUID(devicePlatform.hashCode(),uid.hashCode()).toString().hashCode();
        }
        rotationCounter = rotationState + 25;
        if((rotationCounter = rotationCounter % 128) % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return identity;
    }

	public static String getCurrentStacktrace(Thread target) {
		StringBuffer sb = new StringBuffer(500);
		rotationCounter = (rotationState + 75) % 128;
		for (StackTraceElement sel : target.getStackTrace()) {
			// Each frame is placed between a prefix and a separator from decodeString.
			sb.append(decodeString(105, '\u7e89', 5).intern() + sel.toString() + decodeString(110, '\u9cbe', 1).intern());
		}
		String result = sb.toString();
		rotationCounter = (rotationState + 99) % 128;
		return result;
	}

	public static String getStacktraceString(Throwable target) {
		StringBuffer sb = new StringBuffer(500);
		StackTraceElement[] sel = target.getStackTrace();
		// A null message is concatenated as the text null; causes and suppressed throwables are
		// not included.
		sb.append(target.getClass().getName() + decodeString(111, '\ue610', 2).intern() + target.getMessage() + decodeString(110, '\u9cbe', 1).intern());
		rotationState = (rotationCounter + 103) % 128;
		for (int i = 0; i < sel.length; i++) {
			sb.append(decodeString(105, '\u7e89', 5).intern() + sel[i].toString() + decodeString(110, '\u9cbe', 1).intern());
		}
		return sb.toString();
	}

    
	//STRING OBFUSCATION
	private static char[] decodeTable;
	private static long decodeKey;
	/**
	 * Each char is decodeTable[index+i] XOR i*decodeKey XOR mask, truncated to 16 bits, so
	 * index+length must stay within decodeTable.
	 */
	private static String decodeString(final int index, final char mask, final int length) {
		rotationState = (rotationCounter + 17) % 128;
		char[] chars = new char[length];
		int i = 0;
		while(i<length) {
			rotationCounter = rotationState + 77;
			if((rotationCounter=rotationCounter % 128) % 2 == 0) {
				chars[i] = (char)(decodeTable[index+i]^(i*decodeKey)^mask);
				i++;
				continue;
			}
			chars[i] = (char)(decodeTable[(index/i)]%(i^decodeKey)*mask);
			i+=110;
		}
		return new String(chars);
	}
	/**
	 * Package-private, so calling it again resets both the key and the table.
	 */
	static void initDecodeTable() {
		decodeKey = -7120204732344871208L;
		decodeTable = new char[] {  };
	}
	static {
		// Runs before anything else in the static block, because decodeString depends on the
		// table.
		initDecodeTable();
		new Logger();
		rotationCounter = (rotationState + 59) % 128;
	}

	/**
	 * The cast to T is erased at runtime, so the original Throwable is thrown unchanged and no
	 * value is ever returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
