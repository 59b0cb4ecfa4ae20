/*
 * Reads monitor events and rebuilds, in memory, the list of events and of events derived from
 * overlapping waits. Each read's initial events carry a marker value, so the next build removes
 * them and only the newest set remains. Other events stay and accumulate. After merging in the
 * entries read by the parent class, the events are sorted by start time. With grouping by monitor
 * enabled, they are then swept across every distinct start and end time. Waiting events are pushed
 * onto per-monitor lists, and when one finishes, a derived event is created against each wait on
 * the same monitor that lasts longer. The lastSeenTime field carries the sweep's restart point
 * from one read to the next.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.MonitorEvent;

import net.sf.retrotranslator.runtime.java.lang._Integer;
import net.sf.retrotranslator.runtime.java.lang._Long;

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

public class MonitorEventResponse extends MonitorData {
    /**
     * Holds only the latest read's initial events, each tagged with Integer.MAX_VALUE as its
     * marker.
     */
    private ArrayList<MonitorEvent> initialEvents;
    private ArrayList<MonitorEvent> events = new ArrayList<MonitorEvent>();
    private ArrayList<MonitorEvent> derivedEvents =
            new ArrayList<MonitorEvent>();
    /**
     * The latest time point at which every wait list was empty. It persists across reads, so later
     * sweeps skip time points before it.
     */
    private long lastSeenTime = 0;
    private boolean groupByMonitor;
    private int totalEventCount, totalThreadCount;
    private long endTime;

    /**
     * Read once when the class is initialized; Boolean.getBoolean gives true only if the system
     * property equals "true", ignoring case.
     */
    private static boolean skipMonitorOwners =
            Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");

    public MonitorEventResponse setGroupByMonitor(boolean groupByMonitor) {
        this.groupByMonitor = groupByMonitor;
        return this;
    }

    public void read(CommandReader in) throws IOException {
        super.read(in);

        initialEvents = new ArrayList<MonitorEvent>();
        readEntries(in, initialEvents);

        for (MonitorEvent event : initialEvents) {
            // After the loop, endTime holds the end time of the last event in list order, and it
            // keeps its old value if no events were read.
            endTime = event.getEndTime() ;
            // marked so that the next update drops them again
            event.setMarker(Integer.MAX_VALUE);
        }

        // The two totals follow the event entries on the wire.
        totalEventCount = in.readInt();
        totalThreadCount = in.readInt();

        buildEvents();
    }

    private void buildEvents() {
        Iterator i = events.iterator();

        // Drops the initial events of the previous read, whose marker was set, while keeping every
        // event added in another way.
        while (i.hasNext()) {
            if (((MonitorEvent) i.next())
                    .getMarker() == Integer.MAX_VALUE) {
                i.remove();
            }
        }

        // The order of these additions does not matter, because the list is sorted by start time
        // below.
        events.addAll(monitorEntries);
        events.addAll(initialEvents);

        // reconstruct owners
        if (skipMonitorOwners) return;

        // Provisional derived events are removed so that this build can recompute them;
        // non-provisional ones are kept.
        i = derivedEvents.iterator();

        while (i.hasNext()) {
            if (((MonitorEvent) i.next()).isProvisional()) {
                i.remove();
            }
        }

        // The sweep below walks events by index and consumes those whose start is at or before
        // each time point, so it depends on this ascending start-time order.
        Collections.sort(events,
                new Comparator() {
                    public int compareEvents(
                            MonitorEvent a,
                            MonitorEvent b) {
                        return (int) (a.getStartTime() -
                                b.getStartTime());
                    }

                    public int compare(Object o1, Object o2) {
                        return compareEvents((MonitorEvent) o1,
                                (MonitorEvent) o2);
                    }
                });

        if (groupByMonitor) {
            // Collects the distinct start and finite end times in ascending order. For example,
            // events spanning [10, 20] and [15, open] give {10, 15, 20}, because an end of
            // Long.MAX_VALUE is left out.
            SortedSet<Long> absoluteEvents = new TreeSet<Long>();

            for (MonitorEvent event : events) {
                absoluteEvents.add(_Long.valueOf(
                        event.getStartTime()));

                if (event.getEndTime() < Long.MAX_VALUE) {
                    absoluteEvents.add(
                            _Long.valueOf(
                                    event.getEndTime()));
                }
            }

            // Maps a monitor id to the waiting events that have started but not yet been completed
            // in this sweep. It is local, so open waits are rebuilt from the events on the next
            // build.
            Map<Integer, LinkedList<MonitorEvent>>
                    waitStacks =
                    new HashMap<Integer, LinkedList<MonitorEvent>>();
            int eventIndex = 0;

            for (Long absoluteTimestamp : absoluteEvents) {
                long absoluteTime =
                        absoluteTimestamp;

                // At each time point, waits ending there are completed first, and then the events
                // starting there are pushed.
                if (absoluteTime >= lastSeenTime) {
                    boolean allEmpty =
                            completeMonitorsAt(
                                    waitStacks,
                                    absoluteTime);

                    // Only a point where every wait list is empty becomes the new restart point
                    // for later builds.
                    if (allEmpty)
                        lastSeenTime =
                                absoluteTime;

                    MonitorEvent event =
                            events.size() > eventIndex ?
                                    events.get(eventIndex) : null;

                    // Advances through events with a start at or before this time; any skipped
                    // earlier points are caught up here, because the condition is "≤".
                    while (event != null &&
                            event.getStartTime() <= absoluteTime) {
                        if (event.isWaiting()) {
                            LinkedList<MonitorEvent> waitStack =
                                    waitStacks.get(_Integer.valueOf(
                                            event.getMonitorId()));

                            if (waitStack == null) {
                                waitStack =
                                        new LinkedList<MonitorEvent>();
                                waitStacks.put(
                                        _Integer.valueOf(
                                                event.getMonitorId()),
                                        waitStack);
                            }

                            waitStack.add(event);
                        }

                        event =
                                events.size() > ++eventIndex ?
                                        events.get(eventIndex) : null;
                    }
                }
            }
        }
    }

    /**
     * For each monitor's list, finds the first wait whose end equals time. It derives an event
     * from every wait in that list ending after time, removes the finished wait and returns
     * whether all lists are now empty. For example, if monitor 7 holds A ending at 30 and B ending
     * at 50, then at 30 B.deriveEvent(A) is recorded, A is removed, and the result is false
     * because B remains.
     */
    private boolean completeMonitorsAt(
            Map<Integer, LinkedList<MonitorEvent>> waitStacks,
            long time) {
        boolean allEmpty = true;

        for (LinkedList<MonitorEvent> waitStack : waitStacks.values()) {
            Iterator i = waitStack.iterator();

            while (i.hasNext()) {
                MonitorEvent waitEvent = (MonitorEvent) i.next();

                if (waitEvent.getEndTime() != time)
                    continue;

                Iterator<MonitorEvent> it = waitStack.iterator();

                while (it.hasNext()) {
                    MonitorEvent waitEvent2 = it.next();

                    // Skips the finished wait itself and any other wait that ends at or before
                    // this time.
                    if (waitEvent2.getEndTime() <= time)
                        continue;

                    MonitorEvent initialEvent =
                            waitEvent2.deriveEvent(waitEvent);
                    derivedEvents.add(initialEvent);
                }

                // Only the first matching wait per list is removed per call, so a second wait
                // ending at the same time stays in the list.
                i.remove();
                break;
            }

            if (allEmpty && !waitStack.isEmpty()) {
                allEmpty = false;
            }
        }

        return allEmpty;
    }

    public int getTotalEventCount() {
        return totalEventCount;
    }

    public int getTotalThreadCount() {
        return totalThreadCount;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * With calculated events, everything is added. Without them, the latest initial events, which
     * carry the marker, and the provisional derived events are left out.
     */
    public void collectEvents(
            Collection<MonitorEvent> events, boolean withCalculatedEvents) {
        if (withCalculatedEvents) {
            events.addAll(this.events);
            events.addAll(this.derivedEvents);
        } else {
            for (MonitorEvent event : this.events) {
                if (event.getMarker() < Integer.MAX_VALUE) {
                    events.add(event);
                }
            }

            for (MonitorEvent event : derivedEvents) {
                if (!event.isProvisional()) {
                    events.add(event);
                }
            }
        }
    }

    /**
     * Appended events keep their own marker and are not sorted until the next build.
     */
    public void addEvents(
            ArrayList<MonitorEvent> events) {
        this.events.addAll(events);
    }

    public boolean hasEvents() {
        return !events.isEmpty();
    }
}
