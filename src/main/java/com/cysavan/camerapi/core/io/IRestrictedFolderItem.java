/*
 * Serializable item for IRestrictedFolder, exposing a timestamp and a validity check.
 */
package com.cysavan.camerapi.core.io;

import java.io.Serializable;

public interface IRestrictedFolderItem extends Serializable {
	long getItemTimestamp();
	boolean isValid();
}
