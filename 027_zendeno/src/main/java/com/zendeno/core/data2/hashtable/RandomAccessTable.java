/*
 * Plain file storage used when mapping fails: every access seeks the single RandomAccessFile to
 * the position from offsetOf and reads or writes there. maxBytes is not overridden, so only
 * Long.MAX_VALUE bounds the table size.
 */
package com.zendeno.core.data2.hashtable;

import java.io.IOException;
import java.io.RandomAccessFile;

class RandomAccessTable extends FileTableBase {
	private RandomAccessFile file;

	public RandomAccessTable(int capacity, int keyWidth, int valueWidth, int slotOverhead) throws IOException {
		super(capacity, keyWidth, valueWidth, slotOverhead);
	}

	@Override
	protected void setupStorage(RandomAccessFile file) throws IOException {
		// Initialize by zeroing the file's contents
		zeroFill(file);

		// Unlike the mapped variants, the file stays open here because all later access goes
		// through it; dispose closes it.
		this.file = file;
	}

	/**
	 * The seek and the read after it share the one file pointer, so no other access may come
	 * between them.
	 */
	public int getIntAt(int slot, int column) throws IOException {
		file.seek(offsetOf(slot, column));
		return file.readInt();
	}

	public long getLongAt(int slot, int column) throws IOException {
		file.seek(offsetOf(slot, column));
		return file.readLong();
	}

	public void putIntAt(int slot, int column, int v) throws IOException {
		file.seek(offsetOf(slot, column));
		file.writeInt(v);
	}

	public void putLongAt(int slot, int column, long v) throws IOException {
		file.seek(offsetOf(slot, column));
		file.writeLong(v);
	}

	public byte getByteAt(int slot, int column) throws IOException {
		file.seek(offsetOf(slot, column));
		return file.readByte();
	}

	public void putByteAt(int slot, int column, byte v) throws IOException {
		file.seek(offsetOf(slot, column));
		file.writeByte(v);
	}

	public long readAtOffset(long offset)  throws IOException {
		file.seek(offset);
		if(valueWidth == 4) {
			return file.readInt();
		} else {
			return file.readLong();
		}
	}

	public void writeAtOffset(long pos, long value) throws IOException {
		file.seek(pos);
		if(valueWidth == 4) {
			file.writeInt((int) value);
		} else {
			file.writeLong(value);
		}
	}

	/**
	 * The file is closed before the superclass deletes it; a close failure is only printed, and
	 * deletion still runs.
	 */
	public void dispose() {
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.dispose();	
	}

}
