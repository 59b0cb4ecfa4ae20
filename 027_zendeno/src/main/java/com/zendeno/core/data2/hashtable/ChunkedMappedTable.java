/*
 * Stores the hash table in a temporary file mapped as a series of MappedByteBuffer chunks, so a
 * table too large for one buffer can still be memory-mapped. setupStorage maps every chunk before
 * any access. Each accessor turns a slot and column into a file position through offsetOf, then
 * splits that position into a chunk index from the high bits and an offset inside that chunk from
 * the low bits.
 */
package com.zendeno.core.data2.hashtable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This variation maps the file in several chunks of 1 GB (64 bit VM) or 16 MB.
 */
class ChunkedMappedTable extends FileTableBase {
	/**
	 * Every chunk except the last is mapped this many bytes past its nominal end, so an int or
	 * long starting in a chunk's last few bytes is read wholly from that chunk.
	 */
	private static final int mapPadding = 16384;
	/**
	 * 30 on a 64-bit VM gives 1 GiB chunks; otherwise 24 gives 16 MiB chunks.
	 */
	private static final int chunkShift = "64".equals(System.getProperty("sun.arch.data.model")) ? 30 : 24;
	private static final long chunkSize = 1L << chunkShift;
	/**
	 * Example with shift 30: position 2^30 + 6 lands in chunk 1 at offset 6.
	 */
	private static final int chunkMask = (int) (chunkSize - 1);

	private MappedByteBuffer[] chunks;

	public ChunkedMappedTable(int capacity, int keyWidth, int valueWidth, int slotOverhead) throws IOException {
		super(capacity, keyWidth, valueWidth, slotOverhead);
	}

	@Override
	protected void setupStorage(RandomAccessFile file) throws IOException {
		FileChannel ch = file.getChannel();
 
		// N = ceiling(file size / mapped buffer size)
		chunks = new MappedByteBuffer[(int) ((totalBytes + chunkSize - 1) / chunkSize)];

		// map the chunks
		for (int i = 0; i < chunks.length; i++) {
			long pos = ((long) i) * chunkSize;
			// The last chunk is cut at the end of the file; for example, 2.5 GiB with 1 GiB chunks
			// maps three chunks, the last 0.5 GiB long.
			long size = Math.min(chunkSize + mapPadding, totalBytes - pos);
			chunks[i] = ch.map (FileChannel.MapMode.READ_WRITE, pos, size);
		}

		// Initialize by zeroing the file's contents
		zeroFill(file);
		
		// A mapping stays valid after its channel is closed, so the chunks remain usable.
		ch.close();
	}

	public int getIntAt(int slot, int column) throws IOException {
		long pos = offsetOf(slot, column);
		return chunkFor(pos).getInt(offsetInChunk(pos));
	}

	public long getLongAt(int slot, int column) throws IOException {
		long pos = offsetOf(slot, column);
		return chunkFor(pos).getLong(offsetInChunk(pos));
	}

	public void putIntAt(int slot, int column, int v) throws IOException {
		long pos = offsetOf(slot, column);
		chunkFor(pos).putInt(offsetInChunk(pos), v);
	}

	public void putLongAt(int slot, int column, long v) throws IOException {
		long pos = offsetOf(slot, column);
		chunkFor(pos).putLong(offsetInChunk(pos), v);
	}

	public byte getByteAt(int slot, int column) throws IOException {
		long pos = offsetOf(slot, column);
		return chunkFor(pos).get(offsetInChunk(pos));
	}

	public void putByteAt(int slot, int column, byte v) throws IOException {
		long pos = offsetOf(slot, column);
		chunkFor(pos).put(offsetInChunk(pos), v);
	}

	public long readAtOffset(long pos) {
		if(valueWidth == 4) {
			return chunkFor(pos).getInt(offsetInChunk(pos));
		} else {
			return chunkFor(pos).getLong(offsetInChunk(pos));
		}
	}

	public void writeAtOffset(long pos, long v) {
		if(valueWidth == 4) {
			chunkFor(pos).putInt(offsetInChunk(pos), (int) v);
		} else {
			chunkFor(pos).putLong(offsetInChunk(pos), v);
		}
	}

	private MappedByteBuffer chunkFor(long pos) {
		return chunks[(int)(pos >> chunkShift)];
	}

	private int offsetInChunk(long pos) {
		return (int) (pos & chunkMask);
	}

 	public boolean isMapped() {
        return true;
    }

    /**
     * Dropping the buffers and requesting a collection lets the mappings go before the superclass
     * deletes the backing file or schedules its deletion on exit.
     */
    public void dispose() {
    	//let go of references to ByteBuffers
		chunks = null;

		//suggest garbage collection
		System.gc();
		super.dispose();
	}
}
