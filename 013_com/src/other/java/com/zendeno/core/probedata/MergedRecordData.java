/*
 * Reads monitor records, then the shared record store, then a total count and the complete and
 * merged flags. getMergedRecords groups records whose MergedRecord wrappers are equal, the first
 * time it is called. When a second equal record appears, the first one is replaced by a
 * MergedRecord that collects the whole group. The grouped list is cached after it is built.
 */
package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.model.MergedRecord;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.model.RecordStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MergedRecordData extends RecordSetData
{
    /**
     * A value of -1 means no total count was sent, which is the case hasTotalCount checks for.
     */
    private long totalCount;
    private boolean complete, merged;

    private List<MonitorRecord> mergedRecords;

    public MergedRecordData(RecordStore store)
    {
        super(store);
    }

    /**
     * Builds the data from records already in memory rather than from the stream; the store
     * constructor runs first and leaves records unset.
     */
    public MergedRecordData(RecordStore store, ArrayList<MonitorRecord> records)
    {
        this(store);
        this.records = records;
    }

    @Override
    public void readFrom(AgentDataInput in, int version) throws IOException
    {
        // This order of reads has to match the stream: records, store, total count, complete flag,
        // merged flag.
        super.readFrom(in, version);
        readStore(in, version);
        totalCount = in.readLong();
        complete = in.readBoolean();
        merged = in.readBoolean();
    }

    public boolean isMerged()
    {
        return merged;
    }

    public boolean hasTotalCount()
    {
        return totalCount != -1;
    }

    public long getTotalCount()
    {
        return totalCount;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public ArrayList<MonitorRecord> getRecords()
    {
        return records;
    }

    public List<MonitorRecord> getMergedRecords()
    {
        // Built once on the first call; records added to the list afterwards do not appear in the
        // cached result.
        if (mergedRecords == null)
        {
            List<MonitorRecord> mergedRecords = new ArrayList<MonitorRecord>();

            // The map keys are MergedRecord wrappers, so grouping depends on MergedRecord's
            // equality treating records as equal.
            HashMap<MonitorRecord, MergedRecord> mergedRecordsMap = new HashMap<MonitorRecord, MergedRecord>();
            for (MonitorRecord record : records)
            {
                MergedRecord mergedRecord = mergeRecord(record, mergedRecordsMap);
                if (mergedRecord != null)
                {
                    // replace the first record by the merged record once a second one is found
                    if (mergedRecord.getAddedRecords().isEmpty())
                    {
                        // Example: for records A, B, A2 where A2 equals A, the result after A and
                        // B is [A, B]. A2 then finds A's group, which has no added records yet, so
                        // A is removed and the merged record is appended, giving [B, M]. A2 is
                        // then added into M.
                        mergedRecords.remove(mergedRecord.getFirstRecord());
                        mergedRecords.add(mergedRecord);
                    }
                    mergedRecord.addRecord(record);
                }
                else
                {
                    mergedRecords.add(record);
                }
            }

            this.mergedRecords = mergedRecords;
        }

        return mergedRecords;
    }

    /**
     * Returns the existing group for an equal record. Otherwise it registers a new group, with
     * this record first, and returns null so the caller keeps the record as it is.
     */
    private MergedRecord mergeRecord(MonitorRecord record, HashMap<MonitorRecord, MergedRecord> mergedRecordsMap)
    {
        MergedRecord mergedRecord = new MergedRecord(record, store);
        MergedRecord existingMergedRecord = mergedRecordsMap.get(mergedRecord);
        if (existingMergedRecord != null)
        {
            return existingMergedRecord;
        }
        mergedRecordsMap.put(mergedRecord, mergedRecord);
        return null;
    }
}
