package com.zendeno.core.duplicate;

import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups heap objects by a key, one data set per key, and turns the groups into the rows of an
 * inspection result. Keys with fewer objects than the minimum count get no row.
 */
public class KeyedCollector<K> {

    private final AbstractHeapAnalysis heap;
    private final Map<K, DataPool> groups;
    private final int minCount;

    public KeyedCollector(AbstractHeapAnalysis heap) {
        this(heap, new HashMap<>(), 1);
    }

    public KeyedCollector(AbstractHeapAnalysis heap, Map<K, DataPool> groups) {
        this(heap, groups, 1);
    }

    public KeyedCollector(AbstractHeapAnalysis heap, int minCount) {
        this(heap, new HashMap<>(), minCount);
    }

    private KeyedCollector(AbstractHeapAnalysis heap, Map<K, DataPool> groups, int minCount) {
        this.heap = heap;
        this.groups = groups;
        this.minCount = minCount;
    }

    public void add(HeapEntry entry, int index, K key) {
        groupOf(key).addInfo(entry, index);
    }

    public void add(int index, K key) throws IOException {
        add(heap.getRecord(index), index, key);
    }

    /**
     * True when no key has reached the minimum count, so the result would have no rows.
     */
    public boolean isEmpty() {
        for (DataPool group : groups.values()) {
            if (group.objectCount() >= minCount) {
                return false;
            }
        }
        return true;
    }

    public ErrorResult build(Formatter<K> formatter, String column) {
        return build(formatter, null, column);
    }

    /**
     * Each row is named by the prefix followed by the key.
     */
    public ErrorResult build(String prefix, String column) {
        return build(key -> prefix + key, null, column);
    }

    /**
     * Rows come in the order of the comparator over the key and group entries; without one, the
     * largest groups come first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ErrorResult build(Formatter<K> formatter, Comparator<Map.Entry> comparator, String column) {
        List<Map.Entry<K, DataPool>> entries = new ArrayList<>();
        for (Map.Entry<K, DataPool> entry : groups.entrySet()) {
            if (entry.getValue().objectCount() >= minCount) {
                entries.add(entry);
            }
        }
        if (comparator != null) {
            entries.sort((Comparator) comparator);
        }
        ErrorResult result = new ErrorResult();
        for (Map.Entry<K, DataPool> entry : entries) {
            result.add(formatter.format(entry.getKey()), entry.getValue());
        }
        if (comparator == null) {
            result.getRows().sort(ErrorResult.ROW_COMPARATOR);
        }
        return result.withColumn(column);
    }

    private DataPool groupOf(K key) {
        DataPool group = groups.get(key);
        if (group == null) {
            group = heap.createTempDataSet(false);
            groups.put(key, group);
        }
        return group;
    }

    public interface Formatter<K> {
        String format(K key);
    }
}
