/*
 * Reads stored result sets through HeapAnalysis. It can build an allocation-time histogram as a
 * PagedList, or build a new result set holding the objects whose allocation time falls inside the
 * queried ranges. Both methods read every object in the source set and report progress as a
 * percentage.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.events.ProgressState;
import com.zendeno.core.request.params.SnapshotQuery;
import com.zendeno.core.snapshot.PagedList;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.model.IntPair;
import com.zendeno.core.profile.SeriesData;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;

public class SnapshotReader
{
    private HeapAnalysis reader;

    public SnapshotReader(HeapAnalysis reader)
    {
        this.reader = reader;
    }

    public PagedList readSnapshot(int resultSetIndex) throws IOException
    {
        final ObjectPage resultSet = reader.getResultSet(resultSetIndex);
        int resultSetSize = resultSet.size();
        long n = 0;

        // The builder wraps the collected points and bucket width in a PagedList together with the
        // result set's time base.
        SeriesData.SeriesBuilder<PagedList> builder = (points, bucketWidth) -> new PagedList(points, bucketWidth, resultSet.getTimeBase());
        // The value count decides between exact and bucketed counting, and the minimum and maximum
        // allocation times set the bucket range.
        Histogram<PagedList> histogram = Histogram.create(resultSet.getValueCount(), resultSet.getMinAllocationTime(), resultSet.getMaxAllocationTime());
        for (IntIterator it = resultSet.iterator(); it.hasNext(); )
        {
            int objOffset = it.next();
            ObjectInfo objectInfo = reader.readHeapItem(objOffset);
            // The percentage uses long arithmetic; for example, the 3rd of 200 objects reports
            // 3*100/200 = 1.
            reader.reportProgress(ProgressState.COLLECTING_DATA, ++n * 100 / resultSetSize);
            // Histogram.record ignores allocation times of zero or below.
            histogram.record(objectInfo.getAllocationTime());
        }
        return histogram.build(builder);
    }

    public ObjectPage createDataSet(SnapshotQuery query) throws IOException
    {
        ObjectPage newDataSet = reader.createResultSet(false);
        ObjectPage dataSet = reader.getResultSet(query.getResultSetId());
        int dataSetSize = dataSet.size();
        long n = 0;
        for (IntIterator it = dataSet.iterator(); it.hasNext();)
        {
            int objOffset = it.next();
            ObjectInfo objectInfo = reader.readHeapItem(objOffset);
            reader.reportProgress(ProgressState.CREATING_DATA_SET, ++n * 100 / dataSetSize);
            int t = objectInfo.getAllocationTime();
            for (IntPair range : query.getRanges())
            {
                // Ranges are inclusive at both ends. An object is added once for each range that
                // contains its time, so with ranges 0–10 and 5–20 a time of 7 is added twice.
                if (t >= range.getFirst() && t <= range.getSecond())
                {
                    newDataSet.addPageFrom(objectInfo, objOffset);
                }
            }
        }
        return newDataSet;
    }
}
