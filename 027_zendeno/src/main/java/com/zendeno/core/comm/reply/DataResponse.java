/*
 * Reads monitor events through MonitorListReply and marks events still open as root nodes with
 * duration Integer.MAX_VALUE. These are merged with the inherited entries into visibleEntries.
 * When sorting is enabled, it sweeps all timestamps to split overlapping events of one monitor
 * into ownerEntries. visibleEntries, ownerEntries and lastTime persist across reads, so repeated
 * reads accumulate, and open events from the previous read are dropped first. addEntriesTo exports
 * the result, optionally leaving out open events.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.MonitorEvent;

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

public class DataResponse extends MonitorListReply {

    /**
     * Holds the events still open at read time. The list is replaced on each read.
     */
    private ArrayList<MonitorEvent> rootNodes;
    private ArrayList<MonitorEvent> visibleEntries = new ArrayList<MonitorEvent>();
    private ArrayList<MonitorEvent> ownerEntries = new ArrayList<MonitorEvent>();
    /**
     * The latest sweep timestamp at which no monitor list held an event. Earlier timestamps are
     * skipped, and the value persists across reads.
     */
    private long lastTime = 0;
    private boolean sorted;
    private int totalMonitors;
    private int totalThreads;
    private long timestamp;
    /**
     * Read once when the class loads. Boolean.getBoolean is true only for the value "true",
     * ignoring case. When true, owner pruning, sorting and the sweep are all skipped.
     */
    private static boolean skipOwnerCalculation = Boolean.getBoolean("jprofler.dontCalculateMonitorOwners");

    public DataResponse withSorted(boolean b) {
        sorted = b;
        return this;
    }

    public void read(DataReader input) throws IOException {
        super.read(input);
        rootNodes = new ArrayList<MonitorEvent>();
        readEntries(input, rootNodes);
        for (Iterator<MonitorEvent> it = rootNodes.iterator(); it.hasNext();) {
            MonitorEvent event = it.next();
            // Ends up as the end time of the last root node in list order. With no root nodes it
            // keeps its previous value.
            timestamp = event.getEndTime();
            // A MAX_VALUE duration marks an open event; computeVisibleEntries and addEntriesTo
            // both test for it.
            event.setDuration(Integer.MAX_VALUE);
        }
        totalMonitors = input.readInt();
        totalThreads = input.readInt();
        computeVisibleEntries();
    }

    private void computeVisibleEntries() {
        // Open events from the previous read are removed before the current ones are added, so a
        // still-open event is not listed twice.
        for (Iterator<MonitorEvent> it = visibleEntries.iterator(); it.hasNext();) {
            MonitorEvent event = it.next();
            if (event.getDuration() == Integer.MAX_VALUE) {
                it.remove();
            }
        }

        visibleEntries.addAll(entries);
        visibleEntries.addAll(rootNodes);

        if (skipOwnerCalculation)
            return;

        // Ongoing owner events are dropped here; the sweep below may create new splits.
        for (Iterator<MonitorEvent> it = ownerEntries.iterator(); it.hasNext();) {
            MonitorEvent event = it.next();
            if (event.isOngoing()) {
                it.remove();
            }
        }

        // sort by begin time
        Collections.sort(visibleEntries, new Comparator<MonitorEvent>() {
            // The long begin times are compared directly rather than subtracted, so large gaps
            // cannot overflow an int result.
            public int compare(MonitorEvent d, MonitorEvent d1) {
                return d.getTime() < d1.getTime() ? -1 : (d.getTime() == d1.getTime() ? 0 : 1);
            }
        });

        // The sweep runs only if withSorted(true) was called before read.
        if (sorted) {

            // create sorted set of all timestamps
            SortedSet<Long> allTimestamps = new TreeSet<Long>();
            for (Iterator<MonitorEvent> it = visibleEntries.iterator(); it.hasNext();) {
                MonitorEvent event = it.next();
                allTimestamps.add(event.getTime());
                // Open events carry an end time of Long.MAX_VALUE and add no sweep point.
                if (event.getEndTime() < Long.MAX_VALUE)
                    allTimestamps.add(event.getEndTime());
            }

            // process timestamps from the last point at which no monitor events were open
            Map<Integer, LinkedList<MonitorEvent>> events = new HashMap<Integer, LinkedList<MonitorEvent>>();
            // index of the next visible entry to assign
            int indexOfVisible = 0;
            Iterator<Long> timestampIt = allTimestamps.iterator();
            while (timestampIt.hasNext()) {
                long timestamp = timestampIt.next();
                // At each timestamp, events ending there are closed first, and then events
                // beginning at or before it are queued.
                if (timestamp < lastTime)
                    continue;
                boolean allEmpty = removeMatched(events, timestamp);
                if (allEmpty)
                    lastTime = timestamp;
                // For example, with begin times 5, 8 and 8 and timestamp 8, all three are consumed
                // and indexOfVisible becomes 3.
                MonitorEvent event = visibleEntries.size() > indexOfVisible ? visibleEntries.get(indexOfVisible) : null;
                while (event != null && event.getTime() <= timestamp) {
                    // Only events for which isGcType() is true are queued by monitor id; other
                    // events just advance the index.
                    if (event.isGcType()) {
                        LinkedList<MonitorEvent> ml = events.get(event.getMonitorId());
                        if (ml == null) {
                            ml = new LinkedList<MonitorEvent>();
                            events.put(event.getMonitorId(), ml);
                        }
                        ml.add(event);
                    }
                    indexOfVisible++;
                    event = visibleEntries.size() > indexOfVisible ? visibleEntries.get(indexOfVisible) : null;
                }
            }
        }
    }

    // removes the event ending at the timestamp from each monitor list, splits the events
    // of that list that end later and returns whether all lists are empty
    private boolean removeMatched(Map<Integer, LinkedList<MonitorEvent>> monitors, long timestamp) {
        // Only the first event in each list that ends at the timestamp is removed, because of the
        // break. For example, a list holding A ending at 20 and B ending at 30, swept at 20, adds
        // B.splitAt(A) to ownerEntries and removes A. The list is then not empty, so the method
        // returns false.
        boolean allEmpty = true;
        for (Iterator<LinkedList<MonitorEvent>> it = monitors.values().iterator(); it.hasNext();) {
            LinkedList<MonitorEvent> ml = it.next();
            for (Iterator<MonitorEvent> mlit = ml.iterator(); mlit.hasNext();) {
                MonitorEvent event = mlit.next();
                if (event.getEndTime() == timestamp) {
                    for (Iterator<MonitorEvent> ownerIt = ml.iterator(); ownerIt.hasNext();) {
                        MonitorEvent owner = ownerIt.next();
                        if (owner.getEndTime() > timestamp) {
                            MonitorEvent ownerEvent = owner.splitAt(event);
                            ownerEntries.add(ownerEvent);
                        }
                    }
                    mlit.remove();
                    break;
                }
            }
            if (allEmpty && !ml.isEmpty())
                allEmpty = false;
        }
        return allEmpty;
    }

    public int getTotalMonitors() {
        return totalMonitors;
    }

    public int getTotalThreads() {
        return totalThreads;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * With includeOwner true, everything is added. With false, open visible events and ongoing
     * owner events are skipped.
     */
    public void addEntriesTo(Collection<MonitorEvent> target, boolean includeOwner) {
        if (includeOwner) {
            target.addAll(visibleEntries);
            target.addAll(ownerEntries);
        } else {
            for (Iterator<MonitorEvent> it = visibleEntries.iterator(); it.hasNext();) {
                MonitorEvent event = it.next();
                if (event.getDuration() < Integer.MAX_VALUE) {
                    target.add(event);
                }
            }
            for (Iterator<MonitorEvent> it = ownerEntries.iterator(); it.hasNext();) {
                MonitorEvent event = it.next();
                if (!event.isOngoing()) {
                    target.add(event);
                }
            }
        }
    }

    /**
     * Appends the events without sorting. They take part in the next read's computation, where any
     * with duration MAX_VALUE are removed.
     */
    public void addEntries(ArrayList<MonitorEvent> traceEvents) {
        this.visibleEntries.addAll(traceEvents);
    }

    public boolean hasEntries() {
        return !visibleEntries.isEmpty();
    }
}
