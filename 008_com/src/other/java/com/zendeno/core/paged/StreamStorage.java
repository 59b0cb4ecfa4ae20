/*
 * Implements FileStorage with plain seeks, reads and writes on the RandomAccessFile instead of
 * mapped memory. Values go straight to the file, so saveTo has nothing to copy for its own file
 * and rejects any other target.
 */
package com.zendeno.core.paged;

import java.io.File;
import java.io.IOException;

class StreamStorage extends FileStorage {
	
	/**
	 * Where the file pointer is expected to be, so an access at that offset skips the seek.
	 */
	private long position;
	
	public StreamStorage(long initialLength, int elementSize, File file, boolean deleteOnClose) throws IOException {
		super(initialLength, elementSize, file, deleteOnClose);
	}

	@Override
	protected void mapBuffers() throws IOException {
		// Syncs the tracked position with the real file pointer after opening or growing.
		position = raf.getFilePointer();
	}

	@Override
	protected void saveTo(File target) throws IOException {
		if (target != file) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public long getValue(long offset) throws IOException {
		// Each access advances the tracked position by one element, so back-to-back accesses at
		// consecutive offsets need no seek.
		if (position != offset) {
			raf.seek(offset);
		}
		position += elementSize;
		if (elementSize == 4) {
			return raf.readInt();
		}
		return raf.readLong();
	}

	@Override
	public void readLongs(long offset, long[] values) throws IOException {
		
	}

	@Override
	public void readInts(long offset, int[] values) throws IOException {		
	}

	@Override
	public void writeValue(long offset, long value) throws IOException {
		if (position != offset) {
			raf.seek(offset);
		}
		position += elementSize;
		if (elementSize == 4) {
			raf.writeInt((int) value);
		} else {
			raf.writeLong(value);
		}
	}
	
}
