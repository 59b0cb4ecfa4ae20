/*
 * Accumulates MonitorRecord entries across repeated reads and derives pending records that link a
 * later-ending owned record to the record whose release it follows on the same monitor. Each read
 * drops the previous owned batch, which is marked with level Integer.MAX_VALUE, then appends the
 * superclass entries and the new batch. Unless a system property disables it, the list is then
 * sorted by start time. When sorted is set, the distinct start and end times are swept to match
 * releases. collectInto hands out either everything, or only unmarked monitors and unreleased
 * pending records.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.MonitorRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class MonitorOwnerResponse extends MonitorReply {
    private ArrayList<MonitorRecord> monitors = new ArrayList<MonitorRecord>();
    private ArrayList<MonitorRecord> pendingMonitors = new ArrayList<MonitorRecord>();
    /**
     * The latest owned batch, rebuilt on each readFrom call.
     */
    private ArrayList<MonitorRecord> ownedMonitors;
    /**
     * Persists across reads; times below it are skipped in later sweeps.
     */
    private long lastTime = 0;
    private int startIndex, endIndex;
    private long timestamp;
    /**
     * Read once when the class loads. When true, updateMonitors stops right after merging and
     * pendingMonitors is left untouched.
     */
    private static boolean skipOwners = Boolean.getBoolean("jprofler.dontCalculateMonitorOwners");
    private boolean sorted;

    public MonitorOwnerResponse withSorted(boolean sorted) {
        this.sorted = sorted;
        return this;
    }

    @Override
    public void readFrom(PacketReader r) throws IOException {
        super.readFrom(r);
        ownedMonitors = new ArrayList<MonitorRecord>();
        readEntries(r, ownedMonitors);
        // mark these entries so they are replaced on the next update
        for (MonitorRecord record : ownedMonitors) {
            // timestamp ends up as the end time of the last owned record, and stays unchanged when
            // the batch is empty.
            timestamp = record.getEndTime();
            record.setLevel(Integer.MAX_VALUE);
        }
        // The two indices follow the owned entries in the stream, so this order must match the
        // stream.
        startIndex = r.readInt();
        endIndex = r.readInt();
        updateMonitors();
    }

    private void updateMonitors() {
        // Drops the previous owned batch, recognised by the MAX_VALUE level set in readFrom.
        for (Iterator<MonitorRecord> it = monitors.iterator(); it.hasNext(); ) {
            MonitorRecord monitorRecord = it.next();
            if (monitorRecord.getLevel() == Integer.MAX_VALUE) {
                it.remove();
            }
        }
        monitors.addAll(entries);
        monitors.addAll(ownedMonitors);
        if (skipOwners)
            return;
        for (Iterator<MonitorRecord> it = pendingMonitors.iterator(); it.hasNext(); ) {
            if (it.next().isReleased())
                it.remove();
        }
        Collections.sort(monitors, new Comparator<MonitorRecord>() {
            public int compare(MonitorRecord d, MonitorRecord d1) {
                return (int) (d.getStartTime() - d1.getStartTime());
            }
        });
        if (sorted) {
            // Distinct times in ascending order. End times equal to Long.MAX_VALUE are left out,
            // so records with that end time never trigger a release.
            SortedSet<Long> times = new TreeSet<Long>();
            for (MonitorRecord monitor : monitors) {
                times.add(monitor.getStartTime());
                if (monitor.getEndTime() < Long.MAX_VALUE) {
                    times.add(monitor.getEndTime());
                }
            }
            // Maps a monitor id to the owned records started so far and not yet released; it is
            // rebuilt on every call.
            Map<Integer, LinkedList<MonitorRecord>> held = new HashMap<Integer, LinkedList<MonitorRecord>>();
            int p = 0;
            for (Long time : times) {
                if (time < lastTime) {
                    continue;
                }
                // Releases run before records starting at this time are added, so a record that
                // starts exactly when another ends is not paired with it. lastTime advances only
                // when every held list is empty afterwards.
                if (releaseMonitors(held, time)) {
                    lastTime = time;
                }
                // p walks the start-sorted list once, adding each record with start time at or
                // before the current time; only owned records enter held.
                MonitorRecord d = monitors.size() > p ? monitors.get(p) : null;
                while (d != null && d.getStartTime() <= time) {
                    if (d.isOwned()) {
                        LinkedList<MonitorRecord> records = held.get(d.getMonitorId());
                        if (records == null) {
                            records = new LinkedList<MonitorRecord>();
                            held.put(d.getMonitorId(), records);
                        }
                        records.add(d);
                    }
                    d = monitors.size() > ++p ? monitors.get(p) : null;
                }
            }
        }
    }

    /**
     * For each monitor's list, this handles at most one record whose end time equals time: every
     * record in that list ending later is paired with it through withOwner and added to
     * pendingMonitors, then the record is removed. It returns true when every list is empty
     * afterwards, including when held is empty. Example: list [A ends 5, B ends 9] at time 5 adds
     * B.withOwner(A), removes A, and returns false.
     */
    private boolean releaseMonitors(Map<Integer, LinkedList<MonitorRecord>> held, long time) {
        boolean first = true;

        for (LinkedList<MonitorRecord> list : held.values()) {
            for (Iterator<MonitorRecord> it = list.iterator(); it.hasNext(); ) {
                MonitorRecord record = it.next();
                if (record.getEndTime() != time) {
                    continue;
                }
                for (MonitorRecord record2 : list) {
                    if (record2.getEndTime() > time) {
                        MonitorRecord rec = record2.withOwner(record);
                        pendingMonitors.add(rec);
                    }
                }
                it.remove();
                break;
            }
            if (first && !list.isEmpty()) {
                first = false;
            }
        }
        return first;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * With allEntries false, this skips the current owned batch and any released pending records.
     */
    public void collectInto(Collection<MonitorRecord> result, boolean allEntries) {
        if (allEntries) {
            result.addAll(monitors);
            result.addAll(pendingMonitors);
        } else {
            for (MonitorRecord record : monitors) {
                if (record.getLevel() < Integer.MAX_VALUE) {
                    result.add(record);
                }
            }
            for (MonitorRecord record : pendingMonitors) {
                if (!record.isReleased()) {
                    result.add(record);
                }
            }
        }
    }

    /**
     * Records added here survive later updates unless their level is Integer.MAX_VALUE.
     */
    public void addMonitors(ArrayList<MonitorRecord> monitors) {
        this.monitors.addAll(monitors);
    }

    public boolean hasMonitors() {
        return !monitors.isEmpty();
    }
}
