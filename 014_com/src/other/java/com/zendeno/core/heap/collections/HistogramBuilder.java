/*
 * Builds an allocation-time histogram for one object set of the heap analysis, and turns chosen
 * time ranges back into a new object set. buildHistogram walks the set once, reading each object's
 * allocation time through the shared HeapAnalysis, and emits (time, count) pairs headed by the
 * set's zero count. createDataSet later takes ranges as pairs from an ItemsMessage and collects
 * the objects whose times fall inside them. Both loops report percent progress to the analysis
 * while they run.
 */
package com.zendeno.core.heap.collections;

import com.zendeno.core.calltree.IntPair;
import com.zendeno.core.comm.progress.ProgressPhase;
import com.zendeno.core.messages.ItemsMessage;
import com.zendeno.core.snapshot.InstanceSnapshot;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.memory.MutableLong;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class HistogramBuilder {
    private static final int BUCKET_COUNT = 10000;

    private HeapAnalysis snapshot;

    public HistogramBuilder(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }

    public InstanceSnapshot buildHistogram(int setIndex) throws IOException {
        HeapObjectSet objectSet = snapshot.getObjectSet(setIndex);
        List<IntPair> items = new ArrayList();
        items.add(new IntPair(0, objectSet.getZeroCount()));
        int count = objectSet.getCount();
        // n is a long so that n * 100 cannot overflow for big sets; an empty set never enters a
        // loop, so a count of 0 is never divided by.
        long n = 0;
        int chunkSize1;
        // The width rounds up so that max - min fits in BUCKET_COUNT buckets, e.g. min 0 and max
        // 25000 give 25000 / 10000 + 1 = 3 time units per bucket.
        if (objectSet.getSize() > BUCKET_COUNT) {
            // large sets are counted in fixed-width buckets instead of per allocation time
            chunkSize1 = (objectSet.getMax() - objectSet.getMin()) / BUCKET_COUNT + 1;
            int[] buckets = new int[BUCKET_COUNT];
            IntIterator objectIterator = objectSet.iterateObjects();
            while (objectIterator.hasNext()) {
                int index = objectIterator.next();
                ObjectInfo objectInfo = snapshot.getEntryAt(index);
                snapshot.reportProgress(ProgressPhase.COLLECTING_DATA, ++n * 100 / count);
                int time = objectInfo.getAllocationTime();
                // Objects whose allocation time is not positive are left out of both the buckets
                // and the per-time map.
                if (time > 0) {
                    int bucket = (time - objectSet.getMin()) / chunkSize1;
                    buckets[bucket + 1]++;
                }
            }
            // Only non-empty buckets become pairs, each keyed by the lower time bound min + bucket
            // * width.
            for (int bucket = 0; bucket < BUCKET_COUNT; ++bucket) {
                if (buckets[bucket] > 0) {
                    items.add(new IntPair(objectSet.getMin() + bucket * chunkSize1, buckets[bucket]));
                }
            }
        } else {
            // A width of 0 is handed to the snapshot when each pair holds one exact time rather
            // than a bucket.
            chunkSize1 = 0;
            // The TreeMap keeps distinct times in ascending order, so pairs are emitted sorted by
            // time.
            SortedMap<Integer, MutableLong> map = new TreeMap();
            IntIterator objectIterator = objectSet.iterateObjects();
            while (objectIterator.hasNext()) {
                int index = objectIterator.next();
                ObjectInfo objectInfo = snapshot.getEntryAt(index);
                snapshot.reportProgress(ProgressPhase.COLLECTING_DATA, ++n * 100 / count);
                int time = objectInfo.getAllocationTime();
                if (time > 0) {
                    MutableLong counter = map.get(time);
                    if (counter == null) {
                        counter = new MutableLong(1);
                        map.put(time, counter);
                    } else {
                        counter.value += 1;
                    }
                }
            }
            for (Map.Entry<Integer, MutableLong> entry : map.entrySet()) {
                // Counts are narrowed from long to int for the pair.
                items.add(new IntPair(entry.getKey(), (int) ((MutableLong) entry.getValue()).value));
            }
        }
        return new InstanceSnapshot(items, chunkSize1);
    }

    public HeapObjectSet createDataSet(ItemsMessage itemsMessage) throws IOException {
        HeapObjectSet collectingSet = snapshot.createObjectSet(false);
        HeapObjectSet objectSet = snapshot.getObjectSet(itemsMessage.getSetIndex());
        int count = objectSet.getCount();
        long n = 0;
        IntIterator objectIterator = objectSet.iterateObjects();
        while (objectIterator.hasNext()) {
            int index = objectIterator.next();
            ObjectInfo objectInfo = snapshot.getEntryAt(index);
            snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ++n * 100 / count);
            int time = objectInfo.getAllocationTime();
            // Each pair is an inclusive time range; addEntry is called once for every range that
            // contains the object's time.
            for (IntPair itemPair : itemsMessage.getItems()) {
                if (time >= itemPair.getFirst() && time <= itemPair.getSecond()) {
                    collectingSet.addEntry(objectInfo, index);
                }
            }
        }
        return collectingSet;
    }

}
