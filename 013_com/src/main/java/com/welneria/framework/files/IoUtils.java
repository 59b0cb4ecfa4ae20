package com.welneria.framework.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small file and stream helpers of the framework.
 */
public class IoUtils {

	private static final int BUFFER_SIZE = 8192;

	private IoUtils() {
	}

	/**
	 * Returns the canonical form of the file, or its absolute form where the canonical path
	 * cannot be determined.
	 */
	public static File canonicalize(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * Copies everything from the input stream to the output stream. Neither stream is closed.
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			count += read;
		}
		return count;
	}
}
