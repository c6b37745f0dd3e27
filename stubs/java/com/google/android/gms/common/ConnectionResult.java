// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
// by any registry): the result codes of a Play-services availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
