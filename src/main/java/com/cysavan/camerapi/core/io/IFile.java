/*
 * Declares an abstraction over one file path: existence, timestamp, deletion, and reading or
 * saving text or byte ranges.
 */
package com.cysavan.camerapi.core.io;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface IFile {
	boolean exists();
	long lastModified();
	String filePath();
	void deleteFile() throws IOException;

	String read();
	byte[] readBytes() throws FileNotFoundException;
	void save(String content) throws IOException;
	void save(byte[] content, int offset, int numOfBytesToSave) throws IOException;
}
