/*
 * Keeps a history of lock events and derives owner events for waiting events. Each readFrom drops
 * the current events kept from the previous read, adds the inherited entries and the newly read
 * current events, and then recalculates. Recalculation walks every distinct event time in
 * ascending order and queues waiting events per monitor. At each time, flushPending links each
 * event that ends then to the events of the same monitor still waiting past it, and stores those
 * derived events in pendingEvents. flushTime records the last time at which no queued event
 * remained, so later passes skip earlier times. readData and writeData handle the events, pending
 * events, flushTime and timestamp in that order.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfileInput;
import com.zendeno.agent.util.collection.table.DataContext;
import com.zendeno.agent.util.collection.table.DefaultValueTable;
import com.zendeno.agent.util.collection.table.ValueTable;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.LockEventRecord;
import com.zendeno.core.model.MonitorTreeInfo;
import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.util.VersionedDataOutput;
import com.zendeno.core.util.collection.counting.ExceptionCounter;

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

public class LockingHistoryData extends ProfilingMessage {

    /**
     * This is the merged list of inherited entries and current events. setEventList can replace it
     * with a list from the caller.
     */
    private List<ProfileEvent> events = new ArrayList<ProfileEvent>();
    /**
     * Holds the derived events built by flushPending. Outdated ones are pruned on each
     * recalculation unless owner calculation is switched off.
     */
    private ArrayList<ProfileEvent> pendingEvents = new ArrayList<ProfileEvent>();
    /**
     * recalculate skips any time below this value, and 0 means nothing is skipped. readData sets
     * Long.MAX_VALUE for versions below 37, which skips every time.
     */
    private long flushTime = 0L;
    private ArrayList<ProfileEvent> currentEvents;
    private int startLevel, endLevel;
    private int level;
    private long timestamp;
    /**
     * Read once from the system property when the class loads. When true, recalculate only merges
     * events and derives no owners.
     */
    private static boolean dontCalculateOwners =
            Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");

    public LockingHistoryData(MonitorTreeInfo owner) {
        super(owner);
    }

    /**
     * Synchronized like recalculate, so a clear cannot interleave with a merge.
     */
    public synchronized void clear() {
        events.clear();
        pendingEvents.clear();
    }

    public List<ProfileEvent> getEvents() {
        return events;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);

        currentEvents = new ArrayList<>();
        readEntries(in, currentEvents);
        // timestamp ends up as the end time of the last current event read; when none are read, it
        // keeps its previous value.
        for (ProfileEvent event : currentEvents) {
            timestamp = event.getEndTime();
            // current events are marked so that the next recalculation replaces them
            ((LockEventRecord) event).setIndex(Integer.MAX_VALUE);
        }

        startLevel = in.readInt();
        endLevel = in.readInt();
        readBody(in, version);
        recalculate();
    }

    private synchronized void recalculate() {
        // Removes the current events of the previous read, recognized by their Integer.MAX_VALUE
        // index, before the new ones are added.
        events.removeIf(event -> event.getIndex() == Integer.MAX_VALUE);

        events.addAll(entries);
        events.addAll(currentEvents);

        if (dontCalculateOwners) {
            return;
        }

        pendingEvents.removeIf(ProfileEvent::isOutdated);

        // The walk below consumes events in this order, advancing i past each event whose time is
        // at most the current time.
        events.sort(ProfileEvent.BY_ID);
        // Collects each distinct start time and each finite end time in ascending order. An end
        // time of Long.MAX_VALUE marks an event with no end, and that value is not added.
        SortedSet<Long> times = new TreeSet<>();
        for (ProfileEvent event : events) {
            times.add(event.getTime());
            long endTime = event.getEndTime();
            if (endTime < Long.MAX_VALUE) {
                times.add(endTime);
            }
        }
        int i = 0;
        Map<Integer, LinkedList<ProfileEvent>> unreleased = new HashMap<>();
        // Example with waiting events A (time 1, end 5) and B (time 2, end 8) on one monitor: A is
        // queued at 1 and B at 2. At 5, A is resolved and B gets a derived event owned by A. At 8,
        // B is removed and the map empties, so flushTime becomes 8.
        for (Long time : times) {
            if (time < flushTime) {
                continue;
            }

            // flushPending runs before the events of this time are queued, so an event is never
            // resolved at its own start time.
            if (flushPending(unreleased, time)) {
                flushTime = time;
            }

            ProfileEvent event = (events.size() > i) ? events.get(i) : null;
            while (event != null && event.getTime() <= time) {
                if (event.isWaiting()) {
                    // Only waiting events are queued, grouped by their monitor id cast to int.
                    LinkedList<ProfileEvent> list = unreleased.computeIfAbsent((int) event.getMonitorId(),
                            integer -> new LinkedList<>());
                    list.add(event);
                }
                event = (events.size() > ++i) ? events.get(i) : null;
            }
        }
    }

    /**
     * For each monitor, resolves the first unreleased event that ends at endTime and records
     * derived events for the events of the same monitor that end later.
     *
     * @param unreleased The unreleased events
     * @param endTime    The end time
     * @return true if no unreleased events remain
     */
    private boolean flushPending(Map<Integer, LinkedList<ProfileEvent>> unreleased, long endTime) {
        boolean flush = true;
        for (Iterator<LinkedList<ProfileEvent>> listIter = unreleased.values().iterator(); listIter.hasNext(); ) {
            LinkedList<ProfileEvent> list = listIter.next();
            for (Iterator<ProfileEvent> iter = list.iterator(); iter.hasNext(); ) {
                ProfileEvent event = iter.next();
                // At most one event per monitor is resolved in each call: the first one in queue
                // order whose end time equals endTime.
                if (event.getEndTime() != endTime) {
                    continue;
                }
                // Every queued event of the same monitor that ends after endTime gets a derived
                // event owned by the resolved one. Events ending at or before endTime get none.
                for (ProfileEvent event2 : list) {
                    if (event2.getEndTime() > endTime) {
                        ProfileEvent pendingEvent = ((LockEventRecord) event2).withOwner(event);
                        pendingEvents.add(pendingEvent);
                    }
                }
                iter.remove();
                break;
            }
            // Emptied monitor lists are dropped, so an empty map means every queued event was
            // resolved.
            if (list.isEmpty()) {
                listIter.remove();
            } else {
                flush = false;
            }
        }

        return flush;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }

    public void setEndLevel(int endLevel) {
        this.endLevel = endLevel;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * With history set, everything is returned, including outdated derived events. Without it,
     * history-only events and outdated derived events are left out.
     */
    public void collectEvents(Collection<ProfileEvent> to, boolean history) {
        if (history) {
            to.addAll(events);
            to.addAll(pendingEvents);
        } else {
            for (ProfileEvent event : events) {
                if (!event.isHistoryOnly()) {
                    to.add(event);
                }
            }
            for (ProfileEvent event : pendingEvents) {
                if (!event.isOutdated()) {
                    to.add(event);
                }
            }
        }
    }

    public boolean hasEvents() {
        return !events.isEmpty();
    }

    public void readData(DataInput in, DataContext context, int version)
            throws IOException {
        ValueTable valueTable = null;
        // From version 52 the owner reads a header and no value table is built. Earlier versions
        // skip the header and use a DefaultValueTable sized by the context's value count.
        if (version >= 52) { 
            owner.readHeader(new VersionedDataInput(in, 8), version, context);
        } else {
            valueTable = new DefaultValueTable(context.getValueCount());
        }
        readEventList(in, context, valueTable, version, events);
        // Versions below 37 carry no pending events and no times.
        if (version >= 37) { 
            readEventList(in, context, valueTable, version, pendingEvents);
            flushTime = in.readLong();
            timestamp = in.readLong();
        } else {
            // Long.MAX_VALUE makes recalculate skip every time, so data this old derives no new
            // owner events.
            flushTime = Long.MAX_VALUE;
        }
        owner.finishReading();
    }

    private void readEventList(DataInput in, DataContext context, ValueTable valueTable, int version,
            List<ProfileEvent> events)
            throws IOException {
        int length = in.readInt();
        if (events instanceof ArrayList) {
            ((ArrayList) events).ensureCapacity(length);
        }
        // One exception counter is shared by all events of this list.
        ExceptionCounter exCounter = new ExceptionCounter();
        for (int i = 0; i < length; ++i) {
            LockEventRecord event = new LockEventRecord();
            event.read(in, context, valueTable, exCounter, owner, version);
            events.add(event);
        }
    }

    public void writeData(DataOutput out) throws IOException {
        // Always writes the layout that readData fully reads only from version 52: the owner
        // header, both event lists, flushTime and timestamp.
        owner.writeHeader(new VersionedDataOutput(out, 8));
        writeEventList(out, events);
        writeEventList(out, pendingEvents);
        out.writeLong(flushTime);
        out.writeLong(timestamp);
    }

    private void writeEventList(DataOutput out, List<ProfileEvent> events)
            throws IOException {
        int size = events.size();
        out.writeInt(size);
        // The size is written even for an empty list, so readEventList always finds a count.
        if (size > 0) {
            for (ProfileEvent event : events) {
                event.write(out);
            }
        }
    }

    /**
     * Replaces the list reference and records the level. Pending events and flushTime are left as
     * they were.
     */
    public void setEventList(List<ProfileEvent> eventList, int level) {
        events = eventList;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
