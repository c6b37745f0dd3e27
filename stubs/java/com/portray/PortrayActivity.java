package com.portray;

import android.app.Activity;

/**
 * Stand-in for the outside Portray SDK's PortrayActivity, which can't be had here. HomeActivity
 * attaches itself when it is created; with no SDK behind it, attach does nothing.
 */
public class PortrayActivity {
    public static void attach(Activity activity) {
    }
}
