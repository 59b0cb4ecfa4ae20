/*
 * Holds a static connection to a floating-license server, plus helpers that check key checksums
 * and product codes. Subclasses supply the accepted product-code prefixes and the version range.
 * connect keeps at most one HeartbeatThread in activeConnection. It reuses that thread for the
 * same host and port and replaces it on each newly accepted connection. disconnect clears it, or
 * the thread clears itself on failure. lastError and serverMessage are shared statics set by the
 * most recent connect. All result codes are negative, while LicenseKeyParser uses non-negative
 * statuses for days left.
 */
package com.welneria.framework.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class LicenseValidator {

	public static final String DEBUG_TIMEOUT_PROPERTY = "ejtserver.debugTimeout";
	
	public static final int RESULT_VALID = -1;
	public static final int RESULT_EXPIRED = -2;
	public static final int RESULT_MALFORMED = -3;
	public static final int RESULT_UNKNOWN_HOST = -4;
	public static final int RESULT_IO_ERROR = -5;
	public static final int RESULT_REJECTED = -6;
	
	public static final int RESULT_BAD_LENGTH = -7;
	public static final int RESULT_BAD_VERSION = -8;
	public static final int RESULT_VERSION_TOO_NEW = -9;
	public static final int RESULT_BAD_PREFIX = -10;
	public static final int RESULT_UNSPECIFIED = -11;
	
	private static final int DEFAULT_PORT = 11862;
	
	private static String lastError = "", serverMessage = "";
	
	static HeartbeatThread activeConnection;
	
	protected abstract int getMinVersion();
	protected abstract char[] getValidPrefixes();
	protected int getMaxVersion() {
		return getMinVersion();
	}
	
	public static int connect(String host, int port, int seats, String user, String company, LicenseExpiryHandler handler, License lic) {
		
		// A live connection is reused only when the host string and the port as passed (including
		// -1) both match.
		if (activeConnection != null && activeConnection.getKey().equals(host) && activeConnection.getPort() == port)
			return RESULT_VALID;
		
		try {
			lastError = "";
			InetAddress addr = InetAddress.getByName(host);
			// Any negative port means the default port.
			Socket socket = new Socket(addr, port < 0 ? DEFAULT_PORT : port);
			
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Sends the seat count, then, only when a license is given, the heartbeat flag, user
			// and company. The reply is an accept flag followed by either an error text or a
			// server message.
			out.writeInt(seats);
			boolean heartbeat = false;
			
			if (lic != null) {
				heartbeat = lic.getHeartbeatPolicy();
				out.writeBoolean(heartbeat);
				out.writeUTF(user);
				out.writeUTF(company);
			}
			
			if (!in.readBoolean()) {
				lastError = in.readUTF();
				return RESULT_REJECTED;
			}
			
			serverMessage = in.readUTF();
			// The previous connection is shut down only after the new one has been accepted, so a
			// rejected attempt leaves it running.
			if (activeConnection != null) {
				activeConnection.shutdown();
				activeConnection = null;
			}
			
			// A heartbeat thread starts only when a handler is given and the license's heartbeat
			// flag is false or was not sent.
			if (handler != null && !heartbeat) {
				activeConnection = new HeartbeatThread(socket, out, handler, host, port);
				activeConnection.start();
			}
			
			return RESULT_VALID;
		}
		catch (UnknownHostException ex) {
			return RESULT_UNKNOWN_HOST;
		}
		catch (IllegalArgumentException ex) {
			return RESULT_UNKNOWN_HOST;
		}
		catch (IOException ex) {
			return RESULT_IO_ERROR;
		}
	}
	
	public static String getLastError() {
		return lastError;
	}
	
	public static String getServerMessage() {
		return serverMessage;
	}
	
	public static void disconnect() {
		if (activeConnection != null) {
			activeConnection.shutdown();
			activeConnection = null;
		}
	}
	
	/**
	 * The alternate body is tried first; either match accepts the checksum.
	 */
	protected static boolean verifyChecksumPair(String chk, String body, String altBody, int m1, int m2, int m3) {
		return verifyChecksum(chk, altBody, m1, m2, m3) || verifyChecksum(chk, body, m1, m2, m3);
	}
	
	/**
	 * Sums the character codes and joins the remainders by m1, m2 and m3. For body "AB" the sum is
	 * 131; with 10, 7 and 3 that gives "152", and "b52" is also accepted.
	 */
	protected static boolean verifyChecksum(String chk, String body, int m1, int m2, int m3) {
	 	if (body == null) return false;

		char[] chars = body.toCharArray();
		int sum = 0;
		
		for (char c : chars)
			sum += c;
			
		String value = String.valueOf(sum % m1) + String.valueOf(sum % m2) + String.valueOf(sum % m3);
		
		return chk.equals(value) || chk.equals(value.replace('0', 'a').replace('1', 'b'));
	}
	
	/**
	 * The product code is the second dash-separated segment, and only keys with 3 or 5 dashes have
	 * one. "S-P12-x-y" gives "P12". Other dash counts give "", and an empty segment gives null.
	 */
	protected static String extractProductCode(String key) {
		int n = countDashes(key);
		
		if (n != 5 && n != 3) return "";
			
		int f = key.indexOf('-') + 1;
		int s = key.indexOf('-', f);
		
		return f < s ? key.substring(f, s) : null;
	}
	
	public static int countDashes(String key) {
		int n = 0;
		for (int p = key.indexOf('-'); p > -1; p = key.indexOf('-', p+1))
			++n;
		return n;
	}
	
	/**
	 * Null maps to RESULT_MALFORMED and "" to RESULT_BAD_VERSION. The first character must be one
	 * of the prefixes, and a null prefix array accepts any character.
	 */
	protected int validateKey(String key) {
	
		String productCode = extractProductCode(key);
		if (productCode == null) return RESULT_MALFORMED;
		if (productCode.length() == 0) return RESULT_BAD_VERSION;
			
		char[] prefixes = getValidPrefixes();
		boolean valid = prefixes == null;
		for (int i = 0; !valid && i < prefixes.length; i++)
			if (productCode.charAt(0) == prefixes[i])
				valid = true;
		
		if (!valid) return RESULT_BAD_PREFIX;
		
		// A minimum version of 0 skips the version check. Otherwise the characters after the
		// prefix are the version: "P12" with range 10..11 gives RESULT_VERSION_TOO_NEW.
		if (getMinVersion() != 0) {
			try {
				int version = Integer.parseInt(productCode.substring(1));
				
				if (version < getMinVersion())
					return RESULT_BAD_VERSION;
					
				if (version > getMaxVersion())
					return RESULT_VERSION_TOO_NEW;
			}
			catch (NumberFormatException ex) {
				return RESULT_MALFORMED;
			}
		}
			return RESULT_MALFORMED;
		}
	
}
