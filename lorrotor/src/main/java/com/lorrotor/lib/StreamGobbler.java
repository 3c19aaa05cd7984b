/*
 * A thread reads a stream line by line to its end, dropping the text, and then closes it; a read
 * error prints the stream's name and the stack trace.
 */
package com.lorrotor.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread {
	private final String name;
	private final InputStream istream;
	
	public StreamGobbler(String name, InputStream istream) {
		this.name = name;
		this.istream = istream;
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
			try {
				while (reader.readLine() != null) {
					// read to the end
				}
			} finally {
				// The close is in finally, so it happens even when reading fails.
				istream.close();
			}			
		} catch (IOException ioe) {
			System.err.println("Problem reading stream: " + name);
			ioe.printStackTrace();
		}
	}
}
