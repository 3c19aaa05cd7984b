/*
 * Reads files fully into memory. readBytes pushes a file through copy into a byte buffer and
 * always closes it through tryClose, which reports a failed close without throwing.
 */
package com.lorrotor.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

	private static final int BUFFER = 8192;

	/**
	 * Copies the input to its end into the output. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER];
		int read;
		// Loops until read returns -1 at end of stream; a read of 0 bytes just repeats.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static byte[] readBytes(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			tryClose(in);
		}
	}

	public static void tryClose(Closeable toClose) {
		if (toClose == null) {
			return;
		}
		try {
			// A failed close is printed, not thrown, so readBytes still returns the bytes it read.
			toClose.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
