/*
 * Holds a set of object indices plus running statistics gathered as objects are added: counts and
 * shallow sizes split by kind, the allocation-time range, the classes seen, and whether all arrays
 * share one kind and class. The indices live in a LongCollection, which is either a hash set or a
 * paged indexed list. Sorting by retained size, shallow size or allocation time rebuilds the store
 * as a paged list, and readPage and getItem then load objects in that order. readFields and
 * writeFields persist statistics and indices in one fixed order, mapping ids through heapReader.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.backref.path.HeapAnalyzer;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassRef;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.util.Refreshable;
import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.indexed.IndexedLongSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.primitives.SpillConfig;
import com.zendeno.core.primitives.LongSetSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ObjectSet implements Refreshable {

    /**
     * Entries per page for the paged stores built by create, read and flattenIndex.
     */
    public static final int DEFAULT_PAGE_SIZE = 5000;

    /**
     * Ranges shorter than this are insertion-sorted in mergeSort instead of split.
     */
    private static final int SMALL_SORT_LIMIT = 7;

    // HeapClassData
    private Set members = new HashSet();

    // HeapClassData
    private Set concreteClassSet = new HashSet();

    /**
     * The constructor reuses the store as indexCache when it is a LongSet. resort and flattenIndex
     * replace it with a paged IndexedLongSet.
     */
    private LongCollection store;
    /**
     * Lookup used by contains; it is cleared whenever store is replaced.
     */
    private LongSet indexCache;

    // > 0: also collect concrete classes
    private int mode;

    private int instanceCount;
    private int arrayCount;

    /**
     * Shallow bytes of class and instance objects; otherShallowSize holds every other kind.
     */
    private long concreteShallowSize;
    private long otherShallowSize;

    /**
     * Stays true while every added non-instance object has the same kind and, for object arrays,
     * the same class id. commonKind and commonClassId hold the last such object seen.
     */
    private boolean uniformKind = true;
    private HeapItemType commonKind;
    private long commonClassId;

    /**
     * Stays true while every added object reports the same object id; a callSite of 0 means none
     * seen yet.
     */
    private boolean uniformCallSite = true;
    private long callSite;

    /**
     * Set once any added object is a concrete class, whatever the mode.
     */
    private boolean hasConcreteClass;
    private HeapAnalysis heapReader;
    /**
     * Position of the next object readPage returns; it is set only by a jump or a sort change.
     */
    private LongIterator pageCursor;

    private ClassRef sortOrder = ClassRef.UNSORTED;
    private boolean sortDescending = false;

    /**
     * Objects with a positive allocation time count as timed and update min and max. minAllocTime
     * stays Integer.MAX_VALUE while none are timed.
     */
    private int timedCount = 0, untimedCount = 0, maxAllocTime = 0, minAllocTime = Integer.MAX_VALUE;

    /**
     * Zero means not yet computed, so a true total of zero is recomputed on each call.
     */
    private long cachedDeepSize, cachedTotalSize;

    /**
     * Compact sets use LongSetFactory.createSetImpl; otherwise a paged store with DEFAULT_PAGE_SIZE entries
     * per page. Both use 4 as the first option.
     */
    public static ObjectSet create(int mode, boolean compact, HeapAnalysis heapReader) {
        if (compact)
            return new ObjectSet(mode, LongSetFactory.createSetImpl(4), heapReader);
        else
            return new ObjectSet(mode, LongSetFactory.create(new SpillConfig(4, DEFAULT_PAGE_SIZE, null)), heapReader);
    }

    /**
     * The -1 mode passed here is replaced by the mode that readFields reads from the stream.
     */
    public static ObjectSet read(DataInput in, boolean compact, HeapAnalysis heapReader) throws IOException {
        ObjectSet instance;
        if (compact) {
            instance = new ObjectSet(-1, LongSetFactory.createSetImpl(4), heapReader);
        } else {
            instance = new ObjectSet(-1, LongSetFactory.create(new SpillConfig(4, DEFAULT_PAGE_SIZE, null)), heapReader);
        }

        instance.readFields(in);
        return instance;
    }

    /**
     * Must read in exactly the order writeFields writes. Class and call-site ids are stored
     * unmapped and mapped back through heapReader, and a kind code of 0 means no common kind.
     * concreteClassSet and hasConcreteClass are not part of the stream.
     */
    private void readFields(DataInput in) throws IOException {
        int size = in.readInt();
        for (int n = 0; n < size; n++) {
            members.add(heapReader.getClassIndex().findClass(heapReader.mapAddress(in.readLong())));
        }
        LongSetSerializer.readSet(store, in);
        mode = in.readInt();
        instanceCount = in.readInt();
        arrayCount = in.readInt();
        concreteShallowSize = in.readLong();
        otherShallowSize = in.readLong();
        uniformKind = in.readBoolean();
        int code = in.readInt();
        if (code != 0) commonKind = HeapItemType.fromCode(code);
        commonClassId = heapReader.mapAddress(in.readLong());
        uniformCallSite = in.readBoolean();
        callSite = heapReader.mapAddress(in.readLong());
        sortOrder = ClassRef.valueOf(in.readUTF());
        sortDescending = in.readBoolean();
        timedCount = in.readInt();
        untimedCount = in.readInt();
        maxAllocTime = in.readInt();
        minAllocTime = in.readInt();
        cachedDeepSize = in.readLong();
        cachedTotalSize = in.readLong();
    }

    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(members.size());
        for (Iterator it = members.iterator(); it.hasNext();) {
            HeapClassData cd = (HeapClassData)it.next();
            // A null class is written as 0.
            out.writeLong(cd == null ? 0 : heapReader.unmapAddress(cd.getClassId()));
        }
        LongSetSerializer.writeSet(store, 4, out);
        out.writeInt(mode);
        out.writeInt(instanceCount);
        out.writeInt(arrayCount);
        out.writeLong(concreteShallowSize);
        out.writeLong(otherShallowSize);
        out.writeBoolean(uniformKind);
        out.writeInt(commonKind != null ? commonKind.getCode() : 0);
        out.writeLong(heapReader.unmapAddress(commonClassId));
        out.writeBoolean(uniformCallSite);
        out.writeLong(heapReader.unmapAddress(callSite));
        out.writeUTF(sortOrder.name());
        out.writeBoolean(sortDescending);
        out.writeInt(timedCount);
        out.writeInt(untimedCount);
        out.writeInt(maxAllocTime);
        out.writeInt(minAllocTime);
        out.writeLong(cachedDeepSize);
        out.writeLong(cachedTotalSize);
    }

    private ObjectSet(int mode, LongCollection store, HeapAnalysis heapReader) {
        this.mode = mode;
        this.store = store;
        this.heapReader = heapReader;
        if (store instanceof LongSet)
            indexCache = (LongSet) store;
    }

    /**
     * Replaces a LongSet store with a paged list and drops the index cache; getIndex rebuilds it
     * on demand.
     */
    public void flattenIndex() {
        if (store instanceof LongSet) {
            IndexedLongSet newStore = LongSetFactory.create(new SpillConfig(4, DEFAULT_PAGE_SIZE, null));
            newStore.addAll(store);
            store = newStore;
        }
        indexCache = null;
    }

    public LongCollection getStorage() {
        return store;
    }

    public LongIterator getHeader() {
        return store.iterator();
    }

    public int getSize() {
        return store.size();
    }

    public int getMode() {
        return mode;
    }

    public Set getMembers() {
        return members;
    }

    public Set getConcreteClassSet() {
        return concreteClassSet;
    }

    public boolean contains(long index) {
        return getIndex().contains(index);
    }

    public boolean hasConcreteClass() {
        return hasConcreteClass;
    }

    /**
     * Built from store on first use, which happens when store is not a LongSet or after it was
     * replaced.
     */
    public LongSet getIndex() {
        if (indexCache == null)
            indexCache = LongSetFactory.createSetFrom(4, store);
        return indexCache;
    }

    /**
     * Adds an index without touching any statistics, unlike add.
     */
    public void select(int index) {
        store.add(index);
    }

    /**
     * Ignores a row of -1, a null item and a row already present, so each row updates the
     * statistics once. A concrete-class object is recorded under the class from getJavaLangClass.
     * Its own class goes to concreteClassSet only when mode is above 0.
     */
    public void add(HeapObjectInfo item, int row) {
        if (row == -1 || item == null)
            return;
        if (!store.add(row)) {
            return;
        }
        int allocationTime = item.getAllocationTime();
        if (allocationTime > 0) {
            timedCount++;
            maxAllocTime = Math.max(maxAllocTime, allocationTime);
            minAllocTime = Math.min(minAllocTime, allocationTime);
        } else {
            untimedCount++;
        }
        HeapClassData classInfo = item.getClassInfo();
        if (item.getKind() == HeapItemType.CONCRETE_CLASS) {
            if (mode > 0)
                concreteClassSet.add(classInfo);
            hasConcreteClass = true;
            classInfo = heapReader.getJavaLangClass();
        }
        if (classInfo != null)
            members.add(classInfo);
        HeapItemType kind = item.getKind();
        // Class and instance objects only add to counts and size; every other kind also feeds the
        // uniform-kind check.
        if (kind == HeapItemType.CONCRETE_CLASS || kind == HeapItemType.INSTANCE_OF_CLASS) {
            concreteShallowSize += item.getShallowSize();
            instanceCount++;
        } else {
            otherShallowSize += item.getShallowSize();
            arrayCount++;
            if (uniformKind) {
                // A differing kind clears uniformKind at once. Example: with object arrays of
                // classes 5 and 7, the first sets commonClassId to 5 and the second fails the
                // class check. A commonClassId of 0 skips that check.
                if (commonKind != null && kind != commonKind) {
                    uniformKind = false;
                } else if (commonKind == HeapItemType.OBJECT_ARRAY
                        && commonClassId != 0
                        && classInfo != null
                        && commonClassId != classInfo.getClassId()) {
                    uniformKind = false;
                }
                if (classInfo != null)
                    commonClassId = classInfo.getClassId();
                commonKind = kind;
            }
        }
        if (uniformCallSite) {
            if (callSite != 0 && item.getObjectId() != callSite) {
                uniformCallSite = false;
            }
            callSite = item.getObjectId();
        }
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public int getArrayCount() {
        return arrayCount;
    }

    public long getConcreteShallowSize() {
        return concreteShallowSize;
    }

    public long getOtherShallowSize() {
        return otherShallowSize;
    }

    /**
     * Returns 0, not null, unless exactly one class was collected and its name does not start with
     * '['.
     */
    public Long getSingleClassId() {
        if (members.size() != 1)
            return 0L;
        HeapClassData cd = (HeapClassData) members.iterator().next();
        return (cd != null && cd.getClassName().charAt(0) != '[') ? cd.getClassId() : 0L;
    }

    /**
     * Counts collected classes whose names do not start with '['; null entries are skipped.
     */
    public int countNonArrayClasses() {
        int count = 0;
        for (Iterator it = members.iterator(); it.hasNext(); ) {
            HeapClassData cd = (HeapClassData)it.next();
            if (cd != null && cd.getClassName().charAt(0) != '[') {
                count++;
            }
        }
        return count;
    }

    /**
     * Null once kinds or object-array classes differed. When only instances were added, the key
     * carries a null kind.
     */
    public HeapItemClass getUniformKey() {
        return uniformKind ?
                new HeapItemClass(commonKind, commonClassId) : null;
    }

    public boolean isUniformCallSite() {
        return uniformCallSite;
    }

    /**
     * With jump, the sort is applied and reading restarts at the first index. Without it, reading
     * continues where the last page ended, so the first call must jump. Each index is loaded
     * through loadItemWithLinks, and the last page may hold fewer than size items.
     */
    public List readPage(boolean jump, int size, ClassRef sort, boolean descending) throws IOException {
        if (jump) {
            applySortOrder(sort, descending);
            pageCursor = getHeader();
        }
        List page = new ArrayList(size);
        while (page.size() < size && pageCursor.hasNext()) {
            page.add(heapReader.loadItemWithLinks((int)pageCursor.next()));
        }
        return page;
    }

    /**
     * A changed sort re-sorts the store and restarts the page cursor; the same sort leaves both
     * alone.
     */
    private void applySortOrder(ClassRef sort, boolean descending)
            throws IOException {

        if (sortOrder != sort || sortDescending != descending) {
            sortOrder = sort;
            sortDescending = descending;
            resort();
            pageCursor = getHeader();
        }
    }

    public HeapItemDump getItem(int position, ClassRef sort, boolean descending) throws IOException {
        applySortOrder(sort, descending);
        // Assumes the store is an IndexedLongSet; a LongSet store from a compact set needs
        // flattenIndex or resort first.
        int index = (int) ((IndexedLongSet)store).getAt(position);
        return heapReader.loadItemWithLinks(index);
    }

    @Override
    public void refresh() {
        if (store instanceof Refreshable)
            ((Refreshable) store).refresh();
    }

    public int getTimedCount() {
        return timedCount;
    }

    public int getUntimedCount() {
        return untimedCount;
    }

    public int getMaxAllocTime() {
        return maxAllocTime;
    }

    public int getMinAllocTime() {
        return minAllocTime;
    }

    /**
     * Copies the indices into two in-memory lists and merge-sorts one by the current key, using
     * the other as scratch. The result goes into a new paged store, and indexCache is dropped. The
     * old store is refreshed before it is replaced. UNSORTED keeps the current order.
     */
    public void resort() throws IOException {
        if (sortOrder == ClassRef.UNSORTED) {
            return;
        }
        IndexedLongSet a = LongSetFactory.createMemSet(4);
        a.addAll(store);
        IndexedLongSet t = LongSetFactory.createMemSet(4);
        t.addAll(store);
        mergeSort(t, a, 0, a.size(), 0);
        IndexedLongSet newStore = LongSetFactory.create(new SpillConfig(4, 5000, null));
        newStore.addAll(a);
        refresh();
        this.store = newStore;
        this.indexCache = null;
    }

    /**
     * Ranges under SMALL_SORT_LIMIT are insertion-sorted in place in src. Larger ranges sort each
     * half into dest with src as scratch, swapping roles at each level, and off shifts the range
     * between the two lists. Halves already in order are copied back; otherwise they are merged
     * into src. Ties take the left element first, so equal keys keep their order.
     */
    private void mergeSort(IndexedLongSet dest, IndexedLongSet src, int low, int high, int off) throws IOException {
        int length = high - low;
        if (length < SMALL_SORT_LIMIT) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low
                         && compareSortKeys(src.getAt(j - 1), src.getAt(j)) > 0; j--)
                    swap(src, j, j-1);
            }
            return;
        }
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >>> 1;
        mergeSort(src, dest, low, mid, -off);
        mergeSort(src, dest, mid, high, -off);
        if (compareSortKeys(dest.getAt(mid - 1), dest.getAt(mid)) <= 0) {
            for (int i = 0; i < length; i++)
                src.setAt(destLow + i, dest.getAt(low + i));
            return;
        }
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            if (q >= high
                    || (p < mid && compareSortKeys(dest.getAt(p), dest.getAt(q)) <= 0))
                src.setAt(i, dest.getAt(p++));
            else
                src.setAt(i, dest.getAt(q++));
        }
    }

    /**
     * Compares two stored object indices by their current sort key.
     */
    private int compareSortKeys(long k1, long k2) throws IOException {
        // Taking the sign of the long difference avoids truncating it to int.
        long diff = (sortKey((int) k1) - sortKey((int) k2));
        if (diff == 0) {
            return 0;
        }
        return diff > 0 ? 1 : -1;
    }

    /**
     * RETAINED_SIZE reads getEntryAt(index).getValue(), while SHALLOW_SIZE and ALLOCATION_TIME
     * load the object's header; any other order throws. Keys are multiplied by 1 when descending
     * and by -1 otherwise.
     */
    private long sortKey(int index) throws IOException {
        int mult = sortDescending ? 1 : -1;
        if (sortOrder == ClassRef.RETAINED_SIZE) {
            return mult * heapReader.getEntryAt(index).getValue();
        }
        HeapObjectInfo info = heapReader.getHeapItem(index);
        switch (sortOrder) {
            case SHALLOW_SIZE: return mult * info.getShallowSize();
            case ALLOCATION_TIME: return mult * info.getAllocationTime();
            default: throw new RuntimeException("sort order " + sortOrder + " not known.");
        }
    }

    private static void swap(IndexedLongSet store, int i, int j) {
        long tmp = store.getAt(i);
        store.setAt(i, store.getAt(j));
        store.setAt(j, tmp);
    }

    /**
     * Returns an empty list without a dominator tree. With mode 0 and no filter, objects come from
     * readDominatorList(-1) in stored order. Otherwise indices are sorted by retained size, and
     * each is taken only if no dominator above it was taken. Example: deepSize 1,000,000 gives a
     * threshold of 2,000, so past 20 objects a small retained size ends the list.
     */
    public List getTopObjects(long deepSize) throws IOException {

        int cnt = 0;
        List result = new ArrayList();
        long minSize = Long.MAX_VALUE;

        if (heapReader.getDominatorTree() != null) {

            if (mode == 0 && !heapReader.isFiltered()) {
                int[] children = heapReader.getDominatorTree().readDominatorList(-1);
                for (int i = 0; i < children.length; ++i) {
                    HeapItemDump hid = heapReader.loadItemAt(children[i], true);
                    if (++cnt > 20 && hid.getRetainedOffset() < deepSize/500) {
                        break;
                    }

                    result.add(hid);
                }
            } else {
                IndexedLongSet a = LongSetFactory.createMemSet(4);
                a.addAll(store);
                IndexedLongSet t = LongSetFactory.createMemSet(4);
                t.addAll(store);
                ClassRef saveSort = sortOrder;
                boolean saveDescending = sortDescending;

                // The sort order is switched only for this sort and then restored, so paging keeps
                // its order.
                sortOrder = ClassRef.RETAINED_SIZE;
                mergeSort(t, a, 0, a.size(), 0);
                sortOrder = saveSort;
                sortDescending = saveDescending;

                IntSet parents = new IntHashSet();
                LongIterator c = a.iterator();
                while (c.hasNext() && (cnt < 20 || minSize > deepSize/500)) {
                    int index = (int) c.next();
                    int parent = heapReader.getDominatorTree().getDominator(index);
                    boolean included = false;
                    IntSet visited = new IntHashSet();
                    // visited ends the climb if the dominator chain repeats; a negative dominator
                    // also ends it.
                    while (!included && parent >= 0 && visited.add(parent)) {
                        if (parents.contains(parent)) {
                            included = true;
                        } else {
                            parent = heapReader.getDominatorTree().getDominator(parent);
                        }
                    }
                    if (!included) {
                        ++cnt;
                        parents.add(index);
                        HeapItemDump hid = heapReader.loadItemAt(index, true);
                        result.add(hid);
                        minSize = hid.getRetainedOffset();
                    }
                }
            }
        }

        return result;
    }

    /**
     * On the first call, fires a progress event and sums computeShallowTotal over the stored
     * indices.
     */
    public long getDeepSize() throws IOException {
        if (cachedDeepSize == 0) {
            heapReader.notifyProgress(ProgressState.CALCULATING_DEEP_SIZE, -1);
            cachedDeepSize = (new HeapAnalyzer(heapReader)).computeShallowTotal(getHeader());
        }
        return cachedDeepSize;
    }

    /**
     * Computed once over this whole set by computeRetainedSize.
     */
    public long getRetainedTotal() throws IOException {
        if (cachedTotalSize == 0) {
            cachedTotalSize = (new HeapAnalyzer(heapReader)).computeRetainedSize(this);
        }
        return cachedTotalSize;
    }

    /**
     * Covers only objects counted by add or restored by readFields.
     */
    public long getTotalShallowSize() {
        return otherShallowSize + concreteShallowSize;
    }

    /**
     * Based on the add counters, not on store size, so indices added only by select leave it true.
     */
    public boolean isEmpty() {
        return arrayCount + instanceCount == 0;
    }

}
