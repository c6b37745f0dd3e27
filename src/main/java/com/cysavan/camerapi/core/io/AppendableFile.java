/*
 * Wraps one java.io.File and offers appending, reading, overwriting and deleting of its contents
 * as text or bytes. Each write method opens a new stream, writes, and closes it in a finally
 * block, so no stream stays open between calls. A FileNotFoundException on opening is passed to
 * CaughtExceptionManager and then rethrown, while other IOExceptions from writes reach the caller
 * unreported. read reports any IOException and returns null instead of throwing, and readBytes
 * does the same once its stream is open. Exception messages are built by decodeString from the
 * shared character table and STRING_KEY.
 */
package com.cysavan.camerapi.core.io;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 *
 * File that can be appended to, read, saved and deleted.
 */

public class AppendableFile implements IAppendableFile{

    private static final long STRING_KEY = -8288471754582954908L;
    private static final char[] ENCODED_CHARS = new char[]{};
    private static final Logger logger = new Logger();

    /**
     * Set only by a constructor, and both constructors throw on null, so the other methods use it
     * without null checks.
     */
    private File file;
    
	 public AppendableFile(String filePath) throws NullPointerException{
		 if(filePath != null){
			 file = new File(filePath);
		 }else{ throw new NullPointerException(decodeString(0, '\ud987', 46).intern());}
	 }
	 
	 public AppendableFile(File file) throws NullPointerException{
		 if(file != null){
			 this.file = file;
		 }else{ throw new NullPointerException(decodeString(0, '\ud987', 46).intern());}
	 }
    
	@Override
	public void append(String strAppendage) throws IOException {
		FileWriter out = null;
		 
		 if(!file.exists()){
			 file.createNewFile();
		 }
		 
		  try{
			  // The true flag opens the file in append mode, so existing contents are kept and the
			  // text is written after them in the platform default charset.
			  out = new FileWriter(file, true); 
		   out.write(strAppendage);
		 
		 } catch (FileNotFoundException e) {
			  CaughtExceptionManager.handleException(e);
			  throw e;
		 } finally {
			 if(out != null){out.close();}
		 }
	}

	@Override
	public void append(byte[] bnaAppendage, byte brkEnd) throws IOException {
		FileOutputStream out = null;
		 
		 if(!file.exists()){
			 file.createNewFile();
		 }
		 
		  try{
			  out = new FileOutputStream(file, true); 
		   // Writes the whole array and then the single terminator byte, so appending {1,2} with
		   // brkEnd 10 adds the three bytes 1, 2, 10.
		   out.write(bnaAppendage, 0, bnaAppendage.length);
		   out.write(brkEnd);
		 
		 } catch (FileNotFoundException e) {
			  CaughtExceptionManager.handleException(e);
			  throw e;
		 } finally {
			 if(out != null){out.close();}
		 }
	}

	@Override
	public void append(byte brkEnd) throws IOException {
		 // There is no exists check here, because FileOutputStream in append mode creates a
		 // missing file itself when it can.
		 FileOutputStream out = null;
		 
		  try{
			   out = new FileOutputStream(file, true);
		   out.write(brkEnd);
		  } catch (FileNotFoundException e) {
			  CaughtExceptionManager.handleException(e);
			  throw e;
		 } finally {
			 if(out != null){out.close();}
		 }
	}

	@Override
	public long getFileSize() {
		// A missing file and an empty file both give 0, so callers cannot tell them apart by size
		// alone.
		if(file != null && file.exists()){return file.length();}
		return 0;
	}

	@Override
	public String filePath() {
		return file.getPath();
	}

	@SuppressWarnings("resource")
	@Override
	public String read() {
        char[] buffer;
        int numRead;
        Reader in = null;
        Writer out;
        InputStream fInputStream = null;

        try {
            // The loop reads until end of stream, so the buffer size only sets the chunk size; a
            // zero-length file gives a zero-length buffer, read returns 0, and the result is "".
            buffer = new char[(int) file.length()];
            numRead = 0;
            fInputStream = new FileInputStream(file);
            in = new BufferedReader(new InputStreamReader(fInputStream));
            out = new StringWriter();
            while ((numRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, numRead);
            }
            // The streams are closed here before returning, and the finally block closes them
            // again while ignoring any error from that second close.
            in.close();
            fInputStream.close();
            String strFile = out.toString();
            return strFile;
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
        } finally {
            if (in != null) {
                try {in.close();}
                catch (IOException e) {}
            }
            if (fInputStream != null) {
                try {fInputStream.close();}
                catch (IOException e) {}
            }
        }
        return null;
	}

	@SuppressWarnings("resource")
	@Override
	public byte[] readBytes() throws FileNotFoundException {
		   InputStream in;
		   int nread;
		   int totalread;
		   byte[] buffer;
		   byte[] outputBytes = null;

		   
			   buffer = new byte[(int) file.length()];
			   outputBytes = new byte[(int) file.length()];
			   nread = 0;
			   in = new FileInputStream(file);
			   totalread = -1;
		  try {
			  totalread = in.read(buffer, 0, buffer.length);//Read the entire file into buffer
			  // If the first read is short, the remainder is read into outputBytes as scratch and
			  // copied onto the tail of buffer; for 100 bytes with a first read of 60, nread is 40
			  // and the next 40 bytes land at buffer[60..99].
			  nread = outputBytes.length - totalread;
			  while(totalread > 0 && nread > 0){
				  totalread = in.read(outputBytes, 0, nread);
				  System.arraycopy(outputBytes, 0, buffer, buffer.length - nread, totalread);
				  nread = nread - totalread;
			  }
			  in.close();
			  return buffer;
		   } catch (IOException e) {
			  CaughtExceptionManager.handleException(e);
			  try {in.close();}
		         catch (IOException x){}
			  return null;
		   } finally {
			   try {in.close();}
		         catch (IOException x){}
		   }
	}

	@Override
	public void save(String dataToSave) throws IOException {
		  PrintStream out = null;
		  
		  try {
		   // Without an append flag the stream truncates the file, so dataToSave replaces all
		   // earlier contents.
		   out = new PrintStream(new FileOutputStream(file));
		   
		   out.print(dataToSave);
		  } catch (FileNotFoundException e) {
			  CaughtExceptionManager.handleException(e);
			  throw e;
		 } finally {
			 if(out != null){out.close();}
		 }
	}
	
	@Override
	public void save(byte[] bytesToSave, int bStart, int bEnd) throws IOException {
		  OutputStream out = null;
		  
		  try {
		   out = new FileOutputStream(file);
		   
		   // The third argument is used as a length, so bStart 2 and bEnd 3 write indices 2, 3 and
		   // 4.
		   out.write(bytesToSave, bStart, bEnd);
		  } catch (FileNotFoundException e) {
			  CaughtExceptionManager.handleException(e);
			  throw e;
		 } finally {
			 if(out != null){out.close();}
		 }
	}

	@Override
	public void deleteFile() throws IOException {
		if(!file.exists()){
			// Only a missing file raises an exception, and the boolean result of delete is not
			// checked.
			throw new IOException(decodeString(471, '\u7682', 14).intern());
		}
		else{
			file.delete();
		}
	}
	
	@Override
	public long lastModified() {
		try{
		// File.lastModified already returns 0 for a missing file, which matches the value from the
		// catch branch.
		return file.lastModified();
		}catch(Exception e){
			CaughtExceptionManager.handleException(e);
			return 0;
		}
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	// Decodes an obfuscated string from the embedded character table.
	private static String decodeString(int offset, char mask, int length) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			// Each char is the table entry at offset+index XORed with index*STRING_KEY and the
			// mask, then narrowed to char, so only the low 16 bits of the product take effect.
			chars[index] = (char) (int) (ENCODED_CHARS[offset + index] ^ index * STRING_KEY ^ mask);
		}
		return new String(chars);
	}
}
