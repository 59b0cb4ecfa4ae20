package com.zendeno.core.storage;

import java.io.File;
import java.io.IOException;

/**
 * An array backed by a randomly accessed file that can store integer or long values.
 */

class FileLongArray extends FileBackedArray {
	/**
	 * Mirrors the file position, so reads or writes at consecutive offsets skip the seek.
	 */
	private long pointer;
	
	public FileLongArray(long size,int width,File file,boolean deleteOnClose) throws IOException {
		super(size,width,file,deleteOnClose);
	}
	
	@Override protected void onOpen() throws IOException {
		pointer = raf.getFilePointer();
	}
	
	@Override protected void switchFile(File file) throws IOException {
		// Only the current file is accepted. It needs no work because writes already go straight
		// to it.
		if(file!=this.file)
			throw new UnsupportedOperationException();
	}
	
	public long readValue(long offset) throws IOException {
		if(pointer!=offset) { // only seek when not already at the offset
			raf.seek(offset);
			pointer = offset;
		}
		// Each read or write of one value moves the file position by width bytes.
		pointer += width;
		if(width==4)
			return (long)raf.readInt();
		else
			return raf.readLong();
	}

	@Override public void readLongs(long offset,long[] longs) throws IOException {
		// no bulk read; the array is left untouched
	}
	
	@Override public void readInts(long offset,int[] ints) throws IOException {
		// no bulk read; the array is left untouched
	}
	
	public void writeValue(long offset, long value) throws IOException {
		if(pointer!=offset) {
			raf.seek(offset);
			pointer = offset;
		}
		pointer += width;
		if(width==4)
			raf.writeInt((int)value);
		else
			raf.writeLong(value);
	}
}
