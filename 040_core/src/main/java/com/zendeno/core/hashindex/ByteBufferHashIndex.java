/*
 * Keeps the entries of a hash index in a heap ByteBuffer of dataSize bytes. Int and long fields
 * are read and written with the buffer's absolute methods at the offset toOffset gives for a slot
 * and field. Absolute access leaves the buffer position alone, so calls need no ordering. Byte
 * fields are not supported, and there is no file to export.
 */
package com.zendeno.core.hashindex;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

class ByteBufferHashIndex extends HashIndex {
  private ByteBuffer buffer;

  public ByteBufferHashIndex(final int instances, final int pSize, final int keySize, final int type, final int unitSize) throws IOException {
    super(instances, keySize, pSize, type, unitSize);
    // A newly allocated ByteBuffer is big-endian and zero-filled, so every field starts at zero.
    buffer = ByteBuffer.allocate((int) dataSize);
  }

  public int getInt(final int index, final int field) throws IOException {
    return buffer.getInt((int) toOffset(index, field));
  }

  public long getLong(final int index, final int field) throws IOException {
    return buffer.getLong((int) toOffset(index, field));
  }

  public void putInt(final int index, final int field, final int value) throws IOException {
    buffer.putInt((int) toOffset(index, field), value);
  }

  public void putLong(final int index, final int field, final long value) throws IOException {
    buffer.putLong((int) toOffset(index, field), value);
  }

  protected long getMaxBytes() {
    return Integer.MAX_VALUE;
  }

  public boolean isInMemory() {
    return true;
  }

  public byte getByte(final int index, final int field) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void putByte(final int index, final int field, final byte value) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void close() {
  }

  public File getKeyFile() throws IOException {
    throw new UnsupportedOperationException("cannot store heap data");
  }
}
