/*
 * Stores a sequence of ints in pages of a PageStore, while subclasses keep recent values in a
 * buffer until flush writes them out. Pages are chained by a next-page index held in each page's
 * last slot. write emits firstPage and size, and the DataInput constructor reads them back in that
 * order. Iteration either flushes and reads every value from pages, or reads the stored values and
 * then the buffer without flushing.
 */
package com.zendeno.core.util.filecollection;

import com.zendeno.agent.util.collection.AbstractIntCollection;
import com.zendeno.agent.util.collection.IntIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

public abstract class FileIntCollection extends AbstractIntCollection implements SerializableIntCollection {
   protected final PageStore pageStore;
   protected final int firstPage;
   /**
    * Counts every added value, including those still buffered, which is why iteratorAll reads only
    * size minus bufferedCount values from pages.
    */
   protected int size;
   /**
    * Number of values held in the subclass buffer, read through getBuffered at indexes 0 to
    * bufferedCount minus one.
    */
   protected int bufferedCount;
   protected int currentPage;

   FileIntCollection(PageStore pageStore, int firstPage) {
      this.pageStore = pageStore;
      this.firstPage = firstPage;
      this.currentPage = firstPage;
   }

   FileIntCollection(PageStore pageStore, DataInput input) throws IOException {
      this.pageStore = pageStore;
      this.firstPage = input.readInt();
      this.size = input.readInt();
   }

   public abstract void flush();

   abstract void finish();

   protected abstract boolean isFinished();

   protected abstract int getBuffered(int index);

   public void write(DataOutput output) throws IOException {
      // Flushing first puts buffered values into pages, so the recorded size matches what a reader
      // starting at firstPage can reach.
      this.flush();
      output.writeInt(this.firstPage);
      output.writeInt(this.size);
   }

   @Override
   public int size() {
      return this.size;
   }

   @Override
   public IntIterator intIterator() {
      // Without this flush the page reader would try to read the still-buffered values from pages.
      this.flush();
      return this.storedIterator(this.size);
   }

   // Iterates the stored values followed by the values still held in the buffer, without flushing.
   @Override
   public IntIterator iteratorAll() {
      return this.isFinished() ? this.intIterator() : new FileIntCollection.ChainedIntIterator(this.storedIterator(this.size - this.bufferedCount), this.bufferedIterator());
   }

   private IntIterator bufferedIterator() {
      return new IntIterator() {
         int index = 0;

         @Override
         public boolean hasNext() {
            return this.index < FileIntCollection.this.bufferedCount;
         }

         @Override
         public int nextInt() {
            if (!this.hasNext()) {
               throw new IndexOutOfBoundsException();
            } else {
               return FileIntCollection.this.getBuffered(this.index++);
            }
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException();
         }
      };
   }

   // Reads the values page by page; the last slot of each page holds the index of the next page.
   private IntIterator storedIterator(final int count) {
      return new IntIterator() {
         int index = 0;
         int[] page;
         private int position;

         @Override
         public boolean hasNext() {
            return this.index < count;
         }

         @Override
         public int nextInt() {
            if (!this.hasNext()) {
               throw new IndexOutOfBoundsException();
            } else {
               ++this.index;
               // The page array is allocated and filled only on the first nextInt, so an empty
               // collection reads no page.
               if (this.page == null) {
                  this.page = new int[FileIntCollection.this.pageStore.getPageSize()];
                  FileIntCollection.this.pageStore.readPage(this.page, FileIntCollection.this.firstPage);
               } else if (this.position == this.page.length - 1) {
                  // The next index is read from the array before readPage overwrites that same
                  // array.
                  FileIntCollection.this.pageStore.readPage(this.page, this.page[this.position]);
                  this.position = 0;
               }

               return this.page[this.position++];
            }
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException();
         }
      };
   }

   @Override
   public String toString() {
      return "FileIntCollection{size=" + this.size + ",finished=" + this.isFinished() + "}";
   }

   @Override
   public Iterator iterator() {
      return this.intIterator();
   }

   private static class ChainedIntIterator implements IntIterator {
      private IntIterator current;
      private final IntIterator second;

      public ChainedIntIterator(IntIterator first, IntIterator second) {
         this.current = first;
         this.second = second;
      }

      @Override
      public boolean hasNext() {
         boolean hasNext;
         // Comparing with second stops the switch from repeating once the second iterator is
         // current.
         if (!(hasNext = this.current.hasNext()) && this.current != this.second) {
            this.current = this.second;
            hasNext = this.current.hasNext();
         }

         return hasNext;
      }

      @Override
      public int nextInt() {
         // The switch to the second iterator happens only in hasNext, so nextInt stays on the
         // first until hasNext is called after it ends.
         return this.current.nextInt();
      }

      @Override
      public void remove() {
         this.current.remove();
      }
   }
}
