package com.elvaren.android.engine.settings;

/**
 * The engine settings as the base of the app's static state, so both read the same values.
 */
public class EngineState extends EngineSettings {
}
