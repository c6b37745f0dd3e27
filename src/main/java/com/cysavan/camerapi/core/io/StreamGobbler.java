/*
 * Reads an InputStream line by line on a background thread, adding each line to the given list
 * and/or passing it to the listener until end of stream or an I/O error, then closes the reader.
 * start must come before join, since worker is only set there. The list is filled from the worker
 * thread, so read it after join returns.
 */
package com.cysavan.camerapi.core.io;

import com.cysavan.camerapi.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler implements IStreamGobbler {
    static {
        new Logger();
    }

    private IOnLineListener listener;
    private BufferedReader reader;
    private List<String> lines;
    private Thread worker;

    
    public StreamGobbler(InputStream is, IOnLineListener listener) throws NullPointerException {
        this.lines = null;
        this.listener = null;
        
        // Decodes with the platform default charset; a null stream fails here with
        // NullPointerException.
        this.reader = new BufferedReader(new InputStreamReader(is));
        this.listener = listener;
        this.worker = null;
    }
    

    public StreamGobbler(InputStream is, List<String> lines) throws NullPointerException {
        this.lines = null;
        this.listener = null;
        
    	this.reader = new BufferedReader(new InputStreamReader(is));
    	this.lines = lines;
        this.worker = null;
    }

    
    @Override
    public void start() {
        worker = new Thread(this);
        worker.start();
    }

    
	@Override
	public void join() throws InterruptedException {
		worker.join();
	}

	
	@Override
	public void run() {
		String line;
		try {
			// readLine strips the line terminator and returns null at end of stream, which ends
			// the loop.
			while((line = reader.readLine()) != null) {
                if (lines != null) {
					lines.add(line);
				}
				
				if(listener != null) {
					listener.onLine(line);
				}
			}
		} catch (IOException e) {
			// stop reading on a stream error
		}

		try {
			reader.close();
		} catch (IOException e) {
			// ignore failure on close
		}
	}
}
