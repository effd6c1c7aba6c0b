/*
 * Reads a whole stream into a String by delegating to Utils.readInputStreamAsString.
 */
package com.calnevel.newOnAir.util;

import java.io.IOException;
import java.io.InputStream;

public class GetStringFromInputStream {

	public static String parsingInputStreamToString(InputStream in) throws IOException {
		return Utils.readInputStreamAsString(in);
	}
}
