/*
 * Keeps a set of heap object indices in a paged SampleStats store, together with the class and
 * size statistics inherited from AbstractObjectList. A filtered set also keeps an int-set filter
 * so that an index added twice is stored once. fetchPage picks a sort order and sorts on request,
 * then hands out pages of records read by index through the shared iterator. Sorting runs a merge
 * sort over two native int arrays, rebuilds the store and drops the filter, which getFilter later
 * rebuilds from the store. writeFields and readFields must keep the same field order, and the
 * cached deep and retained sizes use zero to mean not yet computed.
 */
package com.zendeno.core.engine;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.SortType;
import com.zendeno.core.data.ClassDescResult;
import com.zendeno.core.data.RecordListResult;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.Closer;
import com.zendeno.core.util.intset.LongSetFactory;
import com.zendeno.core.util.intset.SampleStats;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataPool extends AbstractObjectList {

    /**
     * Page size for every SampleStats store this class creates, both the initial one and each one
     * rebuilt after sorting.
     */
    public static final int pageSize = 5000;

    //以下为数据表格排序阈值阀值
    private static final int insertionSortThreshold = 7;
    /**
     * Can be overridden by a system property and defaults to 5,000,000; fetchPage picks a default
     * sort only when the object count is at most this value.
     */
    public static final int defaultSortThreshold = Integer.getInteger("zendeno.defaultSortThreshold", 5000000);

    /**
     * Holds indices in insertion order until a sort replaces it with a new store in sorted order.
     */
    private SampleStats objects;
    /**
     * Created in the constructor only for filtered sets; set to null by clearObjects and
     * sortObjects and rebuilt on demand by getFilter.
     */
    private com.zendeno.core.util.intset.IntSet filter;
    private final boolean filtered;

    /**
     * Paging cursor kept between fetchPage calls; it is reset when a sort is requested or the
     * order changes.
     */
    private IntIterator iterator;

    private SortType sortOrder = SortType.UNSORTED;
    private boolean ascending = false;

    /**
     * Zero means not computed, so a set whose real deep or retained size is zero is recomputed on
     * every call.
     */
    private long cachedDeepSize;
    private long cachedDeepSizeCount;
    private long cachedRetainedSize;

    private ClassDescResult annotation;

    /**
     * Three separate groups, one per add method, each handed to the analysis through closeLater.
     */
    private final Closer<AutoCloseable> closeables = new Closer<>();
    private final Closer<AutoCloseable> auxCloseables = new Closer<>();
    private final Closer<AutoCloseable> tempCloseables = new Closer<>();

    public static DataPool create(int i, boolean b, AbstractHeapAnalysis heapAnalysis, BlockStore blockStore) {
        return new DataPool(i, b, heapAnalysis, blockStore);
    }

    public static DataPool read(DataInput dataInput, AbstractHeapAnalysis heapAnalysis, BlockStore blockStore) throws IOException {
        // Builds with id -1 and no filter; readFields then overwrites the id and statistics from
        // the stream.
        DataPool dataPool = new DataPool(-1, false, heapAnalysis, blockStore);
        dataPool.readFields(dataInput);
        return dataPool;
    }

    private DataPool(int i, boolean b, AbstractHeapAnalysis heapAnalysis, BlockStore blockStore) {
        super(heapAnalysis, i);
        this.filtered = b;
        this.objects = new SampleStats(new SampleStats.StatsOptions(pageSize, blockStore));
        if (b) {
            // The filter covers the whole index range, up to the heap item count of the analysis.
            filter = LongSetFactory.createIntSet(0, heapAnalysis.getHeapItemCount());
        }
    }

    public void copyFrom(AbstractObjectList abstractObjectList, IntSet longSet)  {
        // Statistics are copied first, then each index is added without updating them; in a
        // filtered set repeated indices are dropped.
        copyStatisticsFrom(abstractObjectList);
        IntIterator iterator = longSet.intIterator();
        while (iterator.hasNext()) {
            addObject(iterator.nextInt());
        }
    }

    private void readFields(DataInput dataInput) throws IOException {
        // Must read in exactly the order that writeFields writes: classes, object store, then the
        // scalar fields.
        int count = dataInput.readInt();
        for (int index = 0; index < count; index++) {
            byte typeCode = dataInput.readByte();
            HeapItemType type = null;
            // A type code of zero or less leaves the type null, so the record is looked up by id.
            if (typeCode > 0) {
                type = HeapItemType.fromCode(typeCode);
            }
            long objectId = dataInput.readLong();
            ClassRecord item;
            // Primitive array classes are resolved from their type alone; every other class is
            // resolved from the stored id.
            if (type != null && type.isPrimitiveArray()) {
                item = analysis.getClassDescFor(type);
            } else {
                item = analysis.getClassRecordById((int) objectId);
            }
            classes.add(item);
        }
        objects.readFrom(dataInput);
        id = dataInput.readInt();
        instanceCount = dataInput.readInt();
        instanceSize = dataInput.readLong();
        reachableCount = dataInput.readInt();
        reachableSize = dataInput.readLong();
        sortOrder = SortType.valueOf(dataInput.readUTF());
        ascending = dataInput.readBoolean();
        minAllocationTime = dataInput.readInt();
        maxAllocationTime = dataInput.readInt();
        arrayCount = dataInput.readInt();
        classCount = dataInput.readInt();
        cachedDeepSize = dataInput.readLong();
        cachedRetainedSize = dataInput.readLong();
    }

    public void writeFields(DataOutput dataOutput) throws IOException {
        // Each class is written as a type code byte followed by a long id.
        dataOutput.writeInt(classes.size());
        for (ClassRecord item : classes) {
            if (item == null) {
                // A null class is written as a zero byte and a zero id.
                dataOutput.writeByte(0);
                dataOutput.writeLong(0);
            } else {
                dataOutput.writeByte(item.getInstanceType().getCode());
                // Stores the persistent id rather than the class id so that readFields can resolve
                // it again through getClassRecordById.
                dataOutput.writeLong(analysis.getIdentityId(item));
            }
        }
        objects.writeTo(dataOutput);
        dataOutput.writeInt(id);
        dataOutput.writeInt(instanceCount);
        dataOutput.writeLong(instanceSize);
        dataOutput.writeInt(reachableCount);
        dataOutput.writeLong(reachableSize);
        dataOutput.writeUTF(sortOrder.name());
        dataOutput.writeBoolean(ascending);
        dataOutput.writeInt(minAllocationTime);
        dataOutput.writeInt(maxAllocationTime);
        dataOutput.writeInt(arrayCount);
        dataOutput.writeInt(classCount);
        dataOutput.writeLong(cachedDeepSize);
        dataOutput.writeLong(cachedRetainedSize);
    }

    public void clearObjects() {
        // Dropping the filter means the next containsIndex call rebuilds it from the remaining
        // store.
        filter = null;
        objects.compact();
    }

    public SampleStats getObjects() {
        return objects;
    }

    public IntIterator objectIterator() {
        return objects.intIterator();
    }

    public int objectCount() {
        return objects.size();
    }

    public boolean containsIndex(int i) {
        // Negative indices return false without building the filter.
        if (i < 0) {
            return false;
        }
        return getFilter().contains(i);
    }

    public com.zendeno.core.util.intset.IntSet getFilter() {
        // Built lazily, sized from the store's object count and the heap item count, then filled
        // with every stored index.
        if (filter == null) {
            filter = LongSetFactory.createIntSet(objects.size(), analysis.getHeapItemCount());
            for (IntIterator it = objects.iterator(); it.hasNext(); ) filter.add(it.nextInt());
        }
        return filter;
    }

    public void addObject(int index) {
        // For a filtered set, filter.add returns false when the index is already present, so the
        // duplicate is skipped; unfiltered sets store every call. Statistics are not updated here.
        if (!filtered || filter.add(index)) {
            objects.add(index);
        }
    }

    public void addInfo(HeapEntry heapEntry, int index) {
        if (heapEntry != null) {
            addEntry(index, heapEntry.getType(), heapEntry.getClassDesc(), heapEntry.getPointerCount(), heapEntry.getSize(), heapEntry.isWeak());
        }
    }

    public void addEntry(int index, HeapItemType heapItemType, ClassRecord item, int i, long value, boolean b) {
        // An index of -1 stands for no object and is ignored.
        if (index == -1) {
            return;
        }
        // Same duplicate check as addObject, but a new entry also updates the statistics.
        if(filtered && !filter.add(index)) {
            return;
        }
        objects.add(index);
        updateStatistics(heapItemType, item, i, value, b);
    }

    public RecordListResult fetchPage(boolean updateSort, int i, SortType sortType, boolean b2, BlockStore blockStore) throws IOException {
        // The first call must pass updateSort as true, since otherwise the iterator has not been
        // created yet.
        if (updateSort) {
            // An unsorted request on a set of at most the threshold gets a descending default:
            // retained size when available, else shallow size when there is no single class or
            // that class is an array type. For example, 3,000,000 objects of one instance class
            // without retained sizes stay unsorted.
            if (sortType == SortType.UNSORTED && getObjectCount() <= defaultSortThreshold) {
                b2 = false;
                if (analysis.hasRetainedSizes()) {
                    sortType = SortType.RETAINED_SIZE;
                } else {
                    ClassRecord item = getSingleClass();
                    if (item == null || HeapItemType.isArrayType(item.getInstanceType())) {
                        sortType = SortType.SHALLOW_SIZE;
                    }
                }
            }
            applySort(sortType, b2, blockStore);
            // Restarts paging at the first object even when applySort found the order unchanged.
            iterator = objectIterator();
        }
        List dataRecordList = new ArrayList<>(i);
        // Reads at most i records, fewer when the iterator runs out.
        while (dataRecordList.size() < i && iterator.hasNext()) {
            dataRecordList.add(analysis.readItemByIndex(iterator.nextInt(), false));
        }
        analysis.prefetch(dataRecordList);
        // The sort type and direction returned are the ones actually used, which may differ from
        // the arguments.
        return new RecordListResult(dataRecordList, sortType, b2);
    }

    private void applySort(SortType sort, boolean asc, BlockStore blockStore) throws IOException {
        // Re-sorting happens only when the order or direction changes, so repeated calls with the
        // same arguments are cheap.
        if (sortOrder != sort || ascending != asc) {
            sortOrder = sort;
            ascending = asc;
            sortObjects(blockStore);
            iterator = objectIterator();
        }
    }

    private void sortObjects(BlockStore blockStore) throws IOException {
        // An unsorted order keeps the current store and its order.
        if(sortOrder == SortType.UNSORTED) {
            return;
        }
        int size = objects.size();
        try (IntNativeArray unsorted = new IntNativeArray(size)) {
            try (IntNativeArray sorted = new IntNativeArray(size)) {
                int index = 0;
                IntIterator iterator = objects.intIterator();
                while (iterator.hasNext()) {
                    int value = iterator.nextInt();
                    unsorted.setInt(index, value);
                    // Both arrays start with the same contents because mergeSort alternates them
                    // as source and destination, and leaves its result in sorted.
                    sorted.setInt(index, value);
                    index++;
                }
                mergeSort(unsorted, sorted, 0, size, 0);
                SampleStats sampleStats = new SampleStats(new SampleStats.StatsOptions(pageSize, blockStore));
                for (int i=0;i<size;i++) {
                    sampleStats.add(sorted.getInt(i));
                }
                // The old store is compacted before being replaced, and the filter is dropped so
                // getFilter rebuilds it from the new store.
                objects.compact();
                sampleStats.compact();
                objects = sampleStats;
                filter = null;
            }
        }
    }

    // merge sort that swaps the roles of both buffers on each level; short ranges use insertion sort
    private void mergeSort(IntNativeArray unsorted, IntNativeArray sorted, int low, int high, int off) throws IOException {
        // Sorts sorted[low, high) using unsorted as scratch; off starts at 0 and is only ever
        // negated, so low and high stay unchanged.
        int length = high - low;
        // For example, a range of 6 elements is sorted in place in sorted by swapping neighbours
        // until each key is in order.
        if (length < insertionSortThreshold) {
            for (int firstIndex=low ; firstIndex<high ; firstIndex++)
                for (int secondIndex=firstIndex; secondIndex>low && (compareObjects(sorted.getInt(secondIndex-1), sorted.getInt(secondIndex))>0);
                     secondIndex--)
                    swap(sorted, secondIndex, secondIndex-1);
            return;
        }

        int destLow  = low;
        int destHigh = high;
        low  += off;
        high += off;

        int mid = (low + high) >>> 1;
        // The buffers swap roles on each level, so both halves end up sorted in unsorted, ready to
        // be merged back into sorted.
        mergeSort(sorted, unsorted, low, mid, -off);
        mergeSort(sorted, unsorted, mid, high, -off);

        // If the last key of the left half is not greater than the first key of the right half,
        // the halves are already in order and are copied straight across.
        if (compareObjects(unsorted.getInt(mid - 1), unsorted.getInt(mid)) <= 0) {
            for(int i=0 ; i<length ; i++)
                sorted.setInt(destLow+i, unsorted.getInt(low+i));
            return;
        }

        for(int firstIndex=low, secondIndex=mid, resultIndex=destLow ; resultIndex<destHigh ; resultIndex++){

            // An element is taken from the right only when the left half is exhausted or its
            // element is strictly greater, so equal keys keep their input order.
            if (secondIndex < high && (firstIndex >= mid || (compareObjects(unsorted.getInt(firstIndex), unsorted.getInt(secondIndex))>0)))
                sorted.setInt(resultIndex, unsorted.getInt(secondIndex++));
            else
                sorted.setInt(resultIndex, unsorted.getInt(firstIndex++));
        }
    }

    private int compareObjects(long key1, long key2) throws IOException {
        // The difference is reduced to -1, 0 or 1 so that only its sign matters to the callers.
        long i = sortKey((int)key1) - sortKey((int)key2);
        if(i == 0) {
            return 0;
        } else if(i > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    private long sortKey(int key) throws IOException {
        // Descending order negates the keys, so sorting by rising key puts the largest values
        // first: sizes 10 and 20 give keys -10 and -20, and 20 comes first.
        int sign = ascending ? 1 : -1;
        if (sortOrder == SortType.RETAINED_SIZE) {
            return sign * analysis.getRetainedSize(key);
        } else {
            HeapEntry entry = analysis.getRecord(key);
            long sortKey;
            switch (sortOrder) {
                case SHALLOW_SIZE:
                    sortKey = sign * entry.getSize();
                    break;
                case ALLOCATION_TIME:
                    // Allocation time order uses the record's pointer count as its key.
                    sortKey = sign * entry.getPointerCount();
                    break;
                default:
                    // Any order other than retained size, shallow size or allocation time fails
                    // here.
                    throw new RuntimeException("sort order " + sortOrder + " not known.");
            }
            return sortKey;
        }
    }

    private static void swap(IntNativeArray unsorted, int i, int j){
        int t = unsorted.getInt(i);
        unsorted.setInt(i, unsorted.getInt(j));
        unsorted.setInt(j, t);
    }

    public void addCloseable(AutoCloseable closeable) {
        // The analysis takes ownership of closing the resource as part of this group.
        analysis.closeLater(closeables, closeable);
    }

    public void addAuxCloseable(AutoCloseable closeable) {
        analysis.closeLater(auxCloseables, closeable);
    }

    public void addTempCloseable(AutoCloseable closeable) {
        analysis.closeLater(tempCloseables, closeable);
    }

    public void visitSorted(SortType sortBy, boolean asc, IteratorVisitor visitor) throws IOException {
        // An unsorted request, or one matching the store's current order, visits the store
        // directly without copying.
        if (sortBy == SortType.UNSORTED || (sortBy == sortOrder && asc == ascending)) {
            visitor.visit(objects.intIterator());
            return;
        }
        int size = objects.size();
        try (IntNativeArray sorted = new IntNativeArray(size)) {
            try (IntNativeArray unsorted = new IntNativeArray(size)) {
                int index = 0;
                IntIterator it = objects.intIterator();
                while (it.hasNext()) {
                    int objectIndex = it.nextInt();
                    unsorted.setInt(index, objectIndex);
                    sorted.setInt(index, objectIndex);
                    index++;
                }
                // sortKey reads sortOrder and ascending, so they are switched for the duration of
                // the sort and then restored, leaving the store's own order unchanged.
                SortType oldOrder = sortOrder;
                boolean oldAsc = ascending;
                sortOrder = sortBy;
                ascending = asc;
                mergeSort(unsorted, sorted, 0, size, 0);
                sortOrder = oldOrder;
                ascending = oldAsc;
            }
            // The visit runs inside the outer block while the sorted array is still open; the
            // iterator must not be used after visit returns, since the array is then closed.
            visitor.visit(sorted.iterator());
        }
    }

    public long getDeepSize() throws IOException {
        if (cachedDeepSize == 0) {
            // For a leaf-only set the deep size is just the total shallow size; otherwise a
            // HeapWalker sums the objects it walks from this set.
            if (isLeafOnly()) {
                cachedDeepSize = getTotalSize();
                cachedDeepSizeCount = objectCount();
            } else {
                analysis.reportProgress(ProgressState.CALCULATING_DEEP_SIZE, -1);
                HeapWalker heapWalker = new HeapWalker(analysis);
                cachedDeepSize = heapWalker.totalShallowSize(objectIterator());
                cachedDeepSizeCount = heapWalker.getShallowSizeCount();
            }
        }
        return cachedDeepSize;
    }

    /**
     * The number of objects counted by the last getDeepSize calculation.
     */
    public long getDeepSizeCount() {
        return cachedDeepSizeCount;
    }

    /**
     * True for a set that drops indices already added, as sets built by a class filter do.
     */
    public boolean isClassFiltered() {
        return filtered;
    }

    /**
     * Adds the counted objects and bytes of entries that were added without being counted.
     */
    public void addStatistics(int count, long size) {
        // Adds to the reachable count and size that writeFields persists.
        reachableCount += count;
        reachableSize += size;
    }

    /**
     * The classes recorded for the objects of this set; for instances, their classes.
     */
    public Collection<ClassRecord> getIncludedClasses() {
        return classes;
    }

    /**
     * The classes whose class object is in this set.
     */
    public List<ClassRecord> getExcludedClasses() {
        List<ClassRecord> result = new ArrayList<>();
        // Scans every class dump of the analysis and tests its index through containsIndex, which
        // may build the filter.
        for (Map.Entry<ClassRecord, ClassDump> entry : analysis.getClassDumpMap().entrySet()) {
            if (containsIndex((int) entry.getValue().getIndex())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public long getRetainedSize() throws IOException {
        if (cachedRetainedSize == 0) {
            // A leaf-only set retains exactly its own objects, so its total size is used;
            // otherwise a HeapWalker computes it from this set.
            if (isLeafOnly()) {
                cachedRetainedSize = getTotalSize();
            } else {
                HeapWalker heapWalker = new HeapWalker(analysis);
                cachedRetainedSize = heapWalker.retainedSize(this);
            }
        }
        return cachedRetainedSize;
    }

    public ClassDescResult getAnnotation() {
        return annotation;
    }

    public void setAnnotation(ClassDescResult classDescResult) {
        // An enabled annotation is never replaced; only a missing or disabled one is overwritten.
        if (this.annotation == null || !this.annotation.isEnabled()) {
            this.annotation = classDescResult;
        }
    }

    /**
     * Callback that receives an iterator over object indices, as used by visitSorted.
     */
    public interface IteratorVisitor {

        void visit(IntIterator it) throws IOException;

    }

}
