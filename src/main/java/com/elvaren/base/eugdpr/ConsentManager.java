/*
 * Tracks whether the user counts as being in the EEA, and the ad-personalization consent status,
 * using the Google consent SDK's ConsentInformation plus a cached "isEEA" preference. loadConsent
 * does work only while the static isEea is null. It first seeds the flag from preferences, then
 * asks the SDK for an update whose callbacks overwrite and persist the flag. The status queries
 * and toggleConsent read and write ConsentInformation directly, so they reflect whatever the SDK
 * currently holds. isInEea answers false until loadConsent has run.
 */
package com.elvaren.base.eugdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.elvaren.base.util.Log2;

public class ConsentManager {

	/**
	 * Null means loadConsent has not run in this process; once assigned, nothing here resets it,
	 * so later loadConsent calls return at once.
	 */
	private static Boolean isEea;
	/**
	 * Becomes true only in the success callback.
	 */
	private static boolean consentUpdated;

	/**
	 * Restores the cached EEA flag and requests a consent info update once per process.
	 */
	public static void loadConsent(final Context context) {
		if (isEea == null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// With no cached value the user is treated as outside the EEA until the update
			// callback answers.
			isEea = prefs.getBoolean("isEEA", false);
			String publisherId = "pub-0000000000000000";
			ConsentInformation.getInstance(context).requestConsentInfoUpdate(new String[]{publisherId}, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					// Unknown location counts as EEA, which keeps the user's stored choice; with none
					// it is UNKNOWN, so consent is asked.
					isEea = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
					consentUpdated = true;
					// Outside the EEA the status is forced to PERSONALIZED whatever the SDK
					// reported; inside, the reported status is kept.
					ConsentInformation.getInstance(context).setConsentStatus(isEea ? consentStatus : ConsentStatus.PERSONALIZED);
					prefs.edit().putBoolean("isEEA", isEea).apply();
					Log2.info("robin update eea : " + isEea + " / " + consentStatus);
				}

				@Override
				public void onFailedToUpdateConsentInfo(String s) {
					// On failure the cached EEA flag and the user's stored choice are kept.
					prefs.edit().putBoolean("isEEA", isEea).apply();
					Log2.error("robin eea : " + isEea + " / " + s);

				}
			});

		}
	}

	public static void init(Context context) {
		loadConsent(context);
	}

	public static void setStatus(Context context, ConsentStatus status) {
		ConsentInformation.getInstance(context).setConsentStatus(status);
	}

	/**
	 * Swaps only between PERSONALIZED and NON_PERSONALIZED; any other status, such as UNKNOWN, is
	 * written back unchanged and the method returns false.
	 */
	public static boolean toggleConsent(Context context) {
		ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();

		if (status == ConsentStatus.PERSONALIZED) {
			status = ConsentStatus.NON_PERSONALIZED;
		} else if (status == ConsentStatus.NON_PERSONALIZED) {
			status = ConsentStatus.PERSONALIZED;
		}
		ConsentInformation.getInstance(context).setConsentStatus(status);
		return status == ConsentStatus.PERSONALIZED;
	}

	/**
	 * A null context gives false instead of reaching the SDK.
	 */
	public static boolean isPersonalized(Context context) {
		if (context != null) {
			return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED;
		}
		return false;
	}

	public static boolean isUnknown(Context context) {
		if (context != null) {
			return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN;
		}
		return false;
	}

	public static boolean isEeaUser() {
		return isInEea();
	}

	/**
	 * Before loadConsent runs, isEea is null, so this logs an error and answers false.
	 */
	public static boolean isInEea() {
		if (isEea == null) {
			Log2.error("robin isEEA ? : " + isEea);
			return false;
		}
		return isEea;
	}

}
