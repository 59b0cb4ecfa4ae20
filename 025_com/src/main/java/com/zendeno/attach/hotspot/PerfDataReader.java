/*
 * Reads a target VM's performance-data memory into a map from counter name to value. readPerfData
 * obtains a mapped buffer and classifies failed mappings. checkHeader then validates the header,
 * selects the byte order and waits for the accessible flag. The readEntry loop walks the linked
 * entries until one returns 0. Scalar entries become Long values, and byte vectors become Strings.
 * The mapping is released in a finally block however parsing ends.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class PerfDataReader {
	private static final int HEADER_SIZE = 32;
	/**
	 * The magic is compared after reading it in big-endian order, before the file's own byte order
	 * is known.
	 */
	private static final int MAGIC = 0xcafec0c0;

	private static final int VARIABILITY_UNKNOWN = 0;
	private static final int UNIT_BYTE_VALUE = 5;
	private static final int VARIABILITY_CONSTANT = 1;
	private static final int VARIABILITY_MONOTONIC = 2;
	private static final int VARIABILITY_VARIABLE = 3;
	/**
	 * 'J' marks an 8-byte long scalar and 'B' a byte vector, matching JNI type signature letters.
	 */
	private static final byte VECTOR_TYPE = 'B';
	private static final byte SCALAR_TYPE = 'J';
	/**
	 * Header layout used below: magic at 0, byte-order flag at 4, major version at 5, minor at 6,
	 * accessible flag at 7, first entry offset at 24, out of a 32-byte header.
	 */
	private static final int BYTE_ORDER_POS = 4;
	private static final int MAJOR_VERSION_POS = 5;
	private static final int MINOR_VERSION_POS = 6;
	private static final int ACCESSIBLE_POS = 7;
	private static final int FIRST_ENTRY_OFFSET_POS = 24;
	private static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
	private static final byte NUL = 0;
	private static final boolean IS_32_BIT_VM = "32".equals(System.getProperty("sun.arch.data.model"));
	/**
	 * Passed to the native mapping call and compared by identity afterwards, so only this exact
	 * instance signals that the mapping object was not found.
	 */
	private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

	public static Map<String, Object> readPerfData(File tmpDir, String vmId, int pid) throws AttachException {
		ByteBuffer bb = NativeAttach.attachMonitored(tmpDir, vmId, pid, EMPTY_BUFFER);

		// A null buffer is reported as a permission problem, with a hint to use a 64-bit launcher
		// when a 32-bit VM runs on SunOS.
		if (bb == null) {
			String message = "Could not attach to pid " + pid + " of user " + vmId;
			if (IS_32_BIT_VM && PlatformDetector.isSunOs()) {
				message += ". Try to add the parameter \"-J-d64\".";
			} else {
				message += " in temp dir " + tmpDir + '.';
			}
			throw new AttachException.AttachPermissionException(message);
		} else if (bb == EMPTY_BUFFER) {
			throw new AttachException.UnsupportedAttachException("mapping object for pid " + pid + " of user " + vmId + " not found");
		}
		Map<String, Object> perfData = new HashMap<String, Object>();
		try {
			int cap = bb.capacity();
			if (cap < HEADER_SIZE) {
				throw new AttachException("could not attach to " + tmpDir + ", " + vmId + ", " + pid + ", cap: " + cap);
			}

			int entryOffset = checkHeader(bb);
			// readEntry returns the next entry offset, and 0 ends the walk.
			while (entryOffset != 0) {
				entryOffset = readEntry(entryOffset, bb, perfData);
			}
		} finally {
			NativeAttach.detachMonitored0(bb);
		}
		return perfData;
	}

	/**
	 * Entry layout relative to entryStart: int length, int name offset, int vector length, type
	 * byte, one skipped byte, unit byte, variability byte, then int value offset. The next entry
	 * starts at entryStart + length, so an entry at 32 with length 56 leads to 88. Reaching
	 * exactly the buffer limit ends the walk.
	 */
	private static int readEntry(int entryOffset, ByteBuffer bb, Map<String, Object> perfData) throws AttachException {
		if (entryOffset % 4 != 0) {
			throw new AttachException("Unaligned entry at " + entryOffset);
		}
		if (entryOffset < 0 || entryOffset > bb.limit()) {
			throw new AttachException("Entry out of bounds");
		}
		if (entryOffset == bb.limit()) {
			return 0;
		}

		bb.position(entryOffset);
		int entryStart = bb.position();
		int entryLength = bb.getInt();
		if (entryLength < 0 || entryLength > bb.limit()) {
			throw new AttachException("invalid entry length " + entryLength);
		}
		if (entryStart + entryLength > bb.limit()) {
			throw new AttachException("Entry length too long " + entryLength);
		}
		// A zero length would make the next offset equal this one and loop forever, so it ends the
		// walk instead.
		if (entryLength == 0) {
			return 0;
		}

		int nameOffset = bb.getInt();
		int vctLength = bb.getInt();
		byte type = bb.get();
		bb.get();
		byte unit = bb.get();
		byte vrb = bb.get();

		int valueOffset = bb.getInt();
		if (nameOffset > entryLength || valueOffset > entryLength) {
			throw new AttachException("offsets without bounds");
		}
		switch (vrb) {
		case VARIABILITY_CONSTANT:
		case VARIABILITY_MONOTONIC:
		case VARIABILITY_VARIABLE:
			break;

		case VARIABILITY_UNKNOWN:
		default:
			throw new AttachException("unknown variability: " +  vrb);
		}

		// readName reads from the current buffer position, at most valueOffset - nameOffset bytes,
		// stopping at the first NUL.
		String name = readName(bb, nameOffset, valueOffset);

		bb.position(entryStart + valueOffset);
		if (vctLength == 0) {
			if (type == SCALAR_TYPE) {
				// The long view starts at the value offset and keeps the buffer's byte order, so
				// get(0) reads the 8 value bytes.
				LongBuffer lb = bb.asLongBuffer();
				long v = lb.get(0);
				perfData.put(name, v);
			} else {
				throw new AttachException("unknown scalar type " + type);
			}
		} else if (type != VECTOR_TYPE) {
			throw new AttachException("unexpected vector type " + type);
		} else if (unit != UNIT_BYTE_VALUE) {
			throw new AttachException("unexpected unit " + unit);
		} else {
			// Vectors are accepted only with byte type and byte unit and are decoded up to their
			// first NUL.
			byte[] ba = new byte[vctLength];
			bb.get(ba);
			String v = decodeString(ba);
			perfData.put(name, v);
		}

		return entryStart + entryLength;
	}

	private static String readName(ByteBuffer bb, int nameOffset, int valueOffset) {
		int nl = valueOffset - nameOffset;
		byte[] nb = new byte[nl];
		int i = 0;
		byte b;
		while ((b = bb.get()) != NUL && i < nl) {
			nb[i++] = b;
		}

		String name = new String(nb, 0, i);
		return name;
	}

	/**
	 * Returns "" for null, for arrays of length 0 or 1, or when the first byte is NUL; otherwise
	 * it decodes up to the first NUL with the default charset, so {'a','b',0,0} gives "ab".
	 */
	private static String decodeString(byte[] ba) {
		String v = "";
		if (ba != null && ba.length > 1 && ba[0] != 0) {
			int len;
			for (len = 0; len < ba.length && ba[len] != NUL; ++len) {
			}
			v = new String(ba, 0, len, DEFAULT_CHARSET);
		}
		return v;
	}

	private static int checkHeader(ByteBuffer bb) throws AttachException {
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.position(0);
		int magic = bb.getInt();
		if (magic != MAGIC) {
			throw new AttachException("Unknown magic " + Integer.toHexString(magic));
		}
		bb.position(MAJOR_VERSION_POS);
		byte majorVersion = bb.get();
		bb.position(MINOR_VERSION_POS);
		byte minorVersion = bb.get();
		// Only version 2.0 is accepted.
		if (majorVersion != 2 || minorVersion != 0) {
			throw new AttachException("Unknown version " + majorVersion + "." + minorVersion);
		}
		bb.position(BYTE_ORDER_POS);
		byte byteOrder = bb.get();
		// Flag 0 selects big-endian and any other value little-endian. The order must be set
		// before the entry offset and entries are read.
		if (byteOrder == 0) {
			bb.order(ByteOrder.BIG_ENDIAN);
		} else {
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}

		waitForReady(bb);

		bb.position(FIRST_ENTRY_OFFSET_POS);
		int entryOffset = bb.getInt();
		return entryOffset;
	}

	// waits up to five seconds until the target VM marks its perf data as accessible
	private static void waitForReady(ByteBuffer bb) throws AttachException {
		// nanoTime keeps the deadline independent of wall-clock changes. The flag is polled every
		// 20 ms, and interrupts are ignored.
		long waitEnd = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		do {
			bb.position(ACCESSIBLE_POS);
			byte ready = bb.get();
			if (ready != 0) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		} while (System.nanoTime() <= waitEnd);
		throw new AttachException.MonitorsNotAccessibleException();
	}
}
