/*
 * Builds, for one reference set of the session, a histogram of object sizes and a dataset of the
 * objects whose sizes lie in given ranges. Both methods read every object of the set through
 * session.readItem and report percentage progress against the set's total. When the set's size()
 * is at most MAX_BUCKETS, each distinct object size gets its own bucket; otherwise sizes are
 * grouped into fixed-width buckets.
 */
package com.zendeno.core.snapshotcheck;

import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.Histogram;
import com.zendeno.core.analysis.util.Counter;
import com.zendeno.core.config.histogram.HistogramResult;
import com.zendeno.core.config.progress.ProgressPhase;
import com.zendeno.core.config.filter.heap.DatasetFilter;
import com.zendeno.core.events.IntRange;
import com.zendeno.core.util.collections.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HistogramBuilder {
    private static final int MAX_BUCKETS = 10000;
    private AbstractHeapAnalysis session;

    public HistogramBuilder(AbstractHeapAnalysis session) {
        this.session = session;
    }

    public HistogramResult buildHistogram(int referenceSet) throws IOException {
        Histogram referenceSetHisto = session.getReferenceSetAt(referenceSet);
        List<IntRange> buckets = new ArrayList<IntRange>();
        // This first entry is not a size bucket: it pairs 0 with the set's count and comes before
        // all size buckets.
        buckets.add(new IntRange(0, referenceSetHisto.getCount()));
        int total = referenceSetHisto.getTotal();
        long count = 0;

        // build summary histogram
        int bucketSize = 0;
        if (referenceSetHisto.size() > MAX_BUCKETS) {
            // The width is the size span divided by MAX_BUCKETS, plus one; e.g. min 16 and max
            // 200016 give 200000/10000+1 = 21.
            bucketSize = (referenceSetHisto.getMax()-referenceSetHisto.getMin())/MAX_BUCKETS+1;
            int[] bucketCounters = new int[MAX_BUCKETS];
            IntIterator iterator = referenceSetHisto.iterator();
            while (iterator.hasNext()) {
                int nodeID = iterator.next();

                HeapObjectInfo item = session.readItem(nodeID);
                // count is a long, so count*100 does not overflow on large sets; e.g. the 50th of
                // 200 objects reports 25 percent.
                session.reportProgress(ProgressPhase.COLLECTING_DATA, ++count*100/total);
                int size = item.getSize();
                // Objects whose size is 0 or less are left out of the histogram.
                if (size > 0) {
                    bucketCounters[(size-referenceSetHisto.getMin())/bucketSize+1]++;
                }
            }

            for (int i=0; i<MAX_BUCKETS; i++) {
                if (bucketCounters[i] > 0) {
                    // Each non-empty counter is emitted as min plus its index times bucketSize,
                    // paired with its count.
                    buckets.add(new IntRange(referenceSetHisto.getMin()+i*bucketSize, bucketCounters[i]));
                }
            }
        } else {
            // The TreeMap keeps sizes in ascending order, so buckets are emitted smallest size
            // first; bucketSize stays 0 in this branch.
            SortedMap<Integer, Counter> sizeFrequencies = new TreeMap<Integer, Counter>();
            IntIterator iterator = referenceSetHisto.iterator();
            while (iterator.hasNext()) {
                int nodeID = iterator.next();

                HeapObjectInfo item = session.readItem(nodeID);
                session.reportProgress(ProgressPhase.COLLECTING_DATA, ++count*100/total);
                int size = item.getSize();
                if (size > 0) {
                    Counter counter = sizeFrequencies.get(size);
                    if (counter == null) {
                        counter = new Counter(1);
                        sizeFrequencies.put(size, counter);
                    } else {
                        counter.count++;
                    }
                }
            }

            for (Map.Entry<Integer, Counter> entry : sizeFrequencies.entrySet()) {
                buckets.add(new IntRange(entry.getKey(), (int)entry.getValue().count));
            }
        }

        return new HistogramResult(buckets, bucketSize);
    }

    /**
     * Collects the objects of the filter's set whose size lies within any of the filter's ranges,
     * with both bounds inclusive; unlike buildHistogram, sizes of 0 are not excluded.
     */
    public Histogram buildDataSet(DatasetFilter filter) throws IOException {
        Histogram dataSet = session.createDataset(false);
        Histogram referenceSetHisto = session.getReferenceSetAt(filter.getSetIndex());
        int total = referenceSetHisto.getTotal();
        long count = 0;

        IntIterator iterator = referenceSetHisto.iterator();
        while (iterator.hasNext()) {
            int nodeID = iterator.next();

            HeapObjectInfo item = session.readItem(nodeID);
            session.reportProgress(ProgressPhase.CREATING_DATA_SET, ++count*100/total);
            int size = item.getSize();
            for (IntRange range : filter.getRanges()) {
                if (size >= range.getLower() && size <= range.getUpper()) {
                    dataSet.add(item, nodeID);
                }
            }
        }

        return dataSet;
    }

}
