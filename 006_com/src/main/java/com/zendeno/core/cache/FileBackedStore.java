/*
 * Keeps each fixed-size slot directly in a RandomAccessFile: every read or write seeks to
 * slotOffset for the key pair, then moves one int, long or byte. The file handed to initMapping is
 * preallocated and then kept as the only handle. Each access therefore moves one shared file
 * pointer, and a seek must not be split from its read or write.
 */
package com.zendeno.core.cache;

import com.welneria.framework.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class FileBackedStore extends FileBackedMap {
  private RandomAccessFile file2;

  public FileBackedStore(int dataSize, int keySize0, int keySize1,
      int blockSize, int relFactor, File file) throws IOException {
      super(dataSize, keySize0, keySize1, blockSize, relFactor, file);
  }

  @Override
  protected void initMapping(RandomAccessFile file) throws IOException {
      preallocate(file);
      this.file2 = file;
  }

  @Override
  public int readInt(int key0, int key1) throws IOException {
      file2.seek(slotOffset(key0, key1));
      return file2.readInt();
  }

  @Override
  public long readLong(int key0, int key1) throws IOException {
      file2.seek(slotOffset(key0, key1));
      return file2.readLong();
  }

  @Override
  public void writeInt(int key0, int key1, int value) throws IOException {
      file2.seek(slotOffset(key0, key1));
      file2.writeInt(value);
  }

  @Override
  public void writeLong(int key0, int key1, long value) throws IOException {
      file2.seek(slotOffset(key0, key1));
      file2.writeLong(value);
  }

  @Override
  public byte readByte(int key0, int key1) throws IOException {
      file2.seek(slotOffset(key0, key1));
      return file2.readByte();
  }

  @Override
  public void writeByte(int key0, int key1, byte value) throws IOException {
      file2.seek(slotOffset(key0, key1));
      file2.writeByte(value);
  }

  @Override
  public void refresh() {
      // The close error is only printed, so super.refresh still runs.
      try {
          file2.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
      super.refresh();
  }

  @Override
  public File getFile() throws IOException {
      userFile.delete();
      // The input stream below shares this descriptor and its position, so rewinding first makes
      // the copy start at byte 0.
      file2.seek(0);
      FileOutputStream out = new FileOutputStream(userFile);
      FileUtils.copyStream(new FileInputStream(file2.getFD()), out);
      out.close();
      return super.getFile();
  }

}
