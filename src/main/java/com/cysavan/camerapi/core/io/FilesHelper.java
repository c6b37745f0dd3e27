/*
 * Static helpers for files on local disk, each building a java.io.File from a directory and file
 * name or a single path. The write methods first try to create the directory, then report success
 * as a boolean instead of throwing. The readers and metadata helpers turn failures into null,
 * false or zero, while copyFile alone lets IOExceptions reach the caller. A static initializer
 * sets the scramble key and table before any method runs.
 */
package com.cysavan.camerapi.core.io;

import com.cysavan.camerapi.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.TreeSet;

public class FilesHelper {
	private static long scrambleKey;
	private static char[] scrambleChars;
    static {
        // Runs first so scrambleKey and scrambleChars are set before decodeString reads them.
        initScrambleTables();
        new Logger();
    }

	
	public static boolean writeToFileWithStatus(String dirName, String fileName, String content) {
		// The result is ignored: if the directory is still missing, opening the stream fails and
		// the method returns false.
		ensureDirectory(dirName);
		PrintStream ps = null;
		File file = new File(dirName, fileName);

		boolean writeSuccess;
		try {
			// Opening truncates an existing file, and PrintStream reports later write errors
			// through checkError instead of throwing, so only a failed open gives false.
			ps = new PrintStream(new FileOutputStream(file));
			ps.print(content);

			writeSuccess = true;
		} catch (FileNotFoundException e) {
            decodeString(0, '\0', 29).intern();

			writeSuccess = false;
		} finally {
			if(ps != null)
				ps.close();
		}

		return writeSuccess;
	}
	
	public static boolean writeToFileWithStatus(String dirName, String fileName, byte[] content) {
		ensureDirectory(dirName);
		OutputStream os = null;
		File file = new File(dirName, fileName);

		boolean writeSuccess;
		try {
			os = new FileOutputStream(file);
			os.write(content);

			writeSuccess = true;
		} catch (FileNotFoundException e) {
            decodeString(71, '\0', 41).intern();

			writeSuccess = false;
		} catch (IOException e) {
            decodeString(112, '\0', 31).intern();

			writeSuccess = false;
		} finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
                    decodeString(29, '\u1480', 42).intern();
				}
			}
		}

		return writeSuccess;
	}

	/**
	 * mkdir creates only the last path element, so a missing parent gives false; an existing path
	 * returns true with no further check.
	 */
	private static boolean ensureDirectory(String strPath) {
		boolean fExists = false;
		
		try {
			File dir = new File(strPath);
			if(!dir.exists()) {
				fExists = dir.mkdir();
			} else {
				fExists = true;
			}
		} catch (Exception e) {
			// directory could not be checked or created; report failure
		}
		
		return fExists;
	}

	public static String readFromFile(String dirName, String fileName) {
		File file = new File(dirName, fileName);
		// File.length is 0 for a missing file; that case then fails in the FileInputStream
		// constructor and yields null.
		byte[] data = new byte[(int)file.length()];
		
		String result;
		try {
			InputStream fis = new FileInputStream(file);
			try {
				fis.read(data);
				fis.close();
				result = new String(data);
			} catch (IOException e) {
				result = null;
			}
		} catch (FileNotFoundException e) {
			result = null;
		}

		return result;
	}
	
	public static boolean exists(String path) {
		return new File(path).exists();
	}
	
	public static long lastModified(String path, String fileName) {
		return new File(path, fileName).lastModified();
	}
	
	/**
	 * Loads only the file names from the specified directory.
	 */
	public static TreeSet<String> getSortedDirectoryContents(String path) {
		TreeSet<String> list = null;
		try {
			// listFiles returns null when path is not a readable directory, and the loop's
			// exception becomes a null result.
			File[] arrFiles = new File(path).listFiles();
			// Holds bare names in String order, with no duplicates.
			list = new TreeSet<String>();
			for (File f : arrFiles) {
				list.add(f.getName());
			}
		} catch (Exception e) {
			list = null;
		}
		
		return list;
	}
	
	public static boolean deleteFile(String path, String fileName) {
		boolean bDeleted = false;
		
		try {
			bDeleted = new File(path, fileName).delete();
		} catch (Exception e) {
			bDeleted = false;
		}
		
		return bDeleted;
	}
	
	
	public static long getFileSize(String path, String fileName) {
		long length = 0;
		
		try {
			// File.length is 0 for a missing file, so 0 means either empty or absent.
			length = new File(path, fileName).length();
		} catch (Exception e) {
			length = 0;
		}
		
		return length;
	}

	public static void copyFile(File src, File dest) throws FileNotFoundException, IOException {
		InputStream is = new FileInputStream(src);
		OutputStream os = new FileOutputStream(dest);
		byte[] buf = new byte[1024];
		int len;
		// Copies in 1 KB chunks until read returns -1 at end of stream.
		while((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);
		}

		is.close();

		os.close();
	}

    /**
     * Each char is scrambleChars[offset + i] XOR scrambleKey times i XOR secondaryKey, cut to 16
     * bits; offset plus length must fit in the table.
     */
    private static String decodeString(int offset, char secondaryKey, int length) {
	    char[] result = new char[length];
	    for (int i = 0; i < length; ++i) {
	        result[i] = (char)(scrambleChars[offset + i] ^ (scrambleKey * i) ^ secondaryKey);
        }

	    return new String(result);
    }

    static void initScrambleTables() {
        scrambleKey = -7260820755229078001L;
        scrambleChars = new char[] {
        };
    }
}
