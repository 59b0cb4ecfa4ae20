/*
 * Reads a perf data region into a map from counter name to value. The region is mapped through
 * NativeAttach, and the header is checked and its byte order applied. Entries are then walked as a
 * chain, where each entry's length gives the start of the next, until an offset of zero, the end
 * of the buffer or a zero-length entry. Scalars become Long values and byte vectors become
 * Strings, and the mapping is released in a finally block however the walk ends.
 */
package com.zendeno.attach.process;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class PerfDataReader {
    private static final int HEADER_SIZE = 32;
    private static final int MAGIC_NUMBER = 0xCAFEC0C0;

    private static final byte NULL_BYTE = 0;

    private static final int ZERO_INT = 0;

    private static final int BYTE_ORDER_OFFSET = 4;
    private static final int MAJOR_VERSION_OFFSET = 5;
    private static final int MINOR_VERSION_OFFSET = 6;
    private static final int READY_FLAG_OFFSET = 7;

    private static final int FIRST_ENTRY_OFFSET = 24;

    private static final int UNIT_BYTE_TYPE = 5;
    private static final int VARIABILITY_CONSTANT = 1;
    private static final int VARIABILITY_MONOTONIC = 2;
    private static final int VARIABILITY_VARIABLE = 3;
    private static final byte VECTOR_TYPE = 'B';
    private static final byte SCALAR_TYPE = 'J';

    private static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

    /**
     * Passed to mapPerfData and compared by identity: getting this same instance back means no
     * mapping object exists, while null means the attach itself failed.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    public static Map<String, Object> readPerfData(File tempDir, String user, int pid) throws PerfDataException {
        ByteBuffer buffer = NativeAttach.mapPerfData(tempDir, user, pid, EMPTY_BUFFER);
        if (buffer == null) {
            String msg = "Could not attach to pid " + pid + " of user " + user +
                    " in temp dir " + tempDir + ".";
            throw new PerfDataException.NotAttachedException(msg);
        }
        if (buffer == EMPTY_BUFFER) {
            throw new PerfDataException.MappingNotFoundException("mapping object for pid " + pid + " of user " + user +
                    " not found");
        }
        Map<String,Object> result = new HashMap<String, Object>();
        try {
            int cap = buffer.capacity();
            // A region shorter than the 32-byte header is rejected before any header field is
            // read.
            if (cap < HEADER_SIZE) {
                throw new PerfDataException("could not attach to " + tempDir + ", " + user + ", " + pid + ", cap: " + cap);
            }
            int offset = readHeader(buffer);
            while (offset != 0) {
                offset = readEntry(offset, buffer, result);
            }
        } finally {
            NativeAttach.detachMonitored0(buffer);
        }

        return result;
    }

    /**
     * Each entry starts with a 20-byte header: length, name offset and vector length as ints, then
     * type, one ignored byte, units and variability as bytes, then the data offset as an int. Both
     * offsets are relative to the entry's start.
     */
    private static int readEntry(int offset, ByteBuffer buffer, Map<String, Object> result) throws PerfDataException {
        if (offset % 4 != 0) {
            throw new PerfDataException("Unaligned entry at " + offset);
        }
        // Checked before the position moves, so a bad offset fails with PerfDataException rather
        // than a buffer error.
        if (offset < 0 || offset > buffer.limit()) {
            throw new PerfDataException("Entry out of bounds");
        }
        if (offset == buffer.limit()) {
            return 0;
        }
        buffer.position(offset);
        int poi = buffer.position();
        int entryLength = buffer.getInt();
        if (entryLength < 0 || entryLength > buffer.limit()) {
            throw new PerfDataException("invalid entry length " + entryLength);
        }
        if (poi + entryLength > buffer.limit()) {
            throw new PerfDataException("Entry length too long " + entryLength);
        }
        // A zero length ends the walk, since continuing would return the same offset again.
        if (entryLength == 0) {
            return 0;
        }
        int nameOffset = buffer.getInt();
        int vectorLength = buffer.getInt();
        byte dataType = buffer.get();
        buffer.get();
        byte dataUnits = buffer.get();
        int dataVariability = buffer.get();
        int dataOffset = buffer.getInt();

        if (nameOffset > entryLength || dataOffset > entryLength) {
            throw new PerfDataException("offsets without bounds");
        }
        if (dataVariability != VARIABILITY_CONSTANT &&
                dataVariability != VARIABILITY_MONOTONIC &&
                dataVariability != VARIABILITY_VARIABLE) {
            throw new PerfDataException("unknown variability: " + dataVariability);
        }
        // The name is read from the current position, just past the header, and may use at most
        // dataOffset minus nameOffset bytes.
        String name = readString(buffer, nameOffset, dataOffset);
        buffer.position(poi + dataOffset);
        if (vectorLength == 0) {
            if (dataType != SCALAR_TYPE) {
                throw new PerfDataException("unknown scalar type " + dataType);
            }
            // asLongBuffer starts at the current position and keeps the buffer's byte order, so
            // index 0 is the eight bytes at the data offset.
            result.put(name, buffer.asLongBuffer().get(0));
        } else {
            if (dataType != VECTOR_TYPE) {
                throw new PerfDataException("unexpected vector type " + dataType);
            }
            if (dataUnits != UNIT_BYTE_TYPE) {
                throw new PerfDataException("unexpected unit " + dataUnits);
            }
            byte[] temp = new byte[vectorLength];
            buffer.get(temp);
            result.put(name, decodeString(temp));
        }
        // Example: an entry at 48 with length 64 makes the next entry start at 112.
        return poi + entryLength;
    }

    private static String readString(ByteBuffer buffer, int initialOffset, int dataOffset) {
        int length = dataOffset - initialOffset;
        byte[] temp = new byte[length];
        int pos = 0;
        byte b;
        while ((b = buffer.get()) != NULL_BYTE && pos < length) {
            temp[pos++] = b;
        }
        return new String(temp, 0, pos);
    }

    private static String decodeString(byte[] bytes) {
        String ret = "";
        // Returns an empty string for a null or one-byte array, or one starting with zero.
        // Otherwise it decodes with the platform charset up to the first zero byte, so
        // 'a','b',0,'x' gives "ab".
        if (bytes != null && bytes.length > 1 && bytes[0] != NULL_BYTE) {
            int end;
            for (end = 0; end < bytes.length; ++end) {
                if (bytes[end] == 0) {
                    break;
                }
            }
            ret = new String(bytes, 0, end, DEFAULT_CHARSET);
        }
        return ret;
    }

    /*
     * Checks magic and version, sets the byte order, waits until the data is ready
     * and returns the offset of the first entry.
     */
    private static int readHeader(ByteBuffer buffer) throws PerfDataException {
        // Magic and version are read big-endian because the order flag has not been applied yet.
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.position(0);
        int magic = buffer.getInt();
        if (magic != MAGIC_NUMBER) {
            throw new PerfDataException("Unknown magic " + Integer.toHexString(magic));
        }
        buffer.position(MAJOR_VERSION_OFFSET);
        byte major = buffer.get();
        buffer.position(MINOR_VERSION_OFFSET);
        byte minor = buffer.get();
        // Only version 2.0 is accepted.
        if (major != 2 || minor != 0) {
            throw new PerfDataException("Unknown version " + major + '.' + minor);
        }
        buffer.position(BYTE_ORDER_OFFSET);
        byte order = buffer.get();
        // A zero order byte keeps big-endian; any other value switches to little-endian for all
        // later reads, including every entry.
        if (order == ZERO_INT) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        waitForReady(buffer);
        // The first entry offset is read after the wait, so it is only taken from a region flagged
        // as ready.
        buffer.position(FIRST_ENTRY_OFFSET);
        return buffer.getInt();
    }

    private static void waitForReady(ByteBuffer buffer) throws PerfDataException {
        // Polls the ready byte every 20 ms and swallows interrupts. The deadline is only checked
        // after a sleep, so timing out can take slightly over five seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        do {
            buffer.position(READY_FLAG_OFFSET);
            if (buffer.get() != ZERO_INT) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // continue
            }
            // check after sleeping
            if (System.nanoTime() > deadline) {
                throw new PerfDataException.PerfDataTimeoutException();
            }
        } while (true);
    }

}
