/*
 * Implements the file array with plain seeks, reads and writes on a RandomAccessFile, without
 * mapping.
 */
package com.zendeno.core.filecache;

import java.io.File;
import java.io.IOException;

class RandomAccessFileArray extends FileArray {
	/**
	 * Compared with each requested offset so that the seek can be skipped when they match, and
	 * advanced by entrySize after every access.
	 */
	private long position;

	public RandomAccessFileArray(long length, int entrySize, File file, boolean tempFile) throws IOException {
		super(length, entrySize, file, tempFile);
	}

	@Override
	protected void remap() throws IOException {
		// Starts from the file pointer left after the constructor's zero fill.
		position = raf.getFilePointer();
	}

	@Override
	protected void relocate(File target) throws IOException {
		// Any target other than the same File object throws, so getFile with a different target
		// file fails.
		if(target != file) throw new UnsupportedOperationException();
	}

	@Override
	public long readEntry(long offset) throws IOException {
		if(position != offset) raf.seek(offset);
		
		position += entrySize;
		
		if(entrySize == 4) {
			return raf.readInt();
		}
		else {
			return raf.readLong();
		}
	}

	@Override
	public void readLongs(long offset, long[] values) throws IOException {
	}

	@Override
	public void readInts(long offset, int[] values) throws IOException {
	}

	@Override
	public void writeEntry(long offset, long value) throws IOException {
		if(position != offset) raf.seek(offset);
		position += entrySize;
		if(entrySize == 4) {
			raf.writeInt((int) value);
		}
		else {
			raf.writeLong(value);
		}
	}

}
