package com.cysavan.camerapi.core.util;

//region Interface Declaration

/**
 * Defines the contract for telemetry objects as they are used for recording data
 *
 * This interface abstracts away a telemetry objects inner data representation into
 * the unified object a {@link Object} to allow for generic processing.
 */
public interface TelemetryModel<T> extends ISerialize<TelemetryModel> {
    //region Properties

    /**
     * Returns what the Telemetry Model would like to pass as data
     */
    T getDataObject();

    //endregion
}
