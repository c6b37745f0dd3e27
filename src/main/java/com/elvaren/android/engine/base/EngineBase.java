/*
 * Static engine flags; supportsFastPath is fixed once at class load, true on API 18 or later
 * unless DeviceInfo marks the model as special.
 */
package com.elvaren.android.engine.base;

import com.elvaren.android.engine.base.common.DeviceInfo;

public class EngineBase {

    public static Boolean debugEnabled = false;
    public static boolean supportsFastPath = DeviceInfo.hasApi18Feature() && !DeviceInfo.isSpecialDevice();

    public static int defaultValue = 9999;

    public static int lowerBound;
    public static int upperBound;
    public static int deviceLevel;
}
