package com.zendeno.core.heap.analysis;

import it.unimi.dsi.fastutil.ints.Int2IntAVLTreeMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.comm.requests.heap.ChronoDataSetRequest;
import com.zendeno.core.comm.results.ChronoResult;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.events.ProgressState;

import java.io.IOException;

/**
 * Allocation times of the objects of a set, as each record keeps them (the value the set
 * statistics take as allocation time): counted per time for the chrono view, or the objects of
 * chosen time ranges collected into a new set. Zero or negative times count as untimed.
 */
public class ChronoAnalyzer {
    private final AbstractHeapAnalysis analysis;

    public ChronoAnalyzer(AbstractHeapAnalysis analysis) {
        this.analysis = analysis;
    }

    public ChronoResult getChronoData(int setIndex) throws IOException {
        DataPool dataSet = analysis.getDataSetAtIndex(setIndex);
        Int2IntAVLTreeMap counts = new Int2IntAVLTreeMap();
        int untimedCount = 0;
        int size = dataSet.objectCount();
        long done = 0;
        IntIterator ids = dataSet.objectIterator();
        while (ids.hasNext()) {
            // The loop runs only for a non-empty set, so size is never zero here.
            analysis.updateProgress(ProgressState.COLLECTING_DATA, (++done) * 100 / size);
            int time = analysis.getRecord(ids.nextInt()).getPointerCount();
            if (time > 0) {
                counts.addTo(time, 1);
            } else {
                untimedCount++;
            }
        }
        return new ChronoResult(setIndex, counts.keySet().toIntArray(), counts.values().toIntArray(), untimedCount);
    }

    public DataPool createDataSet(ChronoDataSetRequest request) throws IOException {
        DataPool source = analysis.getDataSetAtIndex(request.getSetIndex());
        DataPool result = analysis.createTempDataSet(false);
        int size = source.objectCount();
        long done = 0;
        IntIterator ids = source.objectIterator();
        while (ids.hasNext()) {
            analysis.updateProgress(ProgressState.CREATING_DATA_SET, (++done) * 100 / size);
            int index = ids.nextInt();
            HeapEntry entry = analysis.getRecord(index);
            if (isInRanges(entry.getPointerCount(), request)) {
                result.addInfo(entry, index);
            }
        }
        return result;
    }

    private static boolean isInRanges(int time, ChronoDataSetRequest request) {
        if (time <= 0) {
            return false;
        }
        for (int i = 0; i < request.getStarts().length; i++) {
            if (time >= request.getStarts()[i] && time <= request.getEnds()[i]) {
                return true;
            }
        }
        return false;
    }
}
