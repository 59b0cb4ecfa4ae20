/*
 * Holds a set of heap object ids in an IntStore backed by a spill file, optionally using an
 * IntFilter of marks to ignore ids already added. Ids come in through addObject, addRecord or
 * addFrom, and addRecord also passes each object's details to recordObject. writeState and
 * readState persist the set in one fixed field order. fetchPage serves ids a page at a time and
 * may first reorder the store by retained size, shallow size or allocation time. The merge sort's
 * comparisons read the sortOrder and ascending fields, which is why visitSorted sets those fields
 * temporarily. Deep and total sizes are computed on first request and kept in fields.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.array.memory.IntArray;
import com.zendeno.core.heap.collections.ObjectGraphWalker;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.SortOrder;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.snapshot.ObjectListResponse;
import com.zendeno.core.snapshot.ObjectResponse;
import com.zendeno.core.util.ResourceList;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSequence;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.collections.IntFilters;
import com.zendeno.core.util.collections.IntStore;
import com.zendeno.core.util.collections.file.IntBlockFile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HeapObjectSet extends ObjectSetBase {

   public static final int DEFAULT_CAPACITY = 5000;

   /**
    * Read from the zendeno.defaultSortThreshold system property, with a default of 5,000,000. Sets
    * larger than this get no automatic default order in fetchPage.
    */
   public static final int DEFAULT_SORT_THRESHOLD = Integer.getInteger("zendeno.defaultSortThreshold", 5000000);
   /**
    * Ranges shorter than this many ids are insertion-sorted instead of split further.
    */
   private static final int INSERTION_SORT_THRESHOLD = 7;

   private IntStore objects;
   /**
    * When useMarks is false, this stays null until getFilter builds it from the stored ids. reset
    * and resort also set it back to null.
    */
   private IntFilter marks;
   private final boolean useMarks;
   /**
    * The read position that fetchPage keeps between calls. A call with sort=false continues from
    * where the previous page ended.
    */
   private IntIterator iterator;

   /**
    * Records the order the ids are currently stored in. sortBy compares against it to skip
    * re-sorting.
    */
   private SortOrder sortOrder = SortOrder.UNSORTED;
   private boolean ascending = false;

   private long deepSize;

   private long totalSize;

   private ObjectListResponse tag;

   private final ResourceList<AutoCloseable> closeablesFirst = new ResourceList<>();
   private final ResourceList<AutoCloseable> closeablesSecond = new ResourceList<>();
   private final ResourceList<AutoCloseable> closeablesThird = new ResourceList<>();

   public static HeapObjectSet create(int id, boolean useMarks, HeapAnalysis snapshot, IntBlockFile spillFile) {
      return new HeapObjectSet(id, useMarks, snapshot, spillFile);
   }

   public static HeapObjectSet read(DataInput in, HeapAnalysis heap, IntBlockFile spillFile) throws IOException {
      // A set restored this way has id -1 and no up-front marks, so its filter is built lazily
      // from the restored ids.
      HeapObjectSet result = new HeapObjectSet(-1, false, heap, spillFile);
      result.readState(in);
      return result;
   }

   private HeapObjectSet(int id, boolean useMarks, HeapAnalysis heap, IntBlockFile spillFile) {
      super(heap, id);
      this.useMarks = useMarks;
      objects = new IntStore(new IntStore.Settings(DEFAULT_CAPACITY, spillFile));
      // With marks enabled, the filter exists from the start, so every add can test it.
      if (useMarks) {
         marks = IntFilters.create(0, heap.getNextId());
      }
   }

   public void addFrom(ObjectSetBase other, IntSequence newObjects) {
      copyFrom(other);
      for (IntIterator i = newObjects.iterator(); i.hasNext(); ) {
         addObject(i.next());
      }
   }

   private void readState(DataInput in) throws IOException {
      int classCount = in.readInt();
      for (int i = 0; i < classCount; i++) {
         byte instanceKind = in.readByte();
         HeapObjectType type = null;
         // A kind byte of 0 or less leaves type null, and the class is then found through its
         // stored long index.
         if (instanceKind > 0) {
            type = HeapObjectType.fromCode(instanceKind);
         }
         long longIndex = in.readLong();
         ClassData item;
         // Primitive kinds are resolved through heap.getClassItem rather than the stored index.
         if (type != null && type.isPrimitive()) {
            item = heap.getClassItem(type);
         } else {
            item = (ClassData) heap.getItems().get(heap.getInstanceIndex(longIndex));
         }
         classes.add(item);
      }

      // Everything after the class list must be read in exactly the order writeState writes it.
      objects.readFrom(in);

      nodeCount = in.readInt();
      this.classCount = in.readInt();
      timeStamp = in.readLong();
      version = in.readInt();
      totalBytes = in.readLong();
      sortOrder = SortOrder.valueOf(in.readUTF());
      ascending = in.readBoolean();
      fieldCount = in.readInt();
      arrayCount = in.readInt();
      instanceCount = in.readInt();
      gcRootCount = in.readInt();
      deepSize = in.readLong();
      totalSize = in.readLong();
   }

   public void writeState(DataOutput out) throws IOException {
      out.writeInt(classes.size());
      for (ClassData item : classes) {
         // A null class entry is written as kind 0 with index 0.
         if (item == null) {
            out.writeByte(0);
            out.writeLong(0);
         } else {
            out.writeByte(item.getInstanceKind().getCode());
            out.writeLong(heap.getLongIndex(item.getClassId()));
         }
      }

      objects.writeTo(out);

      out.writeInt(nodeCount);
      out.writeInt(classCount);
      out.writeLong(timeStamp);
      out.writeInt(version);
      out.writeLong(totalBytes);
      out.writeUTF(sortOrder.name());
      out.writeBoolean(ascending);
      out.writeInt(fieldCount);
      out.writeInt(arrayCount);
      out.writeInt(instanceCount);
      out.writeInt(gcRootCount);
      out.writeLong(deepSize);
      out.writeLong(totalSize);
   }

   public void reset() {
      marks = null;
      objects.clear();
   }

   public IntSequence getObjects() {
      return objects;
   }

   public IntIterator iterateObjects() {
      return objects.iterator();
   }

   public int getCount() {
      return objects.size();
   }

   public boolean isMarked(int objectId) {
      // Negative ids never count as marked. Any other id may trigger the lazy build of the filter.
      if (objectId < 0) {
         return false;
      } else {
         return getFilter().contains(objectId);
      }
   }

   public IntFilter getFilter() {
      // Builds the filter on first use by loading every id currently stored.
      if (marks == null) {
         marks = IntFilters.create(objects.size(), heap.getNextId());
         marks.fillFrom(objects);
      }
      return marks;
   }

   /**
    * Without marks, duplicates are stored again. With marks, marks must not be null.
    */
   public void addObject(int id) {
      // with marks, an id is only stored when the filter accepts it as new
      if (!useMarks || marks.add(id)) {
         objects.add(id);
      }
   }

   public void addEntry(ObjectInfo objectInfo, int id) {
      if (objectInfo != null) {
         addRecord(id, objectInfo.getKind(), objectInfo.getObject(), objectInfo.getAllocationTime(), objectInfo.getShallowSize(),
                 objectInfo.isGcRoot());
      }
   }

   public void addRecord(int id, HeapObjectType kind, ClassData object, int allocationTime, long shallowSize, boolean gcRoot) {
      // An id of -1 is ignored entirely.
      if (id == -1) {
         return;
      }
      // A duplicate is rejected before recordObject runs, so its details are counted only once.
      if (useMarks) {
         if (!marks.add(id)) {
            return;
         }
      }

      objects.add(id);

      recordObject(kind, object, allocationTime, shallowSize, gcRoot);
   }

   /**
    * With sort=false, no sorting happens and the page continues from the stored iterator.
    */
   public ObjectResponse fetchPage(boolean sort, int page, SortOrder sortOrder, boolean ascending, IntBlockFile spillFile)
           throws IOException {
      if (sort) {
         // A default order is chosen only when the caller passes UNSORTED and the set is within
         // the threshold. The choice is always descending: by retained size when the heap has
         // retained data, otherwise by shallow size when there is no first class or its kind is
         // primitive.
         if (sortOrder == SortOrder.UNSORTED && getSize() <= DEFAULT_SORT_THRESHOLD) {
            ascending = false;
            if (heap.hasRetainedData()) {
               sortOrder = SortOrder.RETAINED_SIZE;
            } else {
               ClassData first = getFirstClass();
               if (first == null) {
                  sortOrder = SortOrder.SHALLOW_SIZE;
               } else {
                  HeapObjectType kind = first.getInstanceKind();
                  // For a non-primitive first class, the order stays UNSORTED, and sortBy then
                  // leaves the stored order unchanged.
                  if (kind.isPrimitive()) {
                     sortOrder = SortOrder.SHALLOW_SIZE;
                  }
               }
            }
         }
         sortBy(sortOrder, ascending, spillFile);

         // Every sorted fetch restarts the iterator, so it returns the first page of the set.
         iterator = iterateObjects();
      }

      List items = new ArrayList<>(page);
      // Stops early when the ids run out, so the last page may hold fewer than page items.
      while (items.size() < page) {
         if (!iterator.hasNext()) {
            break;
         }
         int nextId = iterator.next();
         items.add(heap.getItemForAddress(nextId, false));
      }

      // Resolves the whole page in one call rather than item by item.
      heap.resolveItems(items);

      return new ObjectResponse(items, sortOrder, ascending);
   }

   /**
    * Re-sorts only when the order or direction differs from the current one. The new values are
    * stored first because compare reads them during resort.
    */
   private void sortBy(SortOrder sortOrder, boolean ascending, IntBlockFile spillFile) throws IOException {
      if (this.sortOrder != sortOrder || this.ascending != ascending) {
         this.sortOrder = sortOrder;
         this.ascending = ascending;
         resort(spillFile);
         iterator = iterateObjects();
      }
   }

   private void resort(IntBlockFile spillFile) throws IOException {
      // UNSORTED leaves the stored order as it is.
      if (sortOrder == SortOrder.UNSORTED) {
         return;
      }

      int count = objects.size();

      // Both arrays start with the same ids, because mergeSort swaps the source and destination
      // roles on each recursion level.
      try (IntArray sortedObjects = new IntArray(count)) {
         try (IntArray source = new IntArray(count)) {
            int index = 0;
            for (IntIterator i = objects.iterator(); i.hasNext(); ) {
               int id = i.next();

               sortedObjects.setInt(index, id);
               source.setInt(index, id);
               index++;
            }
            // the sorted result ends up in the second array
            mergeSort(sortedObjects, source, 0, count, 0);

            IntStore newObjects = new IntStore(new IntStore.Settings(DEFAULT_CAPACITY, spillFile));
            for (int i = 0; i < count; i++) {
               newObjects.add(source.getInt(i));
            }

            objects.clear();
            newObjects.clear();
            objects = newObjects;
            marks = null;
         }
      }
   }

   // merge sort that alternates the roles of both arrays on each level; the result is written to dest
   private void mergeSort(IntArray src, IntArray dest, int low, int high, int off) throws IOException {
      // Takes low and high as a half-open range within dest. off is added to low and high before
      // the split.
      int length = high - low;

      // Insertion sort works in place on dest. For example, keys [5,3,4] in ascending order become
      // [3,4,5] after two swaps.
      if (length < INSERTION_SORT_THRESHOLD) {
         for (int i = low; i < high; i++)
            for (int j = i; j > low && compare(dest.getInt(j - 1), dest.getInt(j)) > 0; j--)
               swap(dest, j, j - 1);
         return;
      }

      int destLow = low;
      int destHigh = high;
      low += off;
      high += off;
      int mid = (low + high) >>> 1;
      // Each half is sorted into src by swapping the array roles, so the merge below reads from
      // src and writes to dest.
      mergeSort(dest, src, low, mid, -off);
      mergeSort(dest, src, mid, high, -off);

      // If the left half's last key is not greater than the right half's first key, the halves are
      // already in order and are copied straight across.
      if (compare(src.getInt(mid - 1), src.getInt(mid)) <= 0) {
         for (int i = 0; i < length; i++) {
            dest.setInt(destLow + i, src.getInt(low + i));
         }
         return;
      }

      int p = low;
      int q = mid;

      // On equal keys the left id is taken first, so the sort keeps equal ids in their existing
      // order.
      for (int i = destLow; i < destHigh; i++) {
         if (q >= high || p < mid && compare(src.getInt(p), src.getInt(q)) <= 0)
            dest.setInt(i, src.getInt(p++));
         else
            dest.setInt(i, src.getInt(q++));
      }
   }

   /**
    * Reduces the long difference of the two keys to -1, 0 or 1.
    */
   private int compare(long a, long b) throws IOException {
      long sortA = sortKey((int) a);
      long sortB = sortKey((int) b);
      long result = sortA - sortB;
      if (result == 0) {
         return 0;
      } else {
         return result > 0 ? 1 : -1;
      }
   }

   private long sortKey(int address) throws IOException {
      // Descending order negates the keys. For example, shallow sizes 16 and 32 become keys -16
      // and -32, so the 32-byte object sorts first.
      int factor = ascending ? 1 : -1;
      if (sortOrder == SortOrder.RETAINED_SIZE) {
         return factor * heap.getRetainedSizeAt(address);
      } else {
         ObjectInfo entry = heap.getEntryAt(address);
         switch (sortOrder) {
            case SHALLOW_SIZE:
               return factor * entry.getShallowSize();
            case ALLOCATION_TIME:
               return factor * entry.getAllocationTime();
            default:
               throw new RuntimeException("sort order " + sortOrder + " not known.");
         }
      }
   }

   private static void swap(IntArray array, int i, int j) {
      int tmp = array.getInt(i);
      array.setInt(i, array.getInt(j));
      array.setInt(j, tmp);
   }

   public void retainCloseable(AutoCloseable c) {
      heap.retain(closeablesFirst, c);
   }

   public void retainSecondCloseable(AutoCloseable c) {
      heap.retain(closeablesSecond, c);
   }

   public void retainThirdCloseable(AutoCloseable c) {
      heap.retain(closeablesThird, c);
   }

   public void visitSorted(SortOrder sortOrder, boolean ascending, Visitor visitor) throws IOException {
      // The stored order is reused when no order is requested or the requested order matches the
      // current one.
      if (sortOrder == SortOrder.UNSORTED || (sortOrder == this.sortOrder && ascending == this.ascending)) {
         visitor.visit(objects.iterator());
      } else {
         int count = objects.size();

         try (IntArray resultBuffer = new IntArray(count)) {
            try (IntArray sortedObjects = new IntArray(count)) {
               int index = 0;
               for (IntIterator i = objects.iterator(); i.hasNext(); ) {
                  int id = i.next();

                  sortedObjects.setInt(index, id);
                  resultBuffer.setInt(index, id);
                  index++;
               }
               // sort temporarily with the requested order without changing the stored order
               SortOrder oldOrder = this.sortOrder;
               boolean oldAscending = this.ascending;
               // compare and sortKey read these fields, so they are swapped for the duration of
               // the sort and then restored. The stored ids and their order stay unchanged.
               this.sortOrder = sortOrder;
               this.ascending = ascending;
               mergeSort(sortedObjects, resultBuffer, 0, count, 0);
               this.sortOrder = oldOrder;
               this.ascending = oldAscending;
            }

            visitor.visit(resultBuffer.validate());
         }
      }
   }

   public long getDeepSize() throws IOException {
      // A value of 0 marks the size as not yet computed, so a true total of 0 is computed again on
      // every call. A cached total is used when one exists; otherwise progress is reported with -1
      // and ObjectGraphWalker.sumShallowSize is run over every stored id.
      if (deepSize == 0) {
         if (hasCachedTotals()) {
            deepSize = loadCachedTotal();
         } else {
            heap.reportProgress(ProgressState.CALCULATING_DEEP_SIZE, -1);
            deepSize = new ObjectGraphWalker(heap).sumShallowSize(iterateObjects());
         }
      }
      return deepSize;
   }

   public long getTotalSize() throws IOException {
      // Works in the same lazy way, but computes through ObjectGraphWalker.retainedSize on this
      // set when no cached total exists.
      if (totalSize == 0) {
         if (hasCachedTotals()) {
            totalSize = loadCachedTotal();
         } else {
            totalSize = new ObjectGraphWalker(heap).retainedSize(this);
         }
      }
      return totalSize;
   }

   public ObjectListResponse getTag() {
      return tag;
   }

   public void setTag(ObjectListResponse tag) {
      // Once a capped tag has been stored, later calls leave it in place.
      if (this.tag == null || !this.tag.isCapped()) {
         this.tag = tag;
      }
   }

   public interface Visitor {
      void visit(IntIterator ids) throws IOException;
   }
}
