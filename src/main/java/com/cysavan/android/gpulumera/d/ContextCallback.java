/*
 * Base callback with empty context and saved-state hooks for subclasses to override.
 */
package com.cysavan.android.gpulumera.d;

import android.content.Context;
import android.os.Bundle;

public class ContextCallback {

    public void attachContext(Context ctx) {
        // DO NOTHING
    }

    public void restoreState(Bundle savedInstanceState) {
        // DO NOTHING
    }

}
