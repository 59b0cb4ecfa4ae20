/*
 * Holds the monitor events of one call tree in two lists: ownedItems, the events as read, and
 * ownerItems, copies derived when an event ends while others in the same group are still open.
 * Agent data arrives through readFrom(AgentEvent), which reads plain items, monitor items, two
 * counters and the owner tree, then calls updateOwners to rebuild ownedItems and derive the
 * copies. Stored snapshots go through readFrom(DataInput) and writeTo, which handle the owner
 * tree, both lists, lastTimestamp and totalTime in that order. lastTimestamp marks where owner
 * matching resumes on the next update.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.util.collections.primitives.LongIdSet;
import com.zendeno.agent.util.filter.ThreadIdSet;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.TimedNode;
import com.zendeno.core.model.LongArrayList;
import com.zendeno.core.util.DataInputReader;
import com.zendeno.core.util.DataOutputWriter;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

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

public class SnapshotHeader extends AbstractItemData {

    private List<ProfileEvent> monitorItems;
    private List<ProfileEvent> ownedItems = new ArrayList<ProfileEvent>();
    private List<ProfileEvent> ownerItems = new ArrayList<ProfileEvent>();
    private long lastTimestamp = 0;

    private int ownedCount;
    private int waitingCount;
    private int blockedCount;
    private long totalTime;

    private static boolean dontCalculateMonitorOwners = Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");

    public SnapshotHeader(CallTree callTree) {
        super(callTree);
    }

    public synchronized void clearItems() {
        ownedItems.clear();
        ownerItems.clear();
    }

    public List<ProfileEvent> getOwnedItems() {
        return ownedItems;
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        super.readFrom(in, protocolVersion);
        monitorItems = new ArrayList<>();
        readItems(in, monitorItems);
        // totalTime ends up as the end time of the last monitor item in read order. Each monitor
        // item's duration is set to Integer.MAX_VALUE, and updateOwners uses that marker to find
        // them.
        for (ProfileEvent event : monitorItems) {
            totalTime = event.getEndTime();
            ((TimedNode) event).setDuration(Integer.MAX_VALUE);
        }

        ownedCount = in.readInt();
        waitingCount = in.readInt();

        // The owner tree follows both counters on the stream, so this call must stay after the two
        // readInt calls.
        readOwner(in, protocolVersion);

        updateOwners();
    }

    private synchronized void updateOwners() {
        // Items carrying the Integer.MAX_VALUE marker are the previous read's monitor items, so
        // removing them first stops them from being added twice.
        ownedItems.removeIf(item -> item.getDuration() == Integer.MAX_VALUE); // remove the previous owned items
        ownedItems.addAll(items); // add the new items
        ownedItems.addAll(monitorItems);

        // With the system property set, ownedItems is still refreshed, but no owner copies are
        // derived and lastTimestamp stays as it was.
        if (dontCalculateMonitorOwners) {
            return;
        }

        ownerItems.removeIf(ProfileEvent::isCollapsed);
        // Ids serve as start times below, so sorting by id lets one index walk ownedItems in start
        // order.
        ownedItems.sort(ProfileEvent.BY_ID);

        // The set holds every start id and every end time below Long.MAX_VALUE, sorted and without
        // duplicates. Items whose end is Long.MAX_VALUE are therefore never seen ending.
        SortedSet<Long> timestamps = new TreeSet<>();
        for (ProfileEvent item : ownedItems) {
            timestamps.add(item.getId());
            if (item.getEndTime() < Long.MAX_VALUE) {
                timestamps.add(item.getEndTime());
            }
        }

        // Open root items grouped by getCountValue; each list keeps its items in start order.
        Map<Integer, LinkedList<ProfileEvent>> stackMap = new HashMap<>();
        int itemIndex = 0;

        for (Long now : timestamps) {
            if (now >= lastTimestamp) {
                // Ends are processed before starts at the same point, so an item starting exactly
                // when another ends is not treated as waiting on it.
                if (removeMatched(stackMap, now)) {
                    // lastTimestamp only advances to points at which every group is empty after
                    // removal.
                    lastTimestamp = now;
                }

                ProfileEvent item = ownedItems.size() > itemIndex ? ownedItems.get(itemIndex) : null;
                while (item != null && item.getId() <= now) {
                    // Non-root items are stepped over by the index without being grouped.
                    if (item.isRoot()) {
                        LinkedList<ProfileEvent> list = stackMap.computeIfAbsent(item.getCountValue(), integer -> new LinkedList<>());
                        list.add(item);
                    }

                    itemIndex++;
                    item = ownedItems.size() > itemIndex ? ownedItems.get(itemIndex) : null;
                }
            }
        }
    }

    /**
     * Example: group 5 holds A (id 10, end 30) and B (id 20, end 50). At point 30, A ends while B
     * is still open, so B.detachCopy(A) goes to ownerItems and A is removed. At point 50, B ends
     * alone, the group empties, and the method returns true.
     */
    private boolean removeMatched(Map<Integer, LinkedList<ProfileEvent>> stackMap, long now) {
        boolean valuesEmpty = true;
        Iterator<LinkedList<ProfileEvent>> iterator = stackMap.values().iterator();
        while (iterator.hasNext()) {
            LinkedList<ProfileEvent> stack = iterator.next();
            Iterator<ProfileEvent> descIterator = stack.iterator();
            while (descIterator.hasNext()) {
                ProfileEvent desc = descIterator.next();
                if (desc.getEndTime() == now) {
                    // The loop also visits desc itself, but only items with an end after now get a
                    // copy.
                    for (ProfileEvent waiterDesc : stack) {
                        if (waiterDesc.getEndTime() > now) {
                            ProfileEvent waiterEvent = ((TimedNode) waiterDesc).detachCopy(desc);
                            ownerItems.add(waiterEvent);
                        }
                    }
                    descIterator.remove();
                    break;
                }
            }
            if (stack.isEmpty()) {
                iterator.remove();
            } else {
                valuesEmpty = false;
            }
        }
        // This is also true when the map was empty to begin with, so the first point always sets
        // lastTimestamp.
        return valuesEmpty;
    }

    public int getOwnedCount() {
        return ownedCount;
    }

    public int getWaitingCount() {
        return waitingCount;
    }

    public void setOwnedCount(int ownedCount) {
        this.ownedCount = ownedCount;
    }

    public void setWaitingCount(int waitingCount) {
        this.waitingCount = waitingCount;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    /**
     * With includeCollapsed both lists are added whole. Otherwise, owned items flagged unknown and
     * owner copies flagged collapsed are skipped.
     */
    public void collectItems(Collection<ProfileEvent> collection, boolean includeCollapsed) {
        if (includeCollapsed) {
            collection.addAll(ownedItems);
            collection.addAll(ownerItems);
        } else {
            for (ProfileEvent ownedItem : ownedItems) {
                if (!ownedItem.isUnknown()) {
                    collection.add(ownedItem);
                }
            }
            for (ProfileEvent ownerItem : ownerItems) {
                if (!ownerItem.isCollapsed()) {
                    collection.add(ownerItem);
                }
            }
        }
    }

    public boolean hasOwnedItems() {
        return !ownedItems.isEmpty();
    }

    /**
     * When vindex is 52 or more, the owner tree is read first, using descDb lookups. Below 52, no
     * owner tree is read, and a duplicate checker built from descDb's values is used for the
     * entries. From 37 on, ownerItems, lastTimestamp and totalTime follow. Older data sets
     * lastTimestamp to Long.MAX_VALUE, so updateOwners skips every point below it.
     */
    public void readFrom(DataInput in, Long2LongMap descDb, int vindex) throws IOException {
        LongIdSet dupChecker = null;
        if (vindex >= 52) {
            owner.readFrom(new DataInputReader(in, 8), vindex, descDb::get);
        } else {
            dupChecker = new ThreadIdSet(descDb.values().toLongArray())::test;
        }

        readEntries(in, descDb, dupChecker, vindex, ownedItems);
        if (vindex >= 37) {
            readEntries(in, descDb, dupChecker, vindex, ownerItems);
            lastTimestamp = in.readLong();
            totalTime = in.readLong();
        } else {
            lastTimestamp = Long.MAX_VALUE;
        }

        owner.clearCache();
    }

    private void readEntries(DataInput in, Long2LongMap descDb, LongIdSet dupChecker, int vindex, List<ProfileEvent> list) throws IOException {
        int entries = in.readInt();
        // Pre-sizing applies only to an ArrayList, because setOwnedItems can install a list of
        // another type.
        if (list instanceof ArrayList) {
            ((ArrayList)list).ensureCapacity(entries);
        }
        // One counter is shared by every readEntry call for this list.
        LongArrayList counter = new LongArrayList();
        for (int i = 0; i < entries; i++) {
            TimedNode sampleTreeNode = new TimedNode();
            sampleTreeNode.readEntry(in, descDb::get, dupChecker, counter, owner, vindex);
            list.add(sampleTreeNode);
        }
    }

    /**
     * Writes the same layout that readFrom(DataInput) expects when vindex is 52 or higher.
     */
    public void writeTo(DataOutput out) throws IOException {
        owner.writeTo(new DataOutputWriter(out, 8));
        writeEntries(out, ownedItems);
        writeEntries(out, ownerItems);
        out.writeLong(lastTimestamp);
        out.writeLong(totalTime);
    }

    private void writeEntries(DataOutput out, List<ProfileEvent> list) throws IOException {
        int entries = list.size();
        out.writeInt(entries);
        if (entries > 0) {
            for (ProfileEvent item: list) {
                item.writeTo(out);
            }
        }
    }

    /**
     * Replaces the list reference without copying it. This is also the only place blockedCount is
     * set.
     */
    public void setOwnedItems(List<ProfileEvent> ownedItems, int blockedCount) {
        this.ownedItems = ownedItems;
        this.blockedCount = blockedCount;
    }

    public int getBlockedCount() {
        return blockedCount;
    }

}
