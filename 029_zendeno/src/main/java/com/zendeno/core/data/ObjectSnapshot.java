/*
 * Keeps monitor entries read from the agent and derives extra entries for those still open when
 * another entry on the same monitor ends. read takes the superclass data, a new batch of entries,
 * the frame and thread counts, and the context. It then calls mergeObjects, which combines the old
 * entries, the inherited entries and the new batch and replays them in time order through
 * releaseObjects. readFrom and writeTo store the lists, cutoff and timestamp in a binary form that
 * is gated by version. mergeObjects and clearLists change the lists under the instance lock, but
 * the getters hand out the live lists.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.util.collections.primitives.LongIdSet;
import com.zendeno.agent.util.filter.ThreadIdSet;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.LongArrayList;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.TimedNode;
import com.zendeno.core.util.DataInputReader;
import com.zendeno.core.util.DataOutputWriter;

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

public class ObjectSnapshot extends AbstractMonitorMessage {
    /**
     * All merged entries. Entries whose duration is Integer.MAX_VALUE are the latest batch and are
     * replaced on the next merge.
     */
    private List<ProfileEvent> objects;
    /**
     * The batch from the latest read. read marks each of these with duration Integer.MAX_VALUE so
     * that the next merge can find and drop them.
     */
    private List<ProfileEvent> newObjects;
    /**
     * Copies made during replay for entries that were still open when another entry on the same
     * monitor ended.
     */
    private List<ProfileEvent> derivedObjects;
    private int frameCount;
    private int threadCount;
    private long timestamp;
    /**
     * The time point from which mergeObjects replays. It moves forward to the last point at which
     * no entry was open, so later merges skip the points before it.
     */
    private long cutoff;
    private static boolean skipOwners;
    private int level;

    static {
        // Read once, at class load. When true, mergeObjects merges the lists but derives nothing.
        ObjectSnapshot.skipOwners = Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");
    }

    public ObjectSnapshot(final CallTree visitor) {
        super(visitor);
        this.objects = new ArrayList<ProfileEvent>();
        this.derivedObjects = new ArrayList<ProfileEvent>();
        this.cutoff = 0L;
    }

    public synchronized void clearLists() {
        this.objects.clear();
        this.derivedObjects.clear();
    }

    public List<ProfileEvent> getObjects() {
        return this.objects;
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        super.read(reader, proxyVersion);
        this.newObjects = new ArrayList<ProfileEvent>();
        this.readEntries(reader, this.newObjects);
        for (final ProfileEvent o : this.newObjects) {
            // timestamp ends up as the end time of the last entry in the batch, and an empty batch
            // leaves it unchanged.
            this.timestamp = o.getEndTime();
            ((TimedNode) o).setDuration(Integer.MAX_VALUE);
        }
        // These reads must follow the entry list in this order. mergeObjects runs last because it
        // uses the inherited entries and the new batch.
        this.frameCount = reader.readInt();
        this.threadCount = reader.readInt();
        this.readContext(reader, proxyVersion);
        this.mergeObjects();
    }

    private synchronized void mergeObjects() {
        // Drops the previous batch, marked with duration Integer.MAX_VALUE by read, so each read
        // replaces that batch instead of piling it up.
        this.objects.removeIf(heapObject2 -> heapObject2.getDuration() == Integer.MAX_VALUE);
        this.objects.addAll(this.entries);
        this.objects.addAll(this.newObjects);
        if (ObjectSnapshot.skipOwners) {
            return;
        }
        // Collapsed derived entries are discarded before the replay, which may add new ones; other
        // derived entries stay.
        this.derivedObjects.removeIf(ProfileEvent::isCollapsed);
        // The replay below walks objects with one index i and stops at the first entry whose time
        // is after the current point. It therefore relies on id order matching start-time order.
        this.objects.sort(ProfileEvent.BY_ID);
        // Collects the distinct start times and every finite end time in ascending order; an end
        // time of Long.MAX_VALUE adds no point. For example, entries (10,30) and (20,MAX) give the
        // points 10, 20 and 30.
        final SortedSet<Long> timepoints = new TreeSet<Long>();
        for (final ProfileEvent object : this.objects) {
            timepoints.add(object.getTime());
            if (object.getEndTime() < Long.MAX_VALUE) {
                timepoints.add(object.getEndTime());
            }
        }
        // entries grouped by monitor, replayed in time order starting at the last point where no entry was open
        final Map<Integer, LinkedList<ProfileEvent>> objectMap = new HashMap<Integer, LinkedList<ProfileEvent>>();
        int i = 0;
        for (long timepoint : timepoints) {
            // Points before cutoff are skipped without advancing i. Entries that start before
            // cutoff are therefore all added at the first point that is processed.
            if (timepoint >= this.cutoff) {
                // Entries ending at this point are released before the entries starting at it are
                // added. As a result, an entry that starts exactly when another ends on the same
                // monitor gets no derived copy.
                final boolean removeObjects = this.releaseObjects(objectMap, timepoint);
                if (removeObjects) {
                    this.cutoff = timepoint;
                }
                ProfileEvent next = (this.objects.size() > i) ? this.objects.get(i) : null;
                while (next != null && next.getTime() <= timepoint) {
                    if (next.isRoot()) {
                        // Only root entries are tracked, keyed by getCountValue as the monitor.
                        // Non-root entries still advance i.
                        objectMap.computeIfAbsent(next.getCountValue(), k -> new LinkedList()).add(next);
                    }
                    next = ((this.objects.size() > ++i) ? this.objects.get(i) : null);
                }
            }
        }
    }

    // Removes the entries ending at the given time and derives entries for those still open on the same monitor.
    // Returns whether no entry is left open.
    private boolean releaseObjects(final Map<Integer, LinkedList<ProfileEvent>> objectMap, final long timepoint) {
        // Example: on one monitor, A (10,30) and B (20,50) are open. At 30, A is removed, a copy
        // of B detached with A goes to derivedObjects, and B stays, so the method returns false.
        // At 50, B is removed, the emptied list is dropped, and the method returns true.
        boolean result = true;
        final Iterator<LinkedList<ProfileEvent>> listIterator = objectMap.values().iterator();
        while (listIterator.hasNext()) {
            final LinkedList<ProfileEvent> list = listIterator.next();
            final Iterator<ProfileEvent> objectIterator = list.iterator();
            while (objectIterator.hasNext()) {
                final ProfileEvent object = objectIterator.next();
                if (object.getEndTime() != timepoint) {
                    continue;
                }
                // Every entry on the same monitor still open after this point gets a copy, made by
                // detachCopy with the ending entry. Entries ending at or before the point get
                // none.
                for (final ProfileEvent other : list) {
                    if (other.getEndTime() <= timepoint) {
                        continue;
                    }
                    final ProfileEvent derivedObject = ((TimedNode) other).detachCopy(object);
                    this.derivedObjects.add(derivedObject);
                }
                // Removing through the iterator keeps the list walk valid, and the break ends the
                // scan of this monitor after one removal.
                objectIterator.remove();
                break;
            }
            // An emptied monitor list leaves the map. Any non-empty list makes the result false,
            // so cutoff advances only when every monitor is idle.
            if (!list.isEmpty()) {
                result = false;
            } else {
                listIterator.remove();
            }
        }
        return result;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getThreadCount() {
        return this.threadCount;
    }

    public void setFrameCount(final int frameCount) {
        this.frameCount = frameCount;
    }

    public void setThreadCount(final int threadCount) {
        this.threadCount = threadCount;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * With the flag set, both lists are copied in whole. Without it, unknown entries are left out
     * of objects and collapsed entries are left out of derivedObjects.
     */
    public void collectObjects(final Collection<ProfileEvent> collectedObjects, final boolean includeCurrentlyWaitingObjects) {
        if (includeCurrentlyWaitingObjects) {
            collectedObjects.addAll(this.objects);
            collectedObjects.addAll(this.derivedObjects);
        } else {
            for (final ProfileEvent object : this.objects) {
                if (object.isUnknown()) {
                    continue;
                }
                collectedObjects.add(object);
            }
            for (final ProfileEvent object : this.derivedObjects) {
                if (object.isCollapsed()) {
                    continue;
                }
                collectedObjects.add(object);
            }
        }
    }

    public boolean hasObjects() {
        return !this.objects.isEmpty();
    }

    /**
     * Reads the form written by writeTo. From version 52 the context comes first, with its ids
     * mapped through remapper. Older data has no context here, and entries are instead filtered by
     * a ThreadIdSet built from the remapper's values.
     */
    public void readFrom(final DataInput in, final Long2LongMap remapper, final int proxyVersion) throws IOException {
        LongIdSet filter = null;
        if (proxyVersion >= 52) {
            this.context.readFrom(new DataInputReader(in, 8), proxyVersion, remapper::get);
        } else {
            filter = new ThreadIdSet(remapper.values().toLongArray())::test;
        }
        this.readObjectList(in, remapper, filter, proxyVersion, this.objects);
        // Derived entries, cutoff and timestamp are stored only from version 37. For older data,
        // cutoff becomes Long.MAX_VALUE so that later merges replay no point below it.
        if (proxyVersion >= 37) {
            this.readObjectList(in, remapper, filter, proxyVersion, this.derivedObjects);
            this.cutoff = in.readLong();
            this.timestamp = in.readLong();
        } else {
            this.cutoff = Long.MAX_VALUE;
        }
        this.context.clearCache();
    }

    private void readObjectList(final DataInput in, final Long2LongMap remapper, final LongIdSet filter, final int proxyVersion, final List<ProfileEvent> result) throws IOException {
        final int count = in.readInt();
        // The count presizes an ArrayList target. A zero or negative count reads no entries.
        if (result instanceof ArrayList) {
            ((ArrayList) result).ensureCapacity(count);
        }
        // One scratch list is shared by every entry read into this list.
        final LongArrayList histogramSink = new LongArrayList();
        for (int i = 0; i < count; ++i) {
            final TimedNode entry = new TimedNode();
            entry.readEntry(in, remapper::get, filter, histogramSink, this.context, proxyVersion);
            result.add(entry);
        }
    }

    /**
     * Writes in the order readFrom expects for version 52 and later. newObjects, the frame and
     * thread counts and level are not stored.
     */
    public void writeTo(final DataOutput out) throws IOException {
        this.context.writeTo(new DataOutputWriter(out, 8));
        this.writeObjectList(out, this.objects);
        this.writeObjectList(out, this.derivedObjects);
        out.writeLong(this.cutoff);
        out.writeLong(this.timestamp);
    }

    private void writeObjectList(final DataOutput out, final List<ProfileEvent> objects) throws IOException {
        final int count = objects.size();
        out.writeInt(count);
        if (count > 0) {
            for (final ProfileEvent o : objects) {
                o.writeTo(out);
            }
        }
    }

    /**
     * Keeps the caller's list itself, so later merges and clearLists change that list. level is
     * only stored here and returned by getLevel.
     */
    public void setObjects(final List<ProfileEvent> objects, final int level) {
        this.objects = objects;
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }
}
