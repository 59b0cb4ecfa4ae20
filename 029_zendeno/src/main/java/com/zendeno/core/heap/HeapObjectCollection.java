/*
 * Read-only collection over record ids that builds a heap wrapper for each id only when the
 * iterator reaches it. Nothing is cached, so a second iteration creates new wrappers, and size
 * counts ids rather than objects built successfully.
 */
package com.zendeno.core.heap;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.core.heapdump.writer.HeapRecord;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class HeapObjectCollection extends AbstractCollection<HeapObject> {

   private final IntCollection entries;
   private final HeapContext context;

   HeapObjectCollection(IntCollection entries, HeapContext context) {
      this.entries = entries;
      this.context = context;
   }

   @Override
   public Iterator<HeapObject> iterator() {
      // The cursor is the entries' own int iterator.
      IntIterator cursor = entries.iterator();

      return new Iterator<HeapObject>() {
         @Override
         public boolean hasNext() {
            return ((IntIterator)cursor).hasNext();
         }

         @Override
         public HeapObject next() {
            // A missing record or a read failure yields a null element instead of being skipped,
            // so the number of elements stays equal to size.
            int id = ((IntIterator)cursor).nextInt();
            try {
               HeapRecord record = context.snapshot.getRecord(id);
               if (record == null) {
                  return null;
               }
               return HeapObjectBase.create(context, record);
            }
            catch (IOException e) {
               e.printStackTrace();
               return null;
            }
         }
      };
   }

   @Override
   public int size() {
      return entries.size();
   }

   /**
    * Removal is refused here, and AbstractCollection.add and Iterator's default remove also throw
    * UnsupportedOperationException.
    */
   @Override
   public boolean remove(Object o) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean removeAll(Collection<?> c) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean retainAll(Collection<?> c) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void clear() {
      throw new UnsupportedOperationException();
   }
}
