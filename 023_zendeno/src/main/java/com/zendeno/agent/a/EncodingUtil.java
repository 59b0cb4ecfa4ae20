/*
 * Holds JVM and OS facts read once from system properties, byte conversions for handing strings to
 * and from native code, and small numeric, stream and text helpers. The static block derives the
 * vendor flags, the major Java version and the charset used by toBytes, falling back from
 * sun.jnu.encoding to native.encoding to the default charset. On Windows, wide strings go out as
 * null-terminated UTF-16LE and fromBytes always decodes UTF-16LE; elsewhere the detected charset
 * encodes and the platform default decodes.
 */
package com.zendeno.agent.a;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class EncodingUtil {
	public static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
	private static final boolean IS_WINDOWS = OS_NAME.startsWith("win");
	private static final boolean IS_MACOS = OS_NAME.startsWith("mac");

	public static final int MAX_STRING_BYTES = 65535;

	private static final String JAVA_VERSION = System.getProperty("java.version", "");
	/**
	 * "1.8.0_292" starts with "1." and so counts as pre-9; "11.0.2", "17" and also an empty
	 * version count as 9 or later.
	 */
	private static final boolean IS_JAVA_9_OR_LATER = !JAVA_VERSION.startsWith("1.");
	private static final boolean IS_JAVA_8 = !IS_JAVA_9_OR_LATER && JAVA_VERSION.startsWith("1.8");
	public static final int JAVA_MAJOR_VERSION;
	private static final boolean IS_IBM;
	private static final boolean IS_OPENJ9;

	private static final Charset CHARSET;

	private static Charset charsetOf(String propertyName) {
		String encoding = System.getProperty(propertyName);
		if (encoding != null) {
			try {
				return Charset.forName(encoding);
			}
			catch (Exception e) {
				// unknown or unsupported charset
			}
		}
		return null;
	}

	static {
		String jvmVendor = System.getProperty("java.vm.vendor", "").toLowerCase();
		String vendor = System.getProperty("java.vendor", "").toLowerCase();
		IS_OPENJ9 = jvmVendor.contains("openj9") || vendor.contains("openj9");
		IS_IBM = jvmVendor.contains("ibm") || vendor.contains("ibm") || IS_OPENJ9;

		// Traces: "1.8.0_292" becomes "8.0_292" then "8"; "17.0.1" becomes "17"; "16-ea" has no
		// dot and is cut at the hyphen to "16". Anything still unparseable gives 0.
		String ver = JAVA_VERSION;
		if (ver.startsWith("1.")) {
			ver = ver.substring(2);
		}
		int dotIndex = ver.indexOf('.');
		if (dotIndex > -1) {
			ver = ver.substring(0, dotIndex);
		}
		int hyphenIndex = ver.indexOf('-');
		if (hyphenIndex > -1) {
			// openjdk 16-ea
			ver = ver.substring(0, hyphenIndex);
		}
		int javaMajorVersion;
		try {
			javaMajorVersion = Integer.parseInt(ver);
		}
		catch (NumberFormatException e) {
			javaMajorVersion = 0;
		}
		JAVA_MAJOR_VERSION = javaMajorVersion;

		Charset cs = charsetOf("sun.jnu.encoding");
		if (cs == null) {
			cs = charsetOf("native.encoding");
		}
		if (cs == null) {
			cs = Charset.defaultCharset();
		}
		CHARSET = cs;
	}

	public static byte[] toBytes(String s) {
		return CHARSET.encode(s).array();
	}

	/**
	 * A null string gives null. A '\0' is appended so the native side gets a terminator, e.g. "ab"
	 * wide on Windows gives 61 00 62 00 00 00; the fallback of two zero bytes is an empty wide
	 * string.
	 */
	public static byte[] toBytes(String s, boolean wide) {
		if (s == null) {
			return null;
		}

		if (IS_WINDOWS && wide) {
			try {
				return (s + '\0').getBytes("UTF-16LE");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new byte[2];
			}
		}
		else {
			return toBytes(s + '\0');
		}
	}

	public static byte[][] toBytesArray(String[] strings, boolean wide) {
		byte[][] res = new byte[strings.length][];
		for (int i = 0; i < strings.length; i++) {
			res[i] = toBytes(strings[i], wide);
		}
		return res;
	}

	public static byte[] toBytes(File path, boolean wide) {
		if (path == null) {
			return null;
		}
		return toBytes(path.getAbsolutePath(), wide);
	}

	public static String fromBytes(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return fromBytes(bytes, 0, bytes.length);
	}

	public static String fromBytes(byte[] bytes, int start, int length) {
		if (bytes == null) {
			return null;
		}

		if (IS_WINDOWS) {
			try {
				return new String(bytes, start, length, "UTF-16LE");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
		}
		else {
			return new String(bytes, start, length);
		}
	}

	/**
	 * Rounds half up for positive operands, but any positive dividend below the divisor gives 1:
	 * 7/4 is 1 with remainder 3 >= 2, so 2; 14/10 stays 1; 15/10 gives 2; 1/10 gives 1. A zero
	 * divisor throws ArithmeticException.
	 */
	public static int divideRounded(int dividend, int divisor) {
		int result = dividend / divisor;
		if (result == 0 && dividend > 0) {
			return 1;
		}
		else if (divisor > 1 && (dividend % divisor >= (divisor / 2))) {
			result++;
		}
		return result;
	}

	public static long divideRounded(long dividend, long divisor) {
		long result = dividend / divisor;
		if (result == 0 && dividend > 0) {
			return 1;
		}
		else if (divisor > 1 && (dividend % divisor >= (divisor / 2))) {
			result++;
		}
		return result;
	}

	public static String describeThrowable(String message, Throwable t) {
		StringBuilder sb = new StringBuilder();
		if (message != null) {
			sb.append(message).append(": ");
		}
		sb.append(t.toString()).append("\n");
		StackTraceElement[] stackTrace = t.getStackTrace();
		for (StackTraceElement element : stackTrace) {
			sb.append(element).append("\n");
		}
		// Caps the text at 32000 chars, which can cut a stack frame line midway.
		if (sb.length() > 32000) {
			// too large
			sb.setLength(32000);
		}
		return sb.toString();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		copy(in, dos);
		// Closing flushes the DataOutputStream into the byte array; the input stream is left open
		// for the caller.
		dos.close();
		return baos.toByteArray();
	}

	public static long copy(InputStream in, DataOutput out) throws IOException {
		byte[] buf = new byte[32768];
		int numRead;
		long total = 0;
		while ((numRead = in.read(buf)) != -1) {
			out.write(buf, 0, numRead);
			total += numRead;
		}
		return total;
	}

	/**
	 * Keeps the longest prefix whose modified UTF-8 form fits in 65535 bytes, the limit of
	 * DataOutput.writeUTF.
	 */
	public static String truncateUtf8(String s) {
		return s.substring(0, utf8Index(s));
	}

	// number of chars whose modified UTF-8 encoding fits into MAX_STRING_BYTES
	private static int utf8Index(String s) {
		// '\0' counts two bytes as in modified UTF-8, and each surrogate half counts three. E.g. a
		// string of '€' (3 bytes each) reaches 65535 bytes after 21845 chars, and the next one
		// overflows, so 21845 is returned.
		int maxIndex = s.length();
		int i = 0;
		for (int numBytes = 0; i < maxIndex; i++) {
			char c = s.charAt(i);
			if (c >= 1 && c <= 127) {
				numBytes++;
			}
			else if (c > 2047) {
				numBytes += 3;
			}
			else {
				numBytes += 2;
			}
			if (numBytes > MAX_STRING_BYTES) {
				break;
			}
		}
		return i;
	}

	public static boolean isJava9OrLater() {
		return IS_JAVA_9_OR_LATER;
	}

	public static boolean isWindows() {
		return IS_WINDOWS;
	}

	public static boolean isIbm() {
		return IS_IBM;
	}

	public static boolean isOpenJ9() {
		return IS_OPENJ9;
	}

	public static boolean isJava8() {
		return IS_JAVA_8;
	}

	public static boolean isJava8OrLater() {
		return IS_JAVA_8 || IS_JAVA_9_OR_LATER;
	}

	public static boolean isMacOS() {
		return IS_MACOS;
	}
}
