/*
 * Keeps a set of heap object ids together with the statistics inherited from SampleStatistics, and
 * can hand them out sorted by retained size, shallow size or allocation time. Ids live in a
 * SampleStats backed by a BlockStore. Sorting copies them into two native int arrays, runs a
 * stable merge sort whose comparisons fetch values from owner, and rebuilds the id store in the
 * new order. writeState and readState write and read the same fields in the same order. Deep and
 * retained sizes are computed on first request and cached.
 */
package com.zendeno.core.engine;

import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.SortType;
import com.zendeno.core.snapshot.ItemListResult;
import com.zendeno.core.snapshot.ItemsResult;
import com.zendeno.core.util.intset.SampleStats;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.util.intset.IntSet;
import com.zendeno.core.util.intset.LongSetFactory;
import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.util.filecollection.BlockStore;
import com.zendeno.core.util.Closer;
import com.zendeno.core.e.heapquery.ObjectGraphWalker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of heap object ids together with their statistics. The ids can be sorted by retained size,
 * shallow size or allocation time.
 */
public class ObjectPage extends SampleStatistics {
    /**
     * Passed to every SampleStats this class creates, both in the constructor and when sortBy
     * rebuilds the id store.
     */
    public static final int DEFAULT_PAGE_SIZE = 5000;

    /**
     * Ranges shorter than this are sorted by insertion sort instead of merge sort.
     */
    private static final int INSERTION_SORT_LIMIT = 7;

    /**
     * Read from the system property zendeno.defaultSortThreshold, falling back to 5,000,000. An
     * UNSORTED request only gets a default order when the count is at or below it.
     */
    public static final int DEFAULT_SORT_THRESHOLD = Integer.getInteger("zendeno.defaultSortThreshold", 5_000_000);

    /**
     * The ids of the objects in this page.
     */
    private SampleStats pages;
    /**
     * When filtered, created up front and used as the gate in addPage and addObject. Otherwise
     * built on demand by getRetained. reset and sortBy set it to null.
     */
    private IntSet retained;

    private final boolean filtered;

    /**
     * Set by getSortedPage on a new query or by sortBy on an order change. Later calls continue
     * from where the previous batch stopped.
     */
    private IntIterator sortedEntries; // iterator over already sorted entries

    /**
     * Current order of pages. sortBy compares against it and ascending to avoid sorting again.
     * compare reads both fields during a sort.
     */
    private SortType sortOrder = SortType.UNSORTED;
    private boolean ascending = false;
    /**
     * Cached sizes. Zero means not yet computed, so a result that really is zero is computed again
     * on every call.
     */
    private long deepSize;
    private long retainedSize;
    private ItemListResult filter;

    /**
     * Each group is filled through the matching addTo...Group method, which hands it to
     * owner.register.
     */
    private final Closer<AutoCloseable> closeablesFirst = new Closer<>();
    private final Closer<AutoCloseable> closeablesSecond = new Closer<>();
    private final Closer<AutoCloseable> closeablesThird = new Closer<>();

    /**
     * Receives the ids in the order requested from visitSorted.
     */
    public interface Visitor {
        void visit(IntIterator entries) throws IOException;
    }

    public static ObjectPage create(int classId, boolean filtered, HeapAnalysis analysis, BlockStore store) {
        return new ObjectPage(classId, filtered, analysis, store);
    }

    public static ObjectPage read(DataInput in, HeapAnalysis analysis, BlockStore store) throws IOException {
        // Class id -1 and filtered false are placeholders; readState then loads the stored fields.
        ObjectPage page = new ObjectPage(-1, false, analysis, store);
        page.readState(in);
        return page;
    }

    private ObjectPage(int classId, boolean filtered, HeapAnalysis analysis, BlockStore store) {
        super(analysis, classId);
        this.filtered = filtered;
        pages = new SampleStats(new SampleStats.StatsOptions(DEFAULT_PAGE_SIZE, store));
        if (filtered) {
            // Sized for the whole heap item count, so any object id can be added.
            retained = LongSetFactory.createIntSet(0, analysis.getHeapItemCount());
        }
    }

    /**
     * Copies the statistics of the given set and adds the given object ids to this page.
     *
     * @param set The statistics to copy
     * @param sizes The object ids to add
     */
    public void addAllFrom(SampleStatistics set, SampleStats sizes) {
        // Statistics are copied first. Each id then goes through addPage, so the filter gate still
        // applies.
        copyFrom(set);

        for (IntIterator it = sizes.intIterator(); it.hasNext(); ) {
            addPage(it.next());
        }
    }

    /**
     * Must mirror writeState exactly; any change in field order or type breaks reading pages
     * written earlier.
     */
    private void readState(DataInput in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte kindNum = in.readByte();
            HeapObjectType kind = null;
            // writeState stores 0 for a null class. A kind byte of 0 leaves kind null, and the
            // class is then resolved through the class lookup from the stored id.
            if (kindNum > 0) {
                kind = HeapObjectType.fromCode(kindNum);
            }
            long classId = in.readLong();
            ClassInfo cls;
            // Primitive array classes are resolved from the kind alone; the stored id is not used
            // for them.
            if (kind != null && kind.isPrimitiveArray()) {
                cls = owner.forArrayType(kind);
            } else {
                cls = (ClassInfo) owner.getClassLookup().lookup(owner.forId(classId));
            }
            threads.add(cls);
        }
        pages.readFrom(in);
        limit = in.readInt();
        this.count = in.readInt();
        totalTime = in.readLong();
        selfCount = in.readInt();
        selfTime = in.readLong();
        sortOrder = SortType.valueOf(in.readUTF());
        ascending = in.readBoolean();
        sampledCount = in.readInt();
        unknownCount = in.readInt();
        minDepth = in.readInt();
        maxDepth = in.readInt();
        deepSize = in.readLong();
        retainedSize = in.readLong();
    }

    /**
     * Writes this object to a stream
     *
     * @param out The stream to write to
     *
     * @throws IOException in case of a write error.
     */
    public void writeState(DataOutput out) throws IOException {
        // Writes the list size, then a kind byte and an encoded class id for each entry. Null
        // entries become 0 and 0, so list positions survive a round trip.
        out.writeInt(threads.size());
        for (ClassInfo threadClass : threads) {
            if (threadClass == null) {
                out.writeByte(0);
                out.writeLong(0);
            } else {
                out.writeByte(threadClass.getKind().getCode());
                out.writeLong(owner.encodeId(threadClass.getClassId()));
            }
        }
        pages.writeTo(out);
        out.writeInt(limit);
        out.writeInt(count);
        out.writeLong(totalTime);
        out.writeInt(selfCount);
        out.writeLong(selfTime);
        out.writeUTF(sortOrder.name());
        out.writeBoolean(ascending);
        out.writeInt(sampledCount);
        out.writeInt(unknownCount);
        out.writeInt(minDepth);
        out.writeInt(maxDepth);
        out.writeLong(deepSize);
        out.writeLong(retainedSize);
    }

    /**
     * The retained set is rebuilt lazily by getRetained on its next use.
     */
    public void reset() {
        retained = null;
        pages.compact();
    }

    public SampleStats getPages() {
        return pages;
    }

    public IntIterator iterator() {
        return pages.intIterator();
    }

    public int size() {
        return pages.size();
    }

    public boolean isRetained(int index) {
        // Negative ids are rejected without building the retained set.
        if (index < 0) {
            return false;
        }

        return getRetained().contains(index);
    }

    public IntSet getRetained() {
        if (retained == null) {
            // Sized to the current page count and bounded by the heap item count, then filled with
            // every stored id.
            retained = LongSetFactory.createIntSet(pages.size(), owner.getHeapItemCount());
            for (IntIterator it = pages.intIterator(); it.hasNext(); ) retained.add(it.nextInt());
        }
        return retained;
    }

    /**
     * Adds an object id to this page. With {@code filtered} set, the id is only added if the
     * retained set accepts it.
     */
    public void addPage(int objId) {
        // When filtered, the id is stored only if retained.add reports it as newly added.
        if (filtered && !retained.add(objId)) {
            return;
        }
        pages.add(objId);
    }

    public void addPageFrom(ObjectInfo parent, int objId) {
        if (parent == null) {
            return;
        }

        // Copies type, class, allocation time, shallow size and root flag from parent.
        addObject(objId, parent.getType(), parent.getObject(), parent.getAllocationTime(), parent.getShallowSize(), parent.isRoot());
    }

    public void addObject(int objId, HeapObjectType kind, ClassInfo clazz, int allocationTime, long sizes, boolean root) {
        // An id of -1 stands for no object and is ignored.
        if (objId == -1) {
            return;
        }
        if (filtered && !retained.add(objId)) {
            return;
        }
        pages.add(objId);
        // Statistics are updated only for ids that passed the gate and were stored.
        addSelf(kind, clazz, allocationTime, sizes, root);
    }

    /**
     * Returns the next entries in the selected sort order.
     *
     * @param newQuery true to sort again and restart the iteration
     * @param lastOffset maximum number of entries to return
     * @param type sort by order
     * @param order true if ascending
     */
    public ItemsResult getSortedPage(
            boolean newQuery, int lastOffset, SortType type, boolean order, BlockStore fileKey) throws IOException {
        // These hold the order actually used and are returned in ItemsResult, so callers see any
        // default that was substituted.
        SortType sType = type;
        boolean sOrder = order;

        if (newQuery) {
            // Example: UNSORTED with 1,000 ids and retained sizes available becomes RETAINED_SIZE,
            // descending. Without retained sizes and with a single non-array class, the type stays
            // UNSORTED but the direction becomes descending.
            if (type == SortType.UNSORTED && getCount() <= DEFAULT_SORT_THRESHOLD) {
                sOrder = false;

                // Default order: retained size if available, otherwise shallow size when there is
                // no single class or the class is an array type.
                if (owner.hasRetainedSizes()) {
                    sType = SortType.RETAINED_SIZE;
                } else {
                    ClassInfo cls = getSingleHotspot();
                    if (cls == null || HeapObjectType.isArrayType(cls.getKind())) {
                        sType = SortType.SHALLOW_SIZE;
                    }
                }
            }

            // sortBy only re-sorts when the order changed. The iterator is reset in either case,
            // so a new query always starts from the first id.
            sortBy(sType, sOrder, fileKey);
            sortedEntries = iterator();
        }

        List items = new ArrayList<>(lastOffset);
        // lastOffset caps the batch. With 100, one call returns up to 100 items, and the next call
        // with newQuery false continues at the 101st id.
        while (items.size() < lastOffset && sortedEntries.hasNext()) {
            items.add(owner.loadAt(sortedEntries.next(), false));
        }
        owner.releaseList(items);
        return new ItemsResult(items, sType, sOrder);
    }

    private void sortBy(SortType sortOrder, boolean ascending, BlockStore store) throws IOException {
        // The fields are updated before sorting because compare reads them.
        if (this.sortOrder != sortOrder || this.ascending != ascending) {
            this.sortOrder = sortOrder;
            this.ascending = ascending;
            sortBy(store);
            sortedEntries = iterator();
        }
    }

    private void sortBy(BlockStore store) throws IOException {
        if (sortOrder == SortType.UNSORTED) {
            return;
        }

        int count = pages.size();

        // Both arrays start with identical contents; mergeSort uses each as source and destination
        // in turn.
        try (IntNativeArray e1 = new IntNativeArray(count);
                IntNativeArray e2 = new IntNativeArray(count)
        ) {
            int i = 0;
            for (IntIterator it = pages.intIterator(); it.hasNext(); ) {
                int objectId = it.next();

                e1.set(i, objectId);
                e2.set(i, objectId);
                i++;
            }

            // The top-level call writes its result into its second argument, so the sorted ids end
            // up in e2.
            mergeSort(e1, e2, 0, count, 0);

            // rebuild the id set in sorted order
            SampleStats sorted = new SampleStats(new SampleStats.StatsOptions(DEFAULT_PAGE_SIZE, store));

            for (int m = 0; m < count; m++) {
                sorted.add(e2.get(m));
            }

            pages.compact();
            sorted.compact();
            pages = sorted;
            // The old retained set is discarded; getRetained rebuilds it from the new store.
            retained = null;
        }
    }

    /**
     * Sorts e2 over [from, to) using e1 as scratch, swapping roles at each level of recursion.
     * delta offsets the scratch indexes and is 0 for every call here. Example: size 10 sorts [0,5)
     * and [5,10) into e1, then merges both halves back into e2.
     */
    private void mergeSort(IntNativeArray e1, IntNativeArray e2, int from, int to, int delta) throws IOException {
        // 挿入ソートの場合
        int size = to - from;
        // Ranges of fewer than 7 ids are sorted in place by adjacent swaps in the destination.
        if (size < INSERTION_SORT_LIMIT) {
            for (int i = from; i < to; i++) {
                for (int j = i; j > from && (compare(e2.get(j - 1), e2.get(j)) > 0); j--) {
                    swap(e2, j, j - 1);
                }
            }
            return;
        }

        // Merge Sort
        int destLow = from;
        int destHigh = to;
        from += delta;
        to += delta;
        int mid = (from + to) >>> 1;
        mergeSort(e2, e1, from, mid, -delta);
        mergeSort(e2, e1, mid, to, -delta);

        // If the last id of the low half is not greater than the first of the high half, the
        // halves are already in order and are copied straight across.
        if (compare(e1.get(mid - 1), e1.get(mid)) <= 0) {
            for (int i = 0; i < size; i++) {
                e2.set(destLow + i, e1.get(from + i));
            }
            return;
        }

        int p = from;
        int q = mid;

        for (int i = destLow; i < destHigh; i++) {
            // On ties the low half wins, which keeps equal keys in their original relative order.
            if ((q >= to) || (p < mid && (compare(e1.get(p), e1.get(q)) <= 0))) {
                e2.set(i, e1.get(p++));
            } else {
                e2.set(i, e1.get(q++));
            }
        }
    }

    private int compare(long objectId1, long objectId2) throws IOException {
        // The difference is reduced to -1, 0 or 1.
        long d = getSortValue((int) objectId1) - getSortValue((int) objectId2);
        if (d == 0) {
            return 0;
        }
        return d > 0 ? 1 : -1;
    }

    private long getSortValue(int objectId) throws IOException {
        // Negating the value yields descending order from the same ascending comparison. Example:
        // shallow sizes 10 and 20 become -10 and -20, so 20 sorts first.
        int sign = ascending ? 1 : -1;

        if (sortOrder == SortType.RETAINED_SIZE) {
            // Retained size comes from owner directly, skipping the objectInfo lookup.
            return sign * owner.retainedSize(objectId);
        }

        ObjectInfo info = owner.objectInfo(objectId);

        switch (sortOrder) {
            case SHALLOW_SIZE:
                return sign * info.getShallowSize();
            case ALLOCATION_TIME:
                return sign * info.getAllocationTime();
            // sortBy and visitSorted both return before sorting when the order is UNSORTED.
            default:
                throw new RuntimeException("sort order " + sortOrder + " not known.");
        }
    }

    private static void swap(IntNativeArray arr, int a, int b) {
        int tmp = arr.get(a);
        arr.set(a, arr.get(b));
        arr.set(b, tmp);
    }

    /**
     * Registers a resource in the first group of closeables.
     */
    public void addToFirstGroup(AutoCloseable closeable) {
        owner.register(closeablesFirst, closeable);
    }

    /**
     * Registers a resource in the second group of closeables.
     */
    public void addToSecondGroup(AutoCloseable closeable) {
        owner.register(closeablesSecond, closeable);
    }

    /**
     * Registers a resource in the third group of closeables.
     */
    public void addToThirdGroup(AutoCloseable closeable) {
        owner.register(closeablesThird, closeable);
    }

    public void visitSorted(SortType sortBy, boolean ascending, Visitor visitor) throws IOException {
        // The stored order already matches the request, so ids are visited without copying.
        if (sortBy == SortType.UNSORTED || (sortBy == this.sortOrder && ascending == this.ascending)) {
            visitor.visit(pages.intIterator());
            return;
        }

        int count = pages.size();

        try (IntNativeArray e1 = new IntNativeArray(count)) {
            try (IntNativeArray e2 = new IntNativeArray(count)) {
                int i = 0;
                for (IntIterator it = pages.intIterator(); it.hasNext(); ) {
                    int objectId = it.next();

                    e2.set(i, objectId);
                    e1.set(i, objectId);
                    i++;
                }

                // compare reads the instance fields, so the requested order is set for the sort
                // and restored afterwards; the page's own order and id store are left unchanged.
                SortType previousOrder = this.sortOrder;
                boolean previousAscending = this.ascending;

                this.sortOrder = sortBy;
                this.ascending = ascending;

                // Here e1 is the destination, so the sorted ids end up in e1.
                mergeSort(e2, e1, 0, count, 0);

                this.sortOrder = previousOrder;
                this.ascending = previousAscending;
            }

            // The visit runs inside the outer try, so e1 is still open while the visitor iterates
            // it.
            visitor.visit(e1.iterator());
        }
    }

    /**
     * Returns the deep size of the objects in this page, computed once.
     *
     * @throws IOException in case of a read error.
     */
    public long getDeepSize() throws IOException {
        if (deepSize == 0) {
            // With a filter set, the inherited total size is used instead of walking the object
            // graph.
            if (isFilterSet()) {
                deepSize = getTotalSize();
            } else {
                owner.reportProgress(ProgressState.CALCULATING_DEEP_SIZE, -1);
                deepSize = new ObjectGraphWalker(owner).sumSizes(iterator());
            }
        }

        return deepSize;
    }

    /**
     * Returns the retained size of the objects in this page, computed once.
     *
     * @throws IOException in case of a read error.
     */
    public long getRetainedSize() throws IOException {
        if (retainedSize == 0) {
            // Same caching and filter shortcut as getDeepSize, but the walker computes retained
            // size for this page.
            if (isFilterSet()) {
                retainedSize = getTotalSize();
            } else {
                retainedSize = new ObjectGraphWalker(owner).retainedSize(this);
            }
        }

        return retainedSize;
    }

    public ItemListResult getFilter() {
        return filter;
    }

    public void setFilter(ItemListResult filter) {
        // Once a filter whose flag is set has been stored, later calls leave it in place.
        if (this.filter == null || !this.filter.isFlag()) {
            this.filter = filter;
        }
    }
}
