package com.elvaren.base.settings;

/**
 * Base of the static setting holders (CameraSettings).
 */
public class BaseSettings {
}
