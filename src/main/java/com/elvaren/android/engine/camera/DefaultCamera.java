/*
 * Subclass of CameraImpl that adds nothing of its own; CameraFactory creates it.
 */
package com.elvaren.android.engine.camera;

import android.content.Context;

public class DefaultCamera extends CameraImpl {


    public DefaultCamera(final Context context) {
        super(context);

    }

}
