/*
 * Counts a view's objects by allocation time. buildHistogram scans the view once, reporting
 * progress for each object. It returns time/count pairs, either per exact time or in fixed-width
 * buckets, depending on how many objects are timed. filterByRange builds a new view from the
 * objects whose time falls in any requested range.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.c.request.ItemsResponse;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.EntryListResponse;
import com.zendeno.core.model.IntPair;
import com.zendeno.core.util.collections2.LongIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Builds allocation timeline histograms from allocation data.
 * If there are many timed allocations (&gt; 10000), uses
 * a fixed-bucket aggregation approach.
 */
public class HistogramBuilder {
    /**
     * Above this many timed objects, buildHistogram switches to buckets; it is also the size of
     * the bucket array.
     */
    private static final int MAX_BUCKETS = 10000;

    private HeapAnalysis reader;

    public HistogramBuilder(HeapAnalysis reader) {
        this.reader = reader;
    }

    /**
     * Builds a histogram of allocations over time for the given view.
     * Returns one IntPair per time bucket plus an untimed bucket entry.
     */
    public EntryListResponse buildHistogram(int viewIndex) throws IOException {
        ObjectSet view = reader.getView(viewIndex);

        List items = new ArrayList();
        // Untimed objects bucket (allocation time 0)
        items.add(new IntPair(0, view.getUntimedCount()));

        int total = view.getSize();
        long processed = 0L;

        // bucketSpacing is returned with the pairs and stays 0 when exact times are listed.
        boolean useAggregation = view.getTimedCount() > MAX_BUCKETS;
        int bucketSpacing = 0;

        if (useAggregation) {
            // Fixed-size bucket array for many timed objects
            int timeSpan = view.getMaxAllocTime() - view.getMinAllocTime();
            // Adding 1 keeps the width at least 1 and keeps every index below MAX_BUCKETS.
            // Example: min 100 and max 50100 give span 50000 and width 6, and the latest time maps
            // to (50100 - 100) / 6 = 8333.
            bucketSpacing = timeSpan / MAX_BUCKETS + 1;
            int[] bucketCounts = new int[MAX_BUCKETS];

            LongIterator scanner = view.getHeader();
            while (scanner.hasNext()) {
                int id = (int) scanner.next();
                HeapObjectInfo record = reader.getHeapItem(id);
                ++processed;
                // The percentage is computed in long, so processed * 100 does not overflow int on
                // large views.
                reader.notifyProgressLong(ProgressState.COLLECTING_DATA, processed * 100L / total);

                int allocTime = record.getAllocationTime();
                // Only positive times are counted; the untimed total was already added as the
                // first pair.
                if (allocTime > 0) {
                    bucketCounts[(allocTime - view.getMinAllocTime()) / bucketSpacing]++;
                }
            }

            // Empty buckets are skipped, and each pair carries its bucket's start time, min + i *
            // width.
            for (int i = 0; i < MAX_BUCKETS; i++) {
                if (bucketCounts[i] > 0) {
                    items.add(new IntPair(view.getMinAllocTime() + i * bucketSpacing,
                            bucketCounts[i]));
                }
            }
        } else {
            // Direct approach: exact allocation time per unique time value
            SortedMap timeMap = new TreeMap();
            // The TreeMap is keyed by time, so pairs come out in ascending time order; LongHolder
            // counters are bumped in place.
            LongIterator scanner = view.getHeader();
            while (scanner.hasNext()) {
                int id = (int) scanner.next();
                HeapObjectInfo record = reader.getHeapItem(id);
                ++processed;
                reader.notifyProgressLong(ProgressState.COLLECTING_DATA, processed * 100L / total);

                int allocTime = record.getAllocationTime();
                if (allocTime > 0) {
                    LongHolder counter = (LongHolder) timeMap.get(allocTime);
                    if (counter == null) {
                        LongHolder counter2 = new LongHolder(1L);
                        timeMap.put(allocTime, counter2);
                    } else {
                        ++counter.value;
                    }
                }
            }

            for (Iterator iterator = timeMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry bucketEntry = (Map.Entry) iterator.next();
                items.add(new IntPair(((Integer) bucketEntry.getKey()).intValue(),
                        (int) ((LongHolder) bucketEntry.getValue()).value));
            }
        }

        return new EntryListResponse(items, bucketSpacing);
    }

    /**
     * Creates a new view containing only objects allocated within
     * one of the requested time ranges.
     */
    public ObjectSet filterByRange(ItemsResponse response) throws IOException {
        // The source view is the one whose index is the response's message id.
        ObjectSet filteredView = reader.addView(false);
        ObjectSet sourceView = reader.getView(response.getMessageId());

        int total = sourceView.getSize();
        long processed = 0L;

        HeapObjectInfo record;
        LongIterator scanner = sourceView.getHeader();
        while (scanner.hasNext()) {
            int id = (int) scanner.next();
            record = reader.getHeapItem(id);
            ++processed;
            reader.notifyProgressLong(ProgressState.CREATING_DATA_SET, processed * 100L / total);

            int allocTime = record.getAllocationTime();
            for (Iterator rangeIterator = response.getItems().iterator(); rangeIterator.hasNext();) {
                IntPair range = (IntPair) rangeIterator.next();
                // Ranges are inclusive at both ends: a range (5, 10) keeps times 5 and 10.
                if (allocTime >= range.getFirst() && allocTime <= range.getSecond())
                    filteredView.add(record, id);
            }
        }

        return filteredView;
    }
}
