package com.zendeno.core.data2;

import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.HeapObjectRef;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.primitive.sets.LongSetView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One object set of a heap reader (snapshot): the ids of the objects put into it, in the order
 * they came, with their count, shallow sizes, classes and the range of their retained sizes.
 * Index -1 is the reader's base set; the others are numbered by their place in the reader's list.
 */
public class ReferenceSet {
    private final int index;
    private final boolean allFields;
    private final AbstractHeapReader reader;

    private LongSetView ids;
    private StoreBase order;
    private final Map<ClassData, int[]> classCounts = new LinkedHashMap<ClassData, int[]>();

    private int invocations;
    private int count;
    private long size;
    private int collectedCount;
    private long collectedSize;
    private int minRetained = Integer.MAX_VALUE;
    private int maxRetained;
    private HeapObjectRef first;

    private ReferenceSet(int index, boolean allFields, AbstractHeapReader reader) {
        this.index = index;
        this.allFields = allFields;
        this.reader = reader;
        this.ids = StoreFactory.create(reader.getIdSize());
        this.order = StoreFactory.newList(reader.getIdSize());
    }

    public static ReferenceSet create(int index, boolean allFields, AbstractHeapReader reader) {
        return new ReferenceSet(index, allFields, reader);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Adds the object once; a null item or one already held is only counted as a call. Objects
     * whose class is not known (class objects themselves) count as collected.
     */
    public void add(HeapItemDump item) {
        invocations++;
        if (item == null || !ids.add(item.getObjectId()))
            return;
        order.add(item.getObjectId());
        if (first == null)
            first = new HeapObjectRef(item.getKind(), Long.valueOf(item.getObjectId()));
        ClassData classDesc = item.resolveClassDesc();
        if (classDesc == null) {
            collectedCount++;
            collectedSize += item.getShallowSize();
        } else {
            count++;
            size += item.getShallowSize();
            int[] c = classCounts.get(classDesc);
            if (c == null)
                classCounts.put(classDesc, c = new int[1]);
            c[0]++;
        }
        int retained = item.getRetainedSize();
        minRetained = Math.min(minRetained, retained);
        maxRetained = Math.max(maxRetained, retained);
    }

    /**
     * Takes the object out of the set; its sizes stay counted.
     */
    public boolean remove(long id) {
        if (!ids.remove(id))
            return false;
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i) == id) {
                order.removeAt(i);
                break;
            }
        }
        return true;
    }

    /**
     * The ids held, as a set.
     */
    public LongSetView getIds() {
        return ids;
    }

    public boolean contains(long id) {
        return ids.contains(id);
    }

    public LongIterator cursor() {
        return order.iterator();
    }

    /**
     * The number of objects held.
     */
    public int size() {
        return order.size();
    }

    /**
     * The i-th object in the order added (instance true) or the class object of the i-th class of
     * the set (instance false).
     */
    public HeapItemDump getObject(boolean instance, int i) throws IOException {
        if (instance)
            return reader.loadObject(order.get(i));
        ClassData classDesc = new ArrayList<ClassData>(classCounts.keySet()).get(i);
        return reader.getLoadedObjects().get(classDesc);
    }

    /**
     * The classes of the objects held, in the order first seen.
     */
    public Set<ClassData> classes() {
        return classCounts.keySet();
    }

    /**
     * The number of objects of each class.
     */
    public Map<ClassData, Integer> getCounts() {
        Map<ClassData, Integer> result = new HashMap<ClassData, Integer>();
        for (Map.Entry<ClassData, int[]> e : classCounts.entrySet())
            result.put(e.getKey(), Integer.valueOf(e.getValue()[0]));
        return result;
    }

    /**
     * For each class of this set, its count here and its count in base (0 when base has none).
     */
    public List<Object[]> compareWith(Map<ClassData, Integer> base) {
        List<Object[]> result = new ArrayList<Object[]>();
        for (Map.Entry<ClassData, int[]> e : classCounts.entrySet()) {
            Integer other = base.get(e.getKey());
            result.add(new Object[] {e.getKey(), Integer.valueOf(e.getValue()[0]),
                    Integer.valueOf(other == null ? 0 : other.intValue())});
        }
        return result;
    }

    public int getInvocationCount() {
        return invocations;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    public int getCollectedCount() {
        return collectedCount;
    }

    public long getCollectedSize() {
        return collectedSize;
    }

    public long getTotalSize() {
        return size + collectedSize;
    }

    /**
     * The smallest retained size of the objects held, 0 when empty.
     */
    public int getMinId() {
        return order.size() == 0 ? 0 : minRetained;
    }

    /**
     * The largest retained size of the objects held.
     */
    public int getMaxId() {
        return maxRetained;
    }

    /**
     * The id of the first object put in, or null.
     */
    public Long getObjectId() {
        return first == null ? null : Long.valueOf(first.getId());
    }

    public HeapObjectRef getReferences() {
        return first;
    }

    /**
     * True for a set that takes the objects its entries reference as well.
     */
    public boolean isFlagged() {
        return allFields;
    }

    public int getLevel() {
        return index;
    }

    /**
     * Nothing is buffered: the ids are stored as they are added.
     */
    public void flush() {
    }

    public void dispose() {
        ids.clear();
        order.clear();
        classCounts.clear();
    }
}
