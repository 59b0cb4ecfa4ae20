/*
 * Stores the fixed-size entries of a hash index in one heap byte array of dataSize bytes, which
 * the HashIndex constructor sizes and checks. Int, long and byte fields are read and written at
 * offsets that toOffset derives from a slot index and a field offset. Multi-byte values are packed
 * by hand in big-endian order, the same layout a ByteBuffer gives by default. No file backs the
 * data, so close does nothing and getKeyFile refuses.
 */
package com.zendeno.core.hashindex;

import java.io.File;
import java.io.IOException;

public class ArrayHashIndex extends HashIndex {
  private byte[] data;

  public ArrayHashIndex(final int instances, final int keySize, final int pSize, final int offset, final int entrySize) {
    super(instances, keySize, pSize, offset, entrySize);
    // dataSize is already computed by the superclass constructor, which rejected any size above
    // getMaxBytes, so the cast to int cannot truncate.
    data = new byte[(int) dataSize];
  }

  public int getInt(final int index, final int field) throws IOException {
    return readInt((int) toOffset(index, field));
  }

  public long getLong(final int index, final int field) throws IOException {
    return readLong((int) toOffset(index, field));
  }

  public void putInt(final int index, final int field, final int value) throws IOException {
    writeInt((int) toOffset(index, field), value);
  }

  public void putLong(final int index, final int field, final long value) throws IOException {
    writeLong((int) toOffset(index, field), value);
  }

  public byte getByte(final int index, final int field) throws IOException {
    return data[(int) toOffset(index, field)];
  }

  public void putByte(final int index, final int field, final byte value) throws IOException {
    data[(int) toOffset(index, field)] = value;
  }

  public void close() {
  }

  public boolean isInMemory() {
    return true;
  }

  /**
   * Caps dataSize at Integer.MAX_VALUE because a Java array is indexed by int; HashIndex checks
   * this limit in its constructor.
   */
  protected long getMaxBytes() {
    return Integer.MAX_VALUE;
  }

  // big-endian byte order

  private int readInt(final int index) {
    // Masking each byte with 0xff stops sign extension, so a byte 0x80 adds 128 in its position
    // instead of a negative amount.
    return (((data[index] & 0xff) << 24) +
        ((data[index + 1] & 0xff) << 16) +
        ((data[index + 2] & 0xff) << 8) +
        ((data[index + 3] & 0xff)));
  }

  private long readLong(final int index) {
    // The low half is masked to an unsigned value; without the mask, a low word of -1 would
    // subtract one from the high word instead of filling the low 32 bits with ones.
    return (((long) readInt(index) << 32) + (readInt(index + 4) & 0xFFFFFFFFL));
  }

  private void writeInt(final int index, final int value) {
    data[index] = (byte) ((value >>> 24) & 0xFF);
    data[index + 1] = (byte) ((value >>> 16) & 0xFF);
    data[index + 2] = (byte) ((value >>> 8) & 0xFF);
    data[index + 3] = (byte) ((value >>> 0) & 0xFF);
  }

  private void writeLong(final int index, final long value) {
    data[index] = (byte) ((value >>> 56) & 0xFF);
    data[index + 1] = (byte) ((value >>> 48) & 0xFF);
    data[index + 2] = (byte) ((value >>> 40) & 0xFF);
    data[index + 3] = (byte) ((value >>> 32) & 0xFF);
    data[index + 4] = (byte) ((value >>> 24) & 0xFF);
    data[index + 5] = (byte) ((value >>> 16) & 0xFF);
    data[index + 6] = (byte) ((value >>> 8) & 0xFF);
    data[index + 7] = (byte) ((value >>> 0) & 0xFF);
  }

  public File getKeyFile() throws IOException {
    throw new UnsupportedOperationException("cannot store heap data");
  }
}
