/*
 * Identifies a data file's format from its first bytes, first unwrapping a zstd or gzip layer when
 * the raw header shows one. detect reads HEADER_SIZE bytes and hands them to detectFromHeader. It
 * returns null for files that are too short, unreadable or unrecognized. The compressed flag on
 * each constant is not consulted by detection.
 */
package com.zendeno.core.config;

import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.b.d.data.ZstdDecompressInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public enum FileFormat {

	ZENDENO("ZendeNo", false),
	HPROF("HPROF", true),
	PHD("PHD", true),
	JFR("FlightRecorder", false);

	/**
	 * Only files strictly longer than this are examined, so a file of exactly 20 bytes yields
	 * null.
	 */
	private static final int HEADER_SIZE = 20;

	private final String displayName;
	private final boolean compressed;

	FileFormat(String displayName, boolean compressed) {
		this.displayName = displayName;
		this.compressed = compressed;
	}

	public static FileFormat detect(File file) {
		if (file.length() > HEADER_SIZE) {
			InputStream inputStream = null;
			try {
				byte[] headerBytes = new byte[HEADER_SIZE];
				inputStream = new BufferedReadStream(new FileInputStream(file));
				// mark and reset rewind the buffered stream so that a decompressing wrapper starts
				// again at the first byte.
				inputStream.mark(HEADER_SIZE);
				inputStream.read(headerBytes);
				inputStream.reset();

				if (isZstdHeader(headerBytes)) {
					// Zeroing before the decompressed read means that if fewer bytes arrive, stale
					// compressed bytes cannot satisfy a later magic check.
					Arrays.fill(headerBytes, (byte)0);
					inputStream = new ZstdDecompressInputStream(inputStream);
					inputStream.read(headerBytes);
				}
				else if (isGzipHeader(headerBytes)) {
					Arrays.fill(headerBytes, (byte)0);
					inputStream = new GZIPInputStream(inputStream);
					inputStream.read(headerBytes);
				}
				return detectFromHeader(headerBytes);
			} catch (IOException e) {
			}
			finally {
				// Closes whichever stream was assigned last, whether the buffered file stream or
				// its decompressing wrapper; an IOException in the try falls through to return
				// null.
				if(inputStream != null) {
					try {
						inputStream.close();
					}
					catch (IOException ex) {
					}
				}
			}
		}
		return null;
	}

	public static boolean isGzipHeader(byte[] headerBytes) {
		return headerBytes[0] == 0x1f && headerBytes[1] == (byte)0x8b;
	}

	public static boolean isZstdHeader(byte[] headerBytes) {
		return headerBytes[0] == 0x28
				&& headerBytes[1] == (byte)0xb5
				&& headerBytes[2] == 0x2f
				&& headerBytes[3] == (byte)0xfd;
	}

	private static FileFormat detectFromHeader(byte[] headerBytes) {
		if(/* ZENDENO MAGIC */ headerBytes[0]==(byte)0xCA && headerBytes[1]==(byte)0xFE && headerBytes[2]==(byte)0xD0 && headerBytes[3]==(byte)0x0D) {
			return ZENDENO;
		}
		if(/* PHD MAGIC */ headerBytes[0]==0 && headerBytes[1]==0x12 && headerBytes[2]==0x70 && headerBytes[3]==0x6F && headerBytes[4]==0x72 && headerBytes[5]==0x74
				&& headerBytes[6]==0x61 && headerBytes[7]==0x62 ) {
			return PHD;
		}
		if (hasMagicString(headerBytes, "JAVA PROFILE 1.0.1")
				|| hasMagicString(headerBytes, "JAVA PROFILE 1.0.2")
				|| hasMagicString(headerBytes, "JAVA PROFILE 1.0.3")) {
			return HPROF;
		}
		if(headerBytes[0] == 'F' && headerBytes[1] == 'L' && headerBytes[2] == 'R' && headerBytes[3] == '\0') {
			return JFR;
		}
		return null;
	}

	/**
	 * Turns bytes into chars up to the first zero byte and compares the whole string. For example,
	 * "JAVA PROFILE 1.0.2" has 18 chars, so it matches only when byte 18 of the 20-byte header is
	 * zero.
	 */
	private static boolean hasMagicString(byte[] headerBytes, String magicString) {
		StringBuilder stringBuilder = new StringBuilder(HEADER_SIZE);
		for (int i = 0; i < headerBytes.length; i++) {
			byte b = headerBytes[i];
			if (b == 0) {
				break;
			}
			stringBuilder.append((char)b);
		}
		return stringBuilder.toString().equals(magicString);
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isCompressed() {
		return compressed;
	}
}
