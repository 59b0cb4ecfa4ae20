/*
 * Keeps monitor records in three lists: base records gathered across reads, dumped records that
 * are replaced on each read, and owner records derived from waiting records. computeMonitorOwners
 * runs after every stream read. It merges and sorts the records, then walks their distinct start
 * and end times in order. At each time it first resolves waiting records that end then, and after
 * that queues waiting records that have started, grouped by thread. A watermark lets later passes
 * skip times that have already been fully resolved. Snapshot read and write keep the store, both
 * lists, the watermark and the last monitor time.
 */
package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.util.snapshot.strings.StringHolder;
import com.zendeno.agent.util.snapshot.strings.StringLookup;
import com.zendeno.agent.util.snapshot.strings.StringStats;
import com.zendeno.core.model.DefaultMonitorRecord;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.model.RecordStore;
import com.zendeno.core.util.SnapshotInput;
import com.zendeno.core.util.SnapshotOutput;
import com.zendeno.core.util.io.records.RecordReadState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class MonitorData extends RecordSetData
{
    private List<MonitorRecord> records2 = new ArrayList<MonitorRecord>();

    // owner records derived from records2
    private List<MonitorRecord> ownerRecords = new ArrayList<MonitorRecord>();

    /**
     * Records from the latest read, tagged with id Integer.MAX_VALUE so the next computation can
     * find and drop them.
     */
    private List<MonitorRecord> dumpedRecords;

    // records up to this time have been considered for deriving owner records
    private long watermark = 0;

    /**
     * waitCount is only set through setRecords.
     */
    private int ownerCount, lockCount, waitCount;

    private long lastMonitorTime;

    /**
     * Read once when the class loads; when set, owner records are never derived.
     */
    private static boolean s_skipMonitorOwners = Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");

    public MonitorData(RecordStore store)
    {
        super(store);
    }

    /**
     * Synchronized with computeMonitorOwners, so clearing cannot run while owner records are being
     * computed.
     */
    public synchronized void clearRecords()
    {
        records2.clear();
        ownerRecords.clear();
    }

    public List<MonitorRecord> getRecords()
    {
        return records2;
    }

    @Override
    public void readFrom(AgentDataInput in, int version) throws IOException
    {
        // The base class fills records with this read's base records.
        super.readFrom(in, version);

        dumpedRecords = new ArrayList<MonitorRecord>();
        readRecords(in, dumpedRecords);
        for (MonitorRecord record : dumpedRecords)
        {
            // Ends up as the end time of the last dumped record; with no dumped records the
            // previous value stays.
            lastMonitorTime = record.getEndTime();
            ((DefaultMonitorRecord)record).setId(Integer.MAX_VALUE);
        }

        // These reads have to follow the dumped records and come before the store, matching the
        // stream.
        ownerCount = in.readInt();
        lockCount = in.readInt();
        readStore(in, version);
        
        computeMonitorOwners();
    }

    private synchronized void computeMonitorOwners()
    {
        // Drops the previous read's dumped records, so only the latest ones remain while base
        // records keep accumulating.
        records2.removeIf(r -> r.getId() == Integer.MAX_VALUE);
        records2.addAll(records);
        records2.addAll(dumpedRecords);

        // The records are still merged, but owner derivation is skipped entirely.
        if (s_skipMonitorOwners) return;

        // Temporary owner records are discarded so this pass can derive them again.
        ownerRecords.removeIf(MonitorRecord::isTemporary);

        records2.sort(MonitorRecord.START_TIME_ORDER);

        SortedSet<Long> timestamps = new TreeSet<Long>();
        for (MonitorRecord record : records2)
        {
            timestamps.add(record.getStartTime());
            // Records with no end time yet (Long.MAX_VALUE) contribute only their start time.
            if (record.getEndTime() < Long.MAX_VALUE) timestamps.add(record.getEndTime());
        }

        Map<Integer, LinkedList<MonitorRecord>> waitingThreadsMap = new HashMap<Integer, LinkedList<MonitorRecord>>();

        int recordIndex = 0;

        for (Long ts : timestamps)
        {
            // Times already fully resolved in earlier passes are skipped.
            if (ts < watermark) continue;

            // The watermark only moves forward when no waiting record is left pending at this
            // time.
            if (removeMatchedOwners(waitingThreadsMap, ts))
            {
                watermark = ts;
            }

            MonitorRecord nextRecord = records2.size() > recordIndex ? records2.get(recordIndex) : null;
            // records2 is sorted by start time, so one index moving forward picks up every record
            // that starts by this time.
            while (nextRecord != null && nextRecord.getStartTime() <= ts)
            {
                if (nextRecord.isWaiting())
                {
                    LinkedList<MonitorRecord> recordList = waitingThreadsMap.computeIfAbsent(
                       nextRecord.getThreadId(), t -> new LinkedList<MonitorRecord>()
                    );
                    recordList.add(nextRecord);
                }

                nextRecord = records2.size() > ++recordIndex ? records2.get(recordIndex) : null;
            }
        }
    }

    // returns true if all waiting record lists have been emptied
    private boolean removeMatchedOwners(Map<Integer, LinkedList<MonitorRecord>> waitingThreadsMap, long ts)
    {
        boolean allRemoved = true;

        Iterator<LinkedList<MonitorRecord>> listIt = waitingThreadsMap.values().iterator();
        while (listIt.hasNext())
        {
            LinkedList<MonitorRecord> records = listIt.next();

            Iterator<MonitorRecord> recordIt = records.iterator();
            while (recordIt.hasNext())
            {
                MonitorRecord waitingRecord = recordIt.next();
                if (waitingRecord.getEndTime() != ts) continue;

                // Example: a thread list [W1 ending 20, W2 ending 40] at ts 20 produces
                // W2.createOwnerRecord(W1). W1 itself is skipped because it ends at 20, which is
                // not after ts.
                for (MonitorRecord record : records)
                {
                    if (record.getEndTime() <= ts) continue;

                    MonitorRecord ownerRecord = ((DefaultMonitorRecord)record).createOwnerRecord(waitingRecord);
                    ownerRecords.add(ownerRecord);
                }
                recordIt.remove();
                // Only one matching record per thread is handled at each time.
                break;
            }

            if (records.isEmpty())
            {
                listIt.remove();
            }
            else
            {
                allRemoved = false;
            }
        }

        return allRemoved;
    }

    public int getOwnerCount()
    {
        return ownerCount;
    }

    public int getLockCount()
    {
        return lockCount;
    }

    public void setOwnerCount(int ownerCount)
    {
        this.ownerCount = ownerCount;
    }

    public void setLockCount(int lockCount)
    {
        this.lockCount = lockCount;
    }

    public void setLastMonitorTime(long lastMonitorTime)
    {
        this.lastMonitorTime = lastMonitorTime;
    }

    public long getLastMonitorTime()
    {
        return lastMonitorTime;
    }

    /**
     * The incremental view takes everything; otherwise incremental records and temporary owner
     * records are left out.
     */
    public void collectRecords(Collection<MonitorRecord> collection, boolean incrementalView)
    {
        if (incrementalView)
        {
            collection.addAll(records2);
            collection.addAll(ownerRecords);
        }
        else
        {
            for (MonitorRecord record : records2)
            {
                if (!record.isIncremental()) collection.add(record);
            }
            for (MonitorRecord record : ownerRecords)
            {
                if (!record.isTemporary()) collection.add(record);
            }
        }
    }

    public boolean hasRecords2()
    {
        return !records2.isEmpty();
    }

    public void readSnapshotData(DataInput in, StringHolder holder, int version) throws IOException
    {
        StringStats stringStats = null;
        // From version 52 the store is read from the snapshot; older versions read no store and
        // use string statistics built from the holder.
        if (version >= 52)
        {
            store.read(new SnapshotInput(in, 8), version, holder);
        }
        else
        {
            stringStats = new StringStats(holder.getStrings());
        }

        readRecordList(in, holder, stringStats, version, records2);

        // Versions before 37 have no owner list. Setting the watermark to Long.MAX_VALUE then
        // makes later passes skip every time, so no owners are derived.
        if (version >= 37)
        {
            readRecordList(in, holder, stringStats, version, ownerRecords);
            watermark = in.readLong();
            lastMonitorTime = in.readLong();
        }
        else
        {
            watermark = Long.MAX_VALUE;
        }

        store.endRead();
    }

    private void readRecordList(DataInput in, StringHolder holder, StringLookup stringStats, int version, List<MonitorRecord> list) throws IOException
    {
        int recordCount = in.readInt();
        // The count prefix lets an ArrayList reserve space before the loop.
        if (list instanceof ArrayList)
        {
            ((ArrayList<MonitorRecord>) list).ensureCapacity(recordCount);
        }
        // One read state is shared across all records of the list, so each record is read in the
        // context of the ones before it.
        RecordReadState recordState = new RecordReadState();
        for (int i = 0; i < recordCount; ++i)
        {
            DefaultMonitorRecord record = new DefaultMonitorRecord();
            record.readSnapshot(in, holder, stringStats, recordState, store, version);
            list.add(record);
        }
    }

    /**
     * Always writes the newest layout, which the version 52 and later path of readSnapshotData
     * reads back in the same order.
     */
    public void writeTo(DataOutput out) throws IOException
    {
        store.write(new SnapshotOutput(out, 8));
        writeRecordList(out, records2);
        writeRecordList(out, ownerRecords);
        out.writeLong(watermark);
        out.writeLong(lastMonitorTime);
    }

    private void writeRecordList(DataOutput out, List<MonitorRecord> list) throws IOException
    {
        int recordCount = list.size();
        out.writeInt(recordCount);
        if (recordCount > 0)
        {
            for (MonitorRecord record : list)
            {
                record.write(out);
            }
        }
    }

    /**
     * Replaces the list reference itself; owner records and the watermark are left as they are.
     */
    public void setRecords(List<MonitorRecord> records2, int waitCount)
    {
        this.records2 = records2;
        this.waitCount = waitCount;
    }

    public int getWaitCount()
    {
        return waitCount;
    }
}
