// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not
// served by any registry): the client version the app was built against.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
