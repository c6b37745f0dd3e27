/*
 * Gives one object access to an Android ContextWrapper, ActivityManager and PackageManager.
 */
package com.cysavan.camerapi.core.util;

import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public interface IContext {
    ActivityManager getActivityManager();

    PackageManager getPackageManager();

    ContextWrapper getContext();
}
