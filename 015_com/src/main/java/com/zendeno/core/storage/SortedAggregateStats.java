/*
 * Adds to the aggregate figures the list of entry indices behind them, held in an IdCache, and can
 * order that list by retained size, shallow size or allocation time. Indices enter through
 * addIndex, addEntry or loadFrom; in filtered mode an IdSet gates each index, so a rejected one is
 * neither stored nor counted. fetchSorted may choose a default order, sorts by replacing the cache
 * with a sorted copy, and pages entries out through a kept iterator, so a call without sorting
 * continues where the previous call stopped. visitSorted sorts a temporary copy and leaves the
 * stored order alone. The state can be saved with writeFields and restored with read, and deep and
 * retained sizes are computed on first request and then kept.
 */
package com.zendeno.core.storage;

import com.zendeno.core.comm.data.PendingOperation;
import com.zendeno.core.comm.data.SortedObjectList;
import com.zendeno.core.comm.progress.ProgressStep;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.heap.SortOrder;
import com.zendeno.core.storage.analysis.DeepSizeCalculator;
import com.zendeno.core.storage.buffer.array.LargeIntArray;
import com.zendeno.core.util.ids.store.CacheStore;
import com.zendeno.core.util.ids.IdCache;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.ids.IdSets;
import com.zendeno.core.util.iter.IdSource;
import com.zendeno.core.util.iter.IdIterator;
import com.zendeno.core.util.ResourceGroup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SortedAggregateStats extends AggregateStats{
    public static final int CACHE_SIZE = 5000;

    private static final int INSERTION_SORT_THRESHOLD = 7;

    /**
     * Read from a system property with a default of 5000000; above this count, fetchSorted picks
     * no default order.
     */
    public static final int DEFAULT_SORT_THRESHOLD = Integer.getInteger("zendeno.defaultSortThreshold", 5000000);

    private IdCache cache;

    /**
     * A membership set over the same indices; in filtered mode it is created up front and gates
     * additions, otherwise getSortedView builds it from the cache on demand; sorting and reset
     * drop it.
     */
    private IdSet sortedView;

    private final boolean filtered;

    /**
     * Paging position shared between fetchSorted calls; it is reset whenever a sort is requested
     * or applied.
     */
    private IdIterator iterator;
    private SortOrder sortOrder = SortOrder.UNSORTED;
    private boolean sortAscending = false;
    private long deepSize;
    /**
     * Cached result of getRetainedSize2, kept apart from the retainedSize total in the superclass.
     */
    private long retainedSize2;
    private PendingOperation pendingTask;
    private final ResourceGroup<AutoCloseable> primaryClosables = new ResourceGroup<AutoCloseable>();
    private final ResourceGroup<AutoCloseable> secondaryClosables = new ResourceGroup<AutoCloseable>();
    private final ResourceGroup<AutoCloseable> tertiaryClosables = new ResourceGroup<AutoCloseable>();

    public static SortedAggregateStats create(int limit, boolean filtered, HeapSnapshot snapshot, CacheStore histogram) {
        return new SortedAggregateStats(limit, filtered, snapshot, histogram);
    }

    public static SortedAggregateStats read(DataInput dataInput, HeapSnapshot snapshot,
                                            CacheStore histogram) throws IOException {
        // The -1 limit and unfiltered mode are only for construction; readFields overwrites the
        // limit, and no sortedView is created.
        SortedAggregateStats result = new SortedAggregateStats(-1, false, snapshot, histogram);
        result.readFields(dataInput);
        return result;
    }

    private SortedAggregateStats(int limit, boolean filtered, HeapSnapshot snapshot, CacheStore histogram) {
        super(snapshot, limit);
        this.filtered = filtered;
        cache = new IdCache(new IdCache.Config(CACHE_SIZE, histogram));
        // The filtered set is sized by the heap's object count, which bounds the indices it holds.
        if (filtered)
            sortedView = IdSets.create(0, snapshot.getObjectCount());
    }

    public void loadFrom(AggregateStats aggregateStats, IdSource source) {
        // Takes over the other instance's figures and shares its sets, then adds every index from
        // the source; in filtered mode, an index that sortedView.add does not accept is dropped.
        copyFrom(aggregateStats);

        IdIterator iterator = source.iterator();

        while (iterator.hasNext())
            addIndex(iterator.nextId());
    }

    private void readFields(DataInput dataInput) throws IOException {
        int size = dataInput.readInt();
        for (int i = 0; i < size; i++) {
            byte ordinal = dataInput.readByte();
            ObjectKind objectKind = null;
            // Ordinal 0 is how writeFields marks a null object, so no kind is looked up for it.
            if (ordinal > 0)
                objectKind = ObjectKind.forCode(ordinal);
            long objectId = dataInput.readLong();
            MethodInfo object;
            // Synthetic kinds are resolved through the heap by kind, and all others by looking up
            // the persistent id.
            if (objectKind != null && objectKind.isSynthetic())
                object = heap.getSyntheticObject(objectKind);
            else
                object = (MethodInfo) heap.getObjectIndex().lookup(heap.fromPersistentId(objectId));
            objects.add(object);
        }
        // Must read in exactly the order writeFields writes. classObjects and hasClassEntries are
        // not in this format, so after read they are empty and false.
        cache.read(dataInput);
        limit = dataInput.readInt();
        count = dataInput.readInt();
        totalSize = dataInput.readLong();
        retainedCount = dataInput.readInt();
        retainedSize = dataInput.readLong();
        sortOrder = SortOrder.valueOf(dataInput.readUTF());
        sortAscending = dataInput.readBoolean();
        depthSamples = dataInput.readInt();
        zeroDepthCount = dataInput.readInt();
        maxDepth = dataInput.readInt();
        minDepth = dataInput.readInt();
        deepSize = dataInput.readLong();
        retainedSize2 = dataInput.readLong();
    }

    public void writeFields(DataOutput dataOutput) throws IOException {
        // Layout: object count, then a kind byte and persistent id for each object, then the
        // cache, then the scalar fields in the order readFields expects.
        dataOutput.writeInt(objects.size());
        for (MethodInfo object : objects) {
            // A null object is written as kind byte 0 with id 0.
            if (object == null) {
                dataOutput.writeByte(0);
                dataOutput.writeLong(0L);
            } else {
                dataOutput.writeByte(object.getKind().getCode());
                dataOutput.writeLong(heap.toPersistentId(object.getId()));
            }
        }
        cache.write(dataOutput);
        dataOutput.writeInt(limit);
        dataOutput.writeInt(count);
        dataOutput.writeLong(totalSize);
        dataOutput.writeInt(retainedCount);
        dataOutput.writeLong(retainedSize);
        dataOutput.writeUTF(sortOrder.name());
        dataOutput.writeBoolean(sortAscending);
        dataOutput.writeInt(depthSamples);
        dataOutput.writeInt(zeroDepthCount);
        dataOutput.writeInt(maxDepth);
        dataOutput.writeInt(minDepth);
        dataOutput.writeLong(deepSize);
        dataOutput.writeLong(retainedSize2);
    }

    public void reset() {
        // Drops the membership set so that getSortedView rebuilds it from the compacted cache.
        sortedView = null;
        cache.compact();
    }

    public IdSource getCache() {
        return cache;
    }

    public IdIterator getIterator() {
        return cache.iterator();
    }

    public int getSize() {
        return cache.size();
    }

    public boolean isSelected(int index) {
        // Negative indices, such as -1, are never selected.
        if (index < 0)
            return false;
        return getSortedView().contains(index);
    }

    public IdSet getSortedView() {
        // Built on first use from the cache's current contents.
        if (sortedView == null) {
            sortedView = IdSets.create(cache.size(), heap.getObjectCount());
            sortedView.addAll(cache);
        }
        return sortedView;
    }

    public void addIndex(int i) {
        // Unfiltered, every index is cached; filtered, an index is cached only when sortedView.add
        // returns true.
        if (!filtered || sortedView.add(i))
            cache.add(i);
    }

    public void addNodeAt(ObjectEntry node, int index) {
        if (node != null)
            addEntry(index, node.getKind(), node.getObject(), node.getAllocationTime(), node.getSize(), node.isRetained());
    }

    public void addEntry(int index, ObjectKind kind, MethodInfo object, int depth, long size, boolean haveRetained) {
        // Index -1 is ignored, matching SnapshotSession.NO_INDEX.
        if (index == -1)
            return;
        if (filtered && !sortedView.add(index))
            return;
        // The figures are updated only for an index that got past the filter.
        cache.add(index);
        addObject(kind, object, depth, size, haveRetained);
    }

    public SortedObjectList fetchSorted(boolean sort, int count, SortOrder requestedSortOrder, boolean sortAsc, CacheStore histogram)
            throws IOException {
        if (sort) {
            // A default order is chosen only for UNSORTED requests with at most
            // DEFAULT_SORT_THRESHOLD entries, and always descending. Retained size is preferred
            // when the heap has it, for example 100 entries with retained sizes yield
            // RETAINED_SIZE.
            if (requestedSortOrder == SortOrder.UNSORTED && getCount() <= DEFAULT_SORT_THRESHOLD) {
                sortAsc = false;
                if (heap.hasRetainedSizes())
                    requestedSortOrder = SortOrder.RETAINED_SIZE;
                else {
                    MethodInfo singleObject = getSingleObject();
                    // Shallow size is used when there is no single object (zero, several, or null)
                    // or when its kind sorts by shallow size; otherwise the order stays UNSORTED.
                    if (singleObject == null || ObjectKind.sortsByShallowSize(singleObject.getKind()))
                        requestedSortOrder = SortOrder.SHALLOW_SIZE;
                }
            }
            applySort(requestedSortOrder, sortAsc, histogram);
            // Requesting a sort always restarts paging from the first index.
            iterator = getIterator();
        }
        // count is the page size; fewer entries are returned when the iterator runs out.
        List objectEntries = new ArrayList<>(count);
        while (objectEntries.size() < count && iterator.hasNext()) {
            objectEntries.add(heap.loadEntry(iterator.nextId(), false));
        }
        heap.prepareEntries(objectEntries);
        return new SortedObjectList(objectEntries, requestedSortOrder, sortAsc);
    }

    private void applySort(SortOrder requestedSortOrder, boolean sortAsc, CacheStore histogram) throws IOException {
        // Sorts again only when the order or direction changed, so repeated requests with the same
        // order reuse the sorted cache.
        if (sortOrder != requestedSortOrder || sortAscending != sortAsc) {
            sortOrder = requestedSortOrder;
            sortAscending = sortAsc;
            sortCache(histogram);
            iterator = getIterator();
        }
    }

    private void sortCache(CacheStore histogram) throws IOException {
        // UNSORTED keeps the cache in the order the indices were added.
        if (sortOrder == SortOrder.UNSORTED)
            return;
        int size = cache.size();
        // Both buffers start with the same ids because mergeSort reads runs from either buffer
        // while the roles alternate.
        try (LargeIntArray f1 = new LargeIntArray(size);
             LargeIntArray f2 = new LargeIntArray(size)) {
            int i = 0;
            IdIterator iterator = cache.iterator();
            while (iterator.hasNext()) {
                int id = iterator.nextId();
                f1.set(i, id);
                f2.set(i, id);
                ++i;
            }

            // The sorted sequence ends up in f2, the destination buffer.
            mergeSort(f1, f2, 0, size, 0);

            // Copies the sorted ids into a fresh IdCache in that order and compacts both caches
            // before the old one is replaced.
            IdCache copy = new IdCache(new IdCache.Config(CACHE_SIZE, histogram));
            for (int j = 0; j < size; j++)
                copy.add(f2.get(j));
            cache.compact();
            copy.compact();

            cache = copy;
            // The old membership set is dropped; getSortedView rebuilds it from the new cache.
            sortedView = null;
        }
    }

    // Merge sort that alternates between the two buffers; the result ends up in dst.
    private void mergeSort(LargeIntArray src, LargeIntArray dst,
                           int startIndex, int endIndex, int offset)
            throws IOException {
        // With offset 0, which is the only value passed here because -0 is 0, the source and
        // destination positions coincide.
        int length = endIndex - startIndex;

        // Runs shorter than seven are insertion-sorted in place in dst, which already holds the
        // same ids as src.
        if (length < INSERTION_SORT_THRESHOLD) {
            for (int i = startIndex; i < endIndex; i++)
                for (int j = i; j > startIndex &&
                        compareIndices(dst.get(j - 1), dst.get(j)) > 0; j--)
                    swap(dst, j, j - 1);
            return;
        }

        int destLow = startIndex;
        int destHigh = endIndex;
        startIndex += offset;
        endIndex += offset;
        int mid = (startIndex + endIndex) >>> 1;
        // Each half is sorted into src by swapping the buffer roles, and the two halves are then
        // merged back into dst.
        mergeSort(dst, src, startIndex, mid, -offset);
        mergeSort(dst, src, mid, endIndex, -offset);

        // If the last key of the left half is no greater than the first key of the right half, the
        // run is already in order and is copied across unchanged.
        if (compareIndices(src.get(mid - 1), src.get(mid)) <= 0) {
            for (int i = 0; i < length; i++)
                dst.set(destLow + i, src.get(startIndex + i));
            return;
        }

        for (int dp = destLow, p = startIndex, q = mid; dp < destHigh; dp++) {
            // On equal keys the left element wins, so the sort is stable. For example, halves with
            // keys [2,5] and [3,9] merge to 2,3,5,9.
            if (q >= endIndex || p < mid && compareIndices(src.get(p), src.get(q)) <= 0)
                dst.set(dp, src.get(p++));
            else
                dst.set(dp, src.get(q++));
        }
    }

    private int compareIndices(long index1, long index2) throws IOException {
        // The sign of the key difference is returned rather than the difference cast to int.
        long diff = sortKey((int) index1) - sortKey((int) index2);

        if (diff == 0L)
            return 0;
        return diff > 0L ? 1 : -1;
    }

    private long sortKey(int i) throws IOException {
        // The sign factor makes a descending sort an ascending sort of negated keys: sizes 10 and
        // 40 give keys -10 and -40, so 40 comes first.
        int f = sortAscending ? 1 : -1;

        // Retained size is read from the heap by index, without loading the entry.
        if (sortOrder == SortOrder.RETAINED_SIZE)
            return f * heap.getRetainedSize(i);
        ObjectEntry entry = heap.getEntry(i);
        switch (sortOrder) {
            case SHALLOW_SIZE:
                return f * entry.getSize();
            case ALLOCATION_TIME:
                return f * entry.getAllocationTime();
            default:
                // Reached for UNSORTED or any other order that has no key here.
                throw new RuntimeException("sort order " + sortOrder + " not known.");
        }
    }

    private static void swap(LargeIntArray f, int i, int j) {
        int temp = f.get(i);
        f.set(i, f.get(j));
        f.set(j, temp);
    }

    /**
     * Registration goes through the heap, which receives the group and the resource; the three add
     * methods differ only in the group they use.
     */
    public void addPrimaryCloseable(AutoCloseable c) {
        heap.register(primaryClosables, c);
    }

    public void addSecondaryCloseable(AutoCloseable c) {
        heap.register(secondaryClosables, c);
    }

    public void addTertiaryCloseable(AutoCloseable c) {
        heap.register(tertiaryClosables, c);
    }

    public interface Visitor {
        void visit(IdIterator iterator) throws IOException;
    }

    /**
     * When the requested order matches the stored one or is UNSORTED, the visitor walks the cache
     * directly. Otherwise a copy is sorted: sortOrder and sortAscending are switched temporarily
     * because sortKey reads them, and then restored.
     */
    public void visitSorted(SortOrder requestedSortOrder, boolean sortAsc, Visitor visitor) throws IOException {
        if (requestedSortOrder == SortOrder.UNSORTED ||
                requestedSortOrder == sortOrder && sortAsc == sortAscending) {
            visitor.visit(cache.iterator());
        } else {
            int size = cache.size();
            try (LargeIntArray f1 = new LargeIntArray(size)) {
                try (LargeIntArray f2 = new LargeIntArray(size)) {
                    int i = 0;
                    IdIterator iterator = cache.iterator();
                    while (iterator.hasNext()) {
                        int id = iterator.nextId();
                        f2.set(i, id);
                        f1.set(i, id);
                        ++i;
                    }
                    SortOrder oldSortOrder = sortOrder;
                    boolean oldSortAscending = sortAscending;
                    sortOrder = requestedSortOrder;
                    sortAscending = sortAsc;
                    // With f2 as the source and f1 as the destination, the sorted ids end up in
                    // f1.
                    mergeSort(f2, f1, 0, size, 0);
                    sortOrder = oldSortOrder;
                    sortAscending = oldSortAscending;
                }

                // f1 is still open here and is closed when visit returns, so the visitor must
                // finish with the iterator inside visit.
                visitor.visit(f1.iterator());
            }
        }
    }

    public long getDeepSize() throws IOException {
        // A value of 0 means not yet computed, so a true result of 0 is recomputed on each call.
        if (deepSize == 0) {
            // For a single synthetic object, the total shallow size is used instead of running the
            // calculator.
            if (isSingleDominator())
                deepSize = getTotalSize();
            else {
                heap.reportProgress(ProgressStep.CALCULATING_DEEP_SIZE, -1);
                DeepSizeCalculator sizeCalculator = new DeepSizeCalculator(heap);
                deepSize = sizeCalculator.calculateDeepSize(getIterator());
            }
        }
        return deepSize;
    }

    public long getRetainedSize2() throws IOException {
        if (retainedSize2 == 0) {
            if (isSingleDominator())
                retainedSize2 = getTotalSize();
            else {
                DeepSizeCalculator sizeCalculator = new DeepSizeCalculator(heap);
                retainedSize2 = sizeCalculator.calculateRetainedSize(this);
            }
        }
        return retainedSize2;
    }

    public PendingOperation getPendingTask() {
        return pendingTask;
    }

    public void setPendingTask(PendingOperation pendingTask) {
        // An active pending task is never replaced; the new one is stored only when there is none
        // or the current one is no longer active.
        if (this.pendingTask == null || !this.pendingTask.isActive())
            this.pendingTask = pendingTask;
    }
}
