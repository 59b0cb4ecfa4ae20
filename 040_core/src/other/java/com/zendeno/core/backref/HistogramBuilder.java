/*
 * Builds a size histogram over the objects of one snapshot, and selects the objects whose sizes
 * fall in given ranges. Both methods walk the snapshot's sorted node list through a cursor and
 * look up each object through the shared HeapAnalysis. They report progress as a percentage of the
 * list size. buildHistogram returns exact size counts for small lists and fixed-width bins for
 * large ones, while collectMatching fills a new node list.
 */
package com.zendeno.core.backref;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.commands.heap.RangeFilterCommand;
import com.zendeno.core.comm.data.HistogramResponse;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.heap.IntPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HistogramBuilder
{
    /**
     * Upper bound on the number of bins, and also the first-count threshold above which
     * buildHistogram switches from exact sizes to bins.
     */
    private static final int MAX_BINS = 10000;
    private HeapAnalysis source;

    public HistogramBuilder(HeapAnalysis source) {
        this.source = source;
    }

    public HistogramResponse buildHistogram(int query) throws IOException {
        SortedNodeList histogramRefs = source.getSnapshotRefs(query);
        List<IntPair> data = new ArrayList<>();
        // The first pair always has key 0 and carries the list's second count, ahead of any size
        // entries.
        data.add(new IntPair(0, histogramRefs.getSecondCount()));

        // Stays 0 when each later pair holds one exact size; otherwise it is the width of each
        // bin, and it is returned so the receiver can tell the two forms apart.
        int binSize = 0;

        int size = histogramRefs.size();
        long index = 0;
        if (histogramRefs.getFirstCount() > MAX_BINS) {
            // The width is chosen so the size range fits in MAX_BINS bins: with min 16 and max
            // 100016, 100000 / 10000 + 1 gives 11.
            binSize = (histogramRefs.getMaxValue() - histogramRefs.getMinValue()) / MAX_BINS + 1;
            int[] bins = new int[MAX_BINS];

            IntIterator iterator = histogramRefs.openCursor();
            while (iterator.hasNext()) {
                int id = (int) iterator.next();
                HeapObject entry = source.getEntry(id);
                // index is a long, so the product with 100 is computed in long arithmetic; with an
                // empty list the loop body never runs, so size is never used as a zero divisor.
                source.notifyProgressLong(ProgressState.HISTOGRAM_BINS, ++index * 100 / size);

                int value = entry.getSize();
                if (value > 0) {
                    // Bin numbers are offset by one: with min 16 and width 11, size 16 goes to bin
                    // 1 and size 27 to bin 2. Objects of size 0 or less are not counted.
                    bins[(value - histogramRefs.getMinValue()) / binSize + 1]++;
                }
            }

            for (int i = 0; i < MAX_BINS; i++) {
                if (bins[i] > 0) {
                    data.add(new IntPair(histogramRefs.getMinValue() + i * binSize, bins[i]));
                }
            }
        }
        else {
            // The TreeMap keeps sizes in ascending order, so the pairs added below come out sorted
            // by size.
            SortedMap<Integer, Counter> entries = new TreeMap<>();

            IntIterator iterator = histogramRefs.openCursor();
            while (iterator.hasNext()) {
                int id = (int) iterator.next();
                HeapObject entry = source.getEntry(id);
                source.notifyProgressLong(ProgressState.HISTOGRAM_BINS, ++index * 100 / size);

                int newSize = entry.getSize();
                if (newSize > 0) {
                    Counter count = entries.get(newSize);
                    if (count == null) {
                        Counter newCount = new Counter(1);
                        entries.put(newSize, newCount);
                    }
                    else {
                        count.count++;
                    }
                }
            }
            for (Map.Entry<Integer, Counter> entry : entries.entrySet()) {
                data.add(new IntPair(entry.getKey(), (int) entry.getValue().count));
            }
        }

        return new HistogramResponse(data, binSize);
    }

    /**
     * Builds a new node list from the objects of the filter's snapshot whose size lies in one of
     * the inclusive ranges; add is called once for each range that contains the size.
     */
    public SortedNodeList collectMatching(RangeFilterCommand rangeFilter) throws IOException {
        SortedNodeList histogramObjects = source.newSnapshotRefs(false);
        SortedNodeList histogramRefs = source.getSnapshotRefs(rangeFilter.getSnapshot());
        int size = histogramRefs.size();
        long index = 0;

        IntIterator iterator = histogramRefs.openCursor();
        while (iterator.hasNext()) {
            int id = (int) iterator.next();
            HeapObject entry = source.getEntry(id);
            source.notifyProgressLong(ProgressState.FILTER_OBJECTS, ++index * 100 / size);

            int newSize = entry.getSize();
            for (IntPair pair : rangeFilter.getRanges()) {
                if (newSize >= pair.getFirst() && newSize <= pair.getSecond()) {
                    histogramObjects.add(entry, id);
                }
            }
        }
        return histogramObjects;
    }
}
