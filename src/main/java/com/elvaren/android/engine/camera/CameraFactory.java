/*
 * Builds camera controllers; each call returns a new DefaultCamera bound to the given context.
 */
package com.elvaren.android.engine.camera;

import android.content.Context;

public final class CameraFactory {
	public static CameraController create(final Context context) {
        return new DefaultCamera(context);
	}
}
