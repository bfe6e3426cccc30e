/*
 * Reads an input stream to its end in 4 KB chunks and decodes all the bytes at once as UTF-8, so a
 * character split across chunks still decodes whole; the stream is left open.
 */
package fr.brilevio.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {

	/**
	 * Reads the stream whole into a String (UTF-8).
	 */
	public static String convertStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
