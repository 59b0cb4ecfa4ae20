/*
 * Holds hash index entries in a memory-mapped region covering the first dataSize bytes of the file
 * handed to FileHashIndex. Int and long fields are accessed by absolute offsets from toOffset.
 * open maps the region and then closes the file and its channel, keeping only the mapping.
 * getKeyFile streams the mapped bytes to exportTarget before delegating to the superclass, and
 * close drops the mapping before the superclass close runs.
 */
package com.zendeno.core.hashindex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class MappedHashIndex extends FileHashIndex {
  private MappedByteBuffer buffer;

  public MappedHashIndex(final int instances, final int keySize, final int pSize, final int offset, final int entrySize, final File file) throws IOException {
    super(instances, keySize, pSize, offset, entrySize, file);
  }

  protected void open(final RandomAccessFile file) throws IOException {
    FileChannel channel = file.getChannel();
    // The mapping stays valid after the channel and file are closed, so both can be released here.
    // zeroFill runs before they close, while the file is still open.
    buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, dataSize);
    zeroFill(file);
    channel.close();
    file.close();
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

  /**
   * Caps the size at Integer.MAX_VALUE because the buffer is addressed with int offsets and a
   * single map call covers the whole region.
   */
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
    // A mapped buffer is unmapped only when it is garbage collected, so the reference is cleared
    // and a collection is requested before the superclass close.
    if (buffer != null) {
      buffer = null;
      System.gc();
    }
    super.close();
  }

  public File getKeyFile() throws IOException {
    try {
      final OutputStream out = new BufferedOutputStream(new FileOutputStream(exportTarget));
      // Copies the region in 512 KiB chunks; with dataSize 1,200,000 the loop copies 524,288
      // bytes, then 524,288, then 151,424.
      int bufferSize = 512 * 1024;
      byte[] data = new byte[bufferSize];
      for (int offset = 0; offset < dataSize; ) {
        // Moving the position does not affect the absolute get and put calls, so field access
        // still works after an export.
        buffer.position(offset);
        final int len = (int) Math.min(bufferSize, dataSize - offset);
        buffer.get(data, 0, len);
        out.write(data, 0, len);
        offset += len;
      }
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return super.getKeyFile();
  }
}
