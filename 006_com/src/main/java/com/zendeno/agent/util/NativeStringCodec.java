/*
 * Converts file paths to NUL-terminated native bytes and decodes native byte strings, using
 * UTF-16LE on Windows and the platform default charset elsewhere.
 */
package com.zendeno.agent.util;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class NativeStringCodec {

	private static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("win");
	
	/**
	 * UTF-16 is used only when both Windows and useUTF16 hold, whereas decodeString ignores any
	 * such flag and always decodes UTF-16LE on Windows.
	 */
	public static byte[] getPathBytes(File file, boolean useUTF16) {
		try {
			if(file == null)
				return null;
			if(isWindows && useUTF16)
				return (file.getAbsolutePath() + '\0').getBytes("UTF-16LE");
			else return (file.getAbsolutePath() + '\0').getBytes();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decodeString(byte[] data) {
		if(data == null)
			return null;
		return decodeString(data, 0, data.length);
	}
	
	public static String decodeString(byte[] data, int offs, int len) {
		if(data == null)
			return null;
		if(isWindows) {
			try {
				return new String(data, offs, len, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
		} else return new String(data, offs, len);
	}
}
