/*
 * Counts occurrences of a four-byte marker in a stream, including occurrences split across two
 * reads. countMarkers reads into a buffer starting at index 3. scanChunk counts matches over the
 * carried bytes plus the new ones, then moves the last three bytes to the front for the next
 * round.
 */
package com.zendeno.core.analysis;

import java.io.DataInputStream;
import java.io.IOException;

public class MarkerScanner {
	public static final int FORMAT_VERSION = 6;
	private static final byte[] MARKER_BYTES =
			new byte[] {(byte) 0xca, (byte) 0xfe, (byte) 0xd0, (byte) 0x0d};

	public static int countMarkers(DataInputStream in) throws IOException {
		int result = 0;
		// 65536 bytes of new data plus 3 carried bytes.
		byte[] buf = new byte[65539];
		int bytesRead;
		while ((bytesRead = in.read(buf, 3, buf.length - 3)) > 0) {
			result += scanChunk(buf, bytesRead);
		}
		return result;
	}

	// the first 3 bytes of buf carry over the tail of the previous chunk, new data starts at index 3
	public static int scanChunk(byte[] buf, int bytesRead) {
		// The window covers the 3 carried bytes plus the new data. For bytesRead 100 it spans
		// indices 0..102, and bytes 100, 101 and 102 then move to 0, 1 and 2.
		final int match = countMatches(buf, bytesRead + 3);

		if (bytesRead > 2) {
			buf[0] = buf[bytesRead];
		} else {
			buf[0] = 0;
		}

		if (bytesRead > 1) {
			buf[1] = buf[bytesRead + 1];
		} else {
			buf[1] = 0;
		}

		buf[2] = buf[bytesRead + 2];

		return match;
	}

	private static int countMatches(byte[] buf, int n) {
		int count = 0;
		// i stops at n - 4, so i + 3 stays inside the window; with n = 7, positions 0 to 3 are
		// tested.
		for (int i = 0; i < n - 3; i++) {
			if (buf[i] == MARKER_BYTES[0] &&
					buf[i + 1] == MARKER_BYTES[1] &&
					buf[i + 2] == MARKER_BYTES[2] &&
					buf[i + 3] == MARKER_BYTES[3]) {
				count++;
			}
		}

		return count;
	}
}
