/*
 * Callback that receives each text line, one call per line.
 */
package com.cysavan.camerapi.core.io;

public interface IOnLineListener {
	void onLine(String line);
}
