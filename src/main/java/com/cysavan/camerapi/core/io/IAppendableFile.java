/*
 * Declares a file that can grow by single bytes, strings, or byte arrays followed by a separator.
 */
package com.cysavan.camerapi.core.io;

import java.io.IOException;

public interface IAppendableFile extends IFile {
	void append(byte byteToAppend) throws IOException;
	void append(String stringToAppend) throws IOException;
	void append(byte[] bytesToAppend, byte separator) throws IOException;
	
	long getFileSize();
}
