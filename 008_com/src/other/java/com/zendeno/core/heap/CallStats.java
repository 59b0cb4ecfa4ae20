/*
 * Collects heap object positions and updates running totals as each object is added: counts and
 * shallow sizes split between classes or instances and all other kinds, min/max/zero counts of a
 * per-object int, and whether the non-instance objects share one kind and class or all objects one
 * thread. The set can be written to a stream and read back, sorted by shallow size, allocation
 * time or retained size with a merge sort over id stores, paged through with fetchPage, and asked
 * for deep, retained and top-retained sizes through HeapAccess, SizeCalculator and the dominator
 * tree.
 */
package com.zendeno.core.heap;

import com.zendeno.core.comm.status.CommEventKind;
import com.zendeno.core.heap.size.SizeCalculator;
import com.zendeno.core.store.LongStore;
import com.zendeno.core.store.ids.IdCursor;
import com.zendeno.core.store.ids.IdStore;
import com.zendeno.core.store.ids.lists.AllocationIdList;
import com.zendeno.core.store.ids.lists.IdMarker;
import com.zendeno.core.store.ids.lists.IdMarkerImpl;
import com.zendeno.core.store.ids.sets.ClassIdSet;
import com.zendeno.core.store.impl.ClassIdSetFactory;
import com.zendeno.core.store.impl.IdStoreSerializer;
import com.zendeno.core.store.impl.PagedStoreConfig;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.FieldFilter;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.TypedRef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of heap objects with aggregated statistics, a sort order and paged access.
 */
public class CallStats implements LongStore {

    public static final int PAGE_SIZE = 5000;
    /**
     * Ranges shorter than this are insertion-sorted in mergeSort instead of being split further.
     */
    private static final int SORT_CUTOFF = 7;

    /** Class nodes of the objects in this set. */
    private Set<CallNodeData> objects = new HashSet<CallNodeData>();

    /** Object indices in this set. */
    private IdStore store;
    /**
     * Lookup view over store used by containsId; reused when store is itself an AllocationIdList,
     * otherwise built lazily by getView and reset whenever store is replaced.
     */
    private AllocationIdList view;
    /**
     * Set by create; read starts with -1 and then restores the written value. getTopRetained
     * treats index 0 specially.
     */
    private int index;

    /**
     * Count and shallow-size total of CONCRETE_CLASS and INSTANCE_OF_CLASS objects; every other
     * kind goes to otherCount and otherSize.
     */
    private int concreteCount;
    private int otherCount;
    private long concreteSize;
    private long otherSize;

    /**
     * Stays true while each object of another kind has the same kind and, for OBJECT_ARRAY, the
     * same class id; commonKind stays null until such an object arrives.
     */
    private boolean singleClass = true;
    private TypeTag commonKind;
    private long commonClassId;

    /**
     * Stays true while all added objects report one thread; a thread value of 0 counts as not yet
     * seen.
     */
    private boolean singleThread = true;
    private long commonThread;

    private HeapAccess context;
    /**
     * Cursor of the running fetchPage; created on a reset call and rebuilt whenever the sort order
     * changes.
     */
    private IdCursor pageCursor;
    private FieldFilter sortOrder = FieldFilter.UNSORTED;
    private boolean ascending = false;
    /**
     * Statistics over the value read from getAllocationTime: positive values update addedCount,
     * maxSize and minSize, others only zeroSizeCount. minSize stays Integer.MAX_VALUE until a
     * positive value arrives.
     */
    private int addedCount = 0;
    private int zeroSizeCount = 0;
    private int maxSize = 0;
    private int minSize = Integer.MAX_VALUE;
    /**
     * Cached results where 0 means not yet computed, so a set whose true size is 0 recomputes on
     * each call.
     */
    private long deepSize;
    private long retainedSize;

    public static CallStats create(int index, boolean compact, HeapAccess context) {
        if (compact) {
            return new CallStats(index, ClassIdSetFactory.createCompact(4), context);
        }
        else {
            return new CallStats(index, ClassIdSetFactory.createPaged(new PagedStoreConfig(4, PAGE_SIZE)), context);
        }
    }

    /**
     * Builds an empty set with the chosen store kind and fills it from data produced by write.
     */
    public static CallStats read(DataInput in, boolean compact, HeapAccess context) throws IOException {
        CallStats set;
        if (compact) {
            set = new CallStats(-1, ClassIdSetFactory.createCompact(4), context);
        }
        else {
            set = new CallStats(-1, ClassIdSetFactory.createPaged(new PagedStoreConfig(4, PAGE_SIZE)), context);
        }
        set.readFields(in);
        return set;
    }

    /**
     * Must read fields in exactly the order write emits them; ids pass through fromExternalId.
     */
    private void readFields(DataInput in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            objects.add(context.getClassMap().get(context.fromExternalId(in.readLong())));
        }
        IdStoreSerializer.read(store, in);
        index = in.readInt();

        concreteCount = in.readInt();
        otherCount = in.readInt();
        concreteSize = in.readLong();
        otherSize = in.readLong();
        singleClass = in.readBoolean();
        int kindCode = in.readInt();
        // Code 0 stands for a null commonKind, mirroring write.
        if (kindCode != 0) {
            commonKind = TypeTag.fromCode(kindCode);
        }
        commonClassId = context.fromExternalId(in.readLong());
        singleThread = in.readBoolean();
        commonThread = context.fromExternalId(in.readLong());
        sortOrder = FieldFilter.valueOf(in.readUTF());
        ascending = in.readBoolean();
        addedCount = in.readInt();
        zeroSizeCount = in.readInt();
        maxSize = in.readInt();
        minSize = in.readInt();
        deepSize = in.readLong();
        retainedSize = in.readLong();
    }

    /**
     * Null class nodes are written as 0 and a null commonKind as code 0; the field order must stay
     * in step with readFields.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(objects.size());
        for (CallNodeData node: objects) {
            out.writeLong(node == null ? 0 : context.toExternalId(node.getId()));
        }
        IdStoreSerializer.write(store, 4, out);
        out.writeInt(index);
        out.writeInt(concreteCount);
        out.writeInt(otherCount);
        out.writeLong(concreteSize);
        out.writeLong(otherSize);
        out.writeBoolean(singleClass);
        out.writeInt(commonKind != null ? commonKind.getCode() : 0);
        out.writeLong(context.toExternalId(commonClassId));
        out.writeBoolean(singleThread);
        out.writeLong(context.toExternalId(commonThread));
        out.writeUTF(sortOrder.name());
        out.writeBoolean(ascending);
        out.writeInt(addedCount);
        out.writeInt(zeroSizeCount);
        out.writeInt(maxSize);
        out.writeInt(minSize);
        out.writeLong(deepSize);
        out.writeLong(retainedSize);
    }

    private CallStats(int index, IdStore store, HeapAccess context) {
        this.index = index;
        this.store = store;
        this.context = context;
        // An AllocationIdList store doubles as the lookup view, so getView need not build one.
        if (store instanceof AllocationIdList) {
            view = (AllocationIdList) store;
        }
    }

    /**
     * Copies an AllocationIdList store into a new paged ClassIdSet with the same ids; the view is
     * dropped in every case and rebuilt on demand.
     */
    public void makeMutable() {
        if (store instanceof AllocationIdList) {
            ClassIdSet mutable = ClassIdSetFactory.createPaged(new PagedStoreConfig(4, PAGE_SIZE));
            mutable.addAll(store);
            store = mutable;
        }
        view = null;
    }

    public IdCursor cursor() {
        return store.cursor();
    }

    public int size() {
        return store.size();
    }

    public int getIndex() {
        return index;
    }

    public Set<CallNodeData> getObjects() {
        return objects;
    }

    public boolean containsId(long id) {
        return getView().contains(id);
    }

    public AllocationIdList getView() {
        if (view == null) {
            view = ClassIdSetFactory.createView(4, store);
        }
        return view;
    }

    /**
     * Adds the position to the store without touching any statistic.
     */
    public void markIndex(int index) {
        store.add(index);
    }

    public void addObject(CallRecorder obj, int index) {
        // Index -1, null objects and positions already in the store return here, so duplicates
        // never change the totals.
        if (index == -1 || obj == null || !store.add(index)) return;

        int size = obj.getAllocationTime();
        if (size > 0) {
            ++addedCount;
            maxSize = Math.max(maxSize, size);
            minSize = Math.min(minSize, size);
        }
        else {
            ++zeroSizeCount;
        }

        CallNodeData node = obj.getClassRef();
        // Class objects are recorded under context.javaLangClassNode rather than their own class
        // reference.
        if (obj.getKind() == TypeTag.CONCRETE_CLASS) {
            node = context.javaLangClassNode;
        }
        objects.add(node);

        TypeTag kind = obj.getKind();
        if (kind == TypeTag.CONCRETE_CLASS || kind == TypeTag.INSTANCE_OF_CLASS) {
            concreteSize += obj.getShallowSize();
            ++concreteCount;
        }
        else {
            otherSize += obj.getShallowSize();
            ++otherCount;

            // Example: two objects of one kind other than OBJECT_ARRAY keep singleClass true;
            // differing kinds set it false, as do two OBJECT_ARRAY objects with different nonzero
            // class ids. A commonClassId of 0 or a null node skips the class-id test.
            if (singleClass) {
                if (commonKind != null && kind != commonKind) {
                    singleClass = false;
                }
                else {
                    if (commonKind == TypeTag.OBJECT_ARRAY && commonClassId != 0 && node != null) {
                        if (commonClassId != node.getId()) {
                            singleClass = false;
                        }
                    }
                }
                // Runs in the same pass that may have just cleared singleClass, so the frozen
                // values describe the last object checked.
                if (node != null) commonClassId = node.getId();
                commonKind = kind;
            }
        }

        if (singleThread) {
            // As with the class, the thread that broke the match is still stored before tracking
            // stops.
            if (commonThread != 0 && obj.getThread() != commonThread) singleThread = false;
            commonThread = obj.getThread();
        }
    }

    public int getConcreteCount() {
        return concreteCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public long getConcreteSize() {
        return concreteSize;
    }

    public long getOtherSize() {
        return otherSize;
    }

    /**
     * Returns the class id only when exactly one class node was collected and its name does not
     * start with '[' (the JVM prefix for array class names); otherwise 0, including for a null
     * node.
     */
    public Long getSingleClassId() {
        if (objects.size() == 1) {
            CallNodeData node = objects.iterator().next();
            if (node != null && node.getClassName().charAt(0) != '[') {
                return node.getId();
            }
            return 0L;
        }

        return 0L;
    }

    public int countNonArrayClasses() {
        int count = 0;
        for (CallNodeData node: objects) {
            if (node != null && node.getClassName().charAt(0) != '[') ++count;
        }
        return count;
    }

    public TypedRef getCommonClass() {
        // Null when kinds or object-array classes were mixed; if only classes and instances were
        // added, the result carries a null kind and id 0.
        if (singleClass) return new TypedRef(commonKind, commonClassId);
        return null;
    }

    public boolean hasCommonThread() {
        return singleThread;
    }

    /**
     * The first call must pass reset true, since pageCursor is null until then. A reset re-sorts
     * only if the order differs and restarts at the first item; later calls continue where the
     * last stopped and return at most maxCount items, an empty list once exhausted.
     */
    public List<HeapItemDump> fetchPage(boolean reset, int maxCount, FieldFilter sortOrder, boolean ascending) throws IOException {
        if (reset) {
            ensureOrder(sortOrder, ascending);
            pageCursor = cursor();
        }
        List<HeapItemDump> items = new ArrayList<HeapItemDump>(maxCount);
        while (items.size() < maxCount && pageCursor.hasNext()) {
            items.add(context.getHeapItem((int)pageCursor.next()));
        }
        return items;
    }

    private void ensureOrder(FieldFilter sortOrder, boolean ascending) throws IOException {
        // Changing the order re-sorts the store and restarts paging, since the old cursor walked
        // the previous order.
        if (this.sortOrder != sortOrder || this.ascending != ascending) {
            this.sortOrder = sortOrder;
            this.ascending = ascending;
            sort();
            pageCursor = cursor();
        }
    }

    public HeapItemDump getEntry(int index, FieldFilter sortOrder, boolean ascending) throws IOException {
        ensureOrder(sortOrder, ascending);
        // index is a position in the current sort order; the cast needs store to be a ClassIdSet,
        // as the store built by createPaged in sort is.
        int pos = (int) ((ClassIdSet)store).get(index);
        return context.getHeapItem(pos);
    }

    @Override
    public void flush() {
        if (store instanceof LongStore) ((LongStore)store).flush();
    }

    public int getAddedCount() {
        return addedCount;
    }

    public int getZeroSizeCount() {
        return zeroSizeCount;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    /**
     * Copies the ids into two temporary sets, merge-sorts them with sortKey, and moves the result
     * into a new paged set. The old store is flushed before being replaced and the view dropped
     * because it indexed the old store. UNSORTED leaves the order untouched.
     */
    public void sort() throws IOException {
        if (sortOrder == FieldFilter.UNSORTED) return;

        // Both copies must start with the same ids, because mergeSort reads and writes each of
        // them in alternation.
        ClassIdSet storage = ClassIdSetFactory.createTemporary(4);
        storage.addAll(store);
        ClassIdSet workingStorage = ClassIdSetFactory.createTemporary(4);
        workingStorage.addAll(store);
        // The sorted order ends up in storage, the second argument.
        mergeSort(workingStorage, storage, 0, storage.size(), 0);
        ClassIdSet sortedSet = ClassIdSetFactory.createPaged(new PagedStoreConfig(4, PAGE_SIZE));
        sortedSet.addAll(storage);
        flush();
        store = sortedSet;
        view = null;
    }

    /**
     * Sorts [offset, end) so the result lands in scratch, swapping the roles of store and scratch
     * at each level: halves are sorted into store, then merged back into scratch. Every shown call
     * passes shift 0, and -0 is 0, so indices never move. Example with 10 ids: mid is 5, each half
     * of 5 is insertion-sorted in place, then the halves are merged.
     */
    private void mergeSort(ClassIdSet store, ClassIdSet scratch, int offset, int end, int shift) throws IOException {
        int length = end - offset;

        // Insertion sort on smallest arrays
        if (length < SORT_CUTOFF) {
            for (int i = offset; i < end; i++) {
                for (int j = i; j > offset && (compare(scratch.get(j - 1), scratch.get(j)) > 0); j--) {
                    swap(scratch, j, j-1);
                }
            }
            return;
        }

        int start = offset;
        end += shift;
        offset += shift;

        // The unsigned shift halves the sum without giving a negative midpoint if the sum
        // overflows int.
        int mid = (offset + end) >>> 1;

        // Sort the two halves into store
        mergeSort(scratch, store, offset, mid, -shift);
        mergeSort(scratch, store, mid, end, -shift);

        if (compare(store.get(mid - 1), store.get(mid)) <= 0) {
            // we have already two sorted arrays, so we only need to copy
            for (int i = 0; i < length; ++i) {
                scratch.set(start + i, store.get(offset + i));
            }
            return;
        }

        int p = offset;
        int q = mid;
        for (int i = start; i < start + length; ++i) {
            // Takes from the left half while it has items and its head is not greater, so equal
            // keys keep their original order; once either half runs out, the other supplies the
            // rest.
            if (q >= end || (p < mid && compare(store.get(p), store.get(q)) <= 0)) {
                scratch.set(i, store.get(p++));
            }
            else {
                scratch.set(i, store.get(q++));
            }
        }
    }

    /**
     * Compares by the difference of the sort keys and returns only -1, 0 or 1.
     */
    private int compare(long obj1, long obj2) throws IOException {
        long a = sortKey((int) obj1);
        long b = sortKey((int) obj2);
        long diff = a - b;
        if (diff == 0) return 0;
        return diff > 0 ? 1 : -1;
    }

    private long sortKey(int pos) throws IOException {
        // Descending order negates each key so the same ascending merge produces it. Example:
        // retained sizes 100 and 40 give keys -100 and -40, placing 100 first.
        int factor = ascending ? 1 : -1;
        if (sortOrder == FieldFilter.RETAINED_SIZE) {
            return factor * context.getIndexTable().getEntry(pos).getRetainedSize();
        }
        // Other orders read the object's index record through getCallRecorder; any order besides
        // the three handled throws.
        CallRecorder recorder = context.getCallRecorder(pos);
        switch (sortOrder) {
            case SHALLOW_SIZE:
                return factor * recorder.getShallowSize();
            case ALLOCATION_TIME:
                return factor * recorder.getAllocationTime();
            default:
                throw new RuntimeException("sort order " + sortOrder + " not known.");
        }
    }

    private static void swap(ClassIdSet x, int a, int b) {
        long t = x.get(a);
        x.set(a, x.get(b));
        x.set(b, t);
    }

    /**
     * Returns the objects with the largest retained sizes that are not dominated by another returned object.
     * @param maxSize after 20 entries, no more nodes are added once the retained size drops to maxSize / 500 or below
     */
    public List<HeapItemDump> getTopRetained(long maxSize) throws IOException {
        List<HeapItemDump> result = new ArrayList<HeapItemDump>();
        int count = 0;
        long lastSize = Long.MAX_VALUE;
        if (context.getDominatorTree() != null) {
            // For the unfiltered set with index 0, the dominator tree's children of -1 are taken
            // in the order getChildren returns them.
            if (index == 0 && context.isFiltered() == false) {
                int[] list = context.getDominatorTree().getChildren(-1);
                for (int i = 0; i < list.length; i++) {
                    HeapItemDump node = context.loadHeapItem(list[i], true);
                    // Example: maxSize 1,000,000 gives a threshold of 2,000; the first 20 nodes
                    // are always added, then the loop stops at the first node below 2,000.
                    if (++count > 20 && node.getRetainedSize() < maxSize / 500) break;
                    result.add(node);
                }
            }
            else {
                // Otherwise the set's own ids are sorted by retained size. Only sortOrder is
                // switched, so the direction follows the current ascending flag, and both fields
                // are restored after.
                ClassIdSet storage = ClassIdSetFactory.createTemporary(4);
                storage.addAll(store);
                ClassIdSet workingStorage = ClassIdSetFactory.createTemporary(4);
                workingStorage.addAll(store);

                FieldFilter sortOrder = this.sortOrder;
                boolean ascending = this.ascending;
                this.sortOrder = FieldFilter.RETAINED_SIZE;
                mergeSort(workingStorage, storage, 0, storage.size(), 0);
                this.sortOrder = sortOrder;
                this.ascending = ascending;

                // marker holds positions already returned; a candidate is skipped if any ancestor
                // on its dominator chain is marked, so no returned object is dominated by another
                // returned one.
                IdMarker marker = new IdMarkerImpl();
                IdCursor sortedCursor = storage.cursor();
                // Continues while fewer than 20 were picked or the last picked retained size is
                // above maxSize / 500.
                while (sortedCursor.hasNext() && (count < 20 || lastSize > maxSize / 500)) {
                    int pos = (int)sortedCursor.next();
                    int parent = context.getDominatorTree().getDominator(pos);
                    boolean found = false;
                    IdMarker parentPath = new IdMarkerImpl();
                    // The walk stops at a negative dominator, at a marked ancestor, or when
                    // parentPath.mark returns false for a parent.
                    while (!found && parent >= 0 && parentPath.mark(parent)) {
                        if (marker.isMarked(parent)) {
                            found = true;
                        }
                        else {
                            parent = context.getDominatorTree().getDominator(parent);
                        }
                    }
                    if (!found) {
                        ++count;
                        marker.mark(pos);
                        HeapItemDump entry = context.loadHeapItem(pos, true);
                        result.add(entry);
                        lastSize = entry.getRetainedSize();
                    }
                }
            }
        }
        return result;
    }

    public long getDeepSize() throws IOException {
        if (deepSize == 0) {
            // Reports CALCULATING_DEEP_SIZE with -1 before the computation; the result is cached
            // in deepSize.
            context.reportStatus(CommEventKind.CALCULATING_DEEP_SIZE, -1);
            deepSize = SizeCalculator.calculateDeepSize(cursor(), context);
        }
        return deepSize;
    }

    public long getRetainedSize() throws IOException {
        if (retainedSize == 0) {
            retainedSize = SizeCalculator.calculateRetainedSize(this, context);
        }
        return retainedSize;
    }

    public long getTotalSize() {
        return otherSize + concreteSize;
    }

    /**
     * Based on the counters, so ids added only through markIndex leave the set empty here.
     */
    public boolean isEmpty() {
        return otherCount + concreteCount == 0;
    }
}
