/*
 * Collects a whole stream into a String, reading it byte by byte through a buffer.
 */
package com.calnevel.newOnAir.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/**
	 * Reads the whole stream and returns it as text in the platform charset, the charset callers
	 * use when they turn the cached text back into bytes with getBytes().
	 */
	public static String readInputStreamAsString(InputStream in)
			throws IOException {

		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		// read() returns -1 only at the end of the stream, so an empty stream gives ""; the stream
		// is not closed here.
		while (result != -1) {
			byte b = (byte) result;
			buf.write(b);
			result = bis.read();
		}

		return buf.toString();
	}
}
