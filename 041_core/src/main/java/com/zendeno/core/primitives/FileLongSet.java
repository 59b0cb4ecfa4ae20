package com.zendeno.core.primitives;

import com.zendeno.core.collections.FileBacked;
import com.zendeno.core.collections.Flushable;
import com.zendeno.core.collections.api.indexed.AbstractIndexedLongSet;
import com.zendeno.core.util.collections2.LongIterator;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Set of long values kept in a data file, in the order they were added. backing is the size of one
 * element in the file: 8 keeps full longs, any other value keeps the low 32 bits. Up to maxMemory
 * added elements wait in memory and are written out when that many have gathered, on flush and on
 * close. An existing data file of the same name is read back, so a set can be reopened by name.
 */
public class FileLongSet extends AbstractIndexedLongSet implements Flushable, FileBacked, Closeable {
   protected File file;
   private final int backing;
   private final long[] pending;
   private int pendingCount;
   private int written;
   private final Map<Long, Integer> positions = new HashMap<Long, Integer>();
   private RandomAccessFile raf;

   public FileLongSet(int backing, int maxMemory, File directory, String name) throws IOException {
      this.backing = backing;
      this.pending = new long[Math.max(1, maxMemory)];
      this.file = new File(directory, name != null ? name : TempFileLongSet.nextFileName());
      if (file.exists()) {
         DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
         try {
            while (true) {
               long value = backing == 8 ? in.readLong() : in.readInt();
               positions.put(value, written++);
            }
         } catch (EOFException e) {
            // the whole file has been read
         } finally {
            in.close();
         }
      }
   }

   public File getFile() {
      return file;
   }

   public int size() {
      return positions.size();
   }

   public boolean contains(long value) {
      return positions.containsKey(narrow(value));
   }

   public boolean add(long value) {
      value = narrow(value);
      if (positions.containsKey(value)) {
         return false;
      }
      positions.put(value, written + pendingCount);
      pending[pendingCount++] = value;
      if (pendingCount == pending.length) {
         writePending();
      }
      return true;
   }

   public long getAt(int index) {
      writePending();
      return readAt(index);
   }

   public long setAt(int index, long element) {
      element = narrow(element);
      long old = getAt(index);
      try {
         RandomAccessFile out = open();
         out.seek((long) index * backing);
         write(out, element);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      positions.remove(old);
      positions.put(element, index);
      return old;
   }

   /**
    * Writes the elements waiting in memory to the data file.
    */
   public void flush() {
      writePending();
   }

   private void writePending() {
      if (pendingCount == 0) {
         return;
      }
      try {
         RandomAccessFile out = open();
         out.seek((long) written * backing);
         for (int i = 0; i < pendingCount; i++) {
            write(out, pending[i]);
         }
         written += pendingCount;
         pendingCount = 0;
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Writes out what waits in memory and releases the file; a later call opens it again.
    */
   public void close() throws IOException {
      writePending();
      if (raf != null) {
         raf.close();
         raf = null;
      }
   }

   /**
    * Walks the elements in the order they were added; remove takes the last returned element out
    * by moving the last element of the file into its place.
    */
   public LongIterator iterator() {
      writePending();
      return new LongIterator() {
         private int position;
         private long last;

         public boolean hasNext() {
            return position < written;
         }

         public long next() {
            if (position >= written) {
               throw new IndexOutOfBoundsException("no element left");
            }
            last = readAt(position++);
            return last;
         }

         public void remove() {
            removeAt(--position, last);
         }
      };
   }

   private void removeAt(int index, long value) {
      try {
         int lastIndex = written - 1;
         if (index != lastIndex) {
            long moved = readAt(lastIndex);
            RandomAccessFile out = open();
            out.seek((long) index * backing);
            write(out, moved);
            positions.put(moved, index);
         }
         positions.remove(value);
         written = lastIndex;
         open().setLength((long) written * backing);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   private long readAt(int index) {
      try {
         RandomAccessFile in = open();
         in.seek((long) index * backing);
         return backing == 8 ? in.readLong() : in.readInt();
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   private void write(RandomAccessFile out, long value) throws IOException {
      if (backing == 8) {
         out.writeLong(value);
      } else {
         out.writeInt((int) value);
      }
   }

   private long narrow(long value) {
      return backing == 8 ? value : (int) value;
   }

   private RandomAccessFile open() throws IOException {
      if (raf == null) {
         raf = new RandomAccessFile(file, "rw");
      }
      return raf;
   }
}
