/*
 * Keeps a running list of monitor records across successive reads and can compute split entries
 * for blocked monitors. Each read appends the base-class items plus a batch of local entries,
 * which carry duration Integer.MAX_VALUE as a marker and are replaced on the next read.
 * prepareItems then sorts everything by time and, when merging is enabled, sweeps the distinct
 * time points to split overlapping blocked records into removedMonitors. The whole state can be
 * copied from another instance or saved with writeTo and restored with readFrom.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.cache.StoreFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class MonitorInfo extends MonitorCollection
{
	private ArrayList monitors;

	/**
	 * Entries split off from blocked monitors during owner calculation.
	 */
	private ArrayList removedMonitors;

	private ArrayList localItems;
	/**
	 * Sweep position: time points below it are skipped by later merges, and it advances only when
	 * pruning leaves no tracked owners.
	 */
	private long maxTime;
	private boolean mergeFlag;
	private long timestamp;
	private int version;
	private int count;
	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case; read
	 * once at class load.
	 */
	private static boolean skipOwnerCalc = Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");

	public MonitorInfo()
	{
		monitors = new ArrayList();
		removedMonitors = new ArrayList();
		maxTime = 0;
	}

	public synchronized void clearAll()
	{
		monitors.clear();
		removedMonitors.clear();
	}

	public ArrayList getMonitorList()
	{
		return monitors;
	}

	public void copyFrom(MonitorInfo o)
	{
		// Clears first so the copy replaces prior contents; the record objects themselves are
		// shared with o, not duplicated.
		clearAll();
		monitors.addAll(o.monitors);
		removedMonitors.addAll(o.removedMonitors);
		maxTime = o.maxTime;
		timestamp = o.timestamp;
	}

	public MonitorInfo setMerge(boolean mergeFlag)
	{
		this.mergeFlag = mergeFlag;
		return this;
	}

	@Override
	public void read(DataReader reader, int agentVersion) throws IOException
	{
		super.read(reader, agentVersion);
		localItems = new ArrayList();
		readEntries(reader, localItems);

		// Marks local entries with duration Integer.MAX_VALUE so prepareItems drops them on the
		// next read; timestamp ends as the last local entry's end time, or is unchanged if there
		// are none.
		for (Iterator it = localItems.iterator(); it.hasNext();)
		{
			MonitorRecord entry = (MonitorRecord) it.next();
			timestamp = entry.getEndTime();
			entry.setDuration(Integer.MAX_VALUE);
		}
		// version and count follow the local entries on the wire, so they must be read after
		// readEntries.
		version = reader.readInt();
		count = reader.readInt();

		prepareItems();
	}

	private synchronized void prepareItems()
	{
		// Removes the previous batch of local entries before the new ones are added, so only the
		// latest batch stays.
		for (Iterator it = monitors.iterator(); it.hasNext();)
		{
			MonitorRecord entry = (MonitorRecord) it.next();
			if (entry.getDuration() == Integer.MAX_VALUE)
			{
				it.remove();
			}
		}

		monitors.addAll(items);
		monitors.addAll(localItems);

		// With owner calculation off, the list is updated but neither cleaned of unbounded splits
		// nor sorted.
		if (skipOwnerCalc)
		{
			return;
		}

		for (Iterator it = removedMonitors.iterator(); it.hasNext();)
		{
			MonitorRecord entry = (MonitorRecord) it.next();
			if (entry.isUnbounded())
			{
				it.remove();
			}
		}

		// The sweep below walks monitors by index and relies on ascending start times.
		Collections.sort(monitors, new ByTimeComparator(this));
		if (mergeFlag)
		{
			// Ascending, duplicate-free time points: every start plus every end below
			// Long.MAX_VALUE.
			SortedSet timestamps = new TreeSet();
			for (Iterator it = monitors.iterator(); it.hasNext();)
			{
				MonitorRecord entry = (MonitorRecord) it.next();
				timestamps.add(entry.getTime());
				if (entry.getEndTime() < Long.MAX_VALUE)
				{
					timestamps.add(entry.getEndTime());
				}
			}

			Map owners = new HashMap();
			MonitorRecord currentItem = null;
			int index = 0;
			for (Iterator it = timestamps.iterator(); it.hasNext();)
			{
				Long timestamp = (Long) it.next();
				// Example with maxTime 0 and blocked records A (10 to 30) and B (20 to 40) on one
				// monitor: at 10 the empty map prunes, maxTime becomes 10 and A is tracked; at 20
				// B is tracked; at 30 A ends and B.split(A) goes to removedMonitors; at 40 B ends,
				// the map empties and maxTime becomes 40.
				if (timestamp >= maxTime)
				{
					boolean pruned = pruneOwners(owners, timestamp);
					if (pruned)
					{
						maxTime = timestamp;
					}

					// Records starting before a skipped time point are picked up at the first time
					// point that is processed, because the loop below takes every record starting
					// at or before it.
					if (monitors.size() > index)
					{
						currentItem = (MonitorRecord) monitors.get(index);
					}
					else
					{
						currentItem = null;
					}

					while (currentItem != null && currentItem.getTime() <= timestamp)
					{
						// Only blocked records are tracked, grouped by monitor id in start order.
						if (currentItem.isBlocked())
						{
							Integer monitorId = currentItem.getMonitorId();
							LinkedList list = (LinkedList) owners.get(monitorId);
							if (list == null)
							{
								list = new LinkedList();
								owners.put(monitorId, list);
							}
							list.add(currentItem);
						}

						index++;
						if (monitors.size() > index)
						{
							currentItem = (MonitorRecord) monitors.get(index);
						}
						else
						{
							currentItem = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Walks through the entries in <b>owners</b> that end at <b>timestamp</b>
	 * and splits all entries on the same monitor that end after <b>timestamp</b>.
	 *
	 * @param owners    blocked entries mapped by monitor id
	 * @param timestamp merge position
	 * @return true if the <b>owners</b> map is now empty
	 */
	private boolean pruneOwners(Map owners, long timestamp)
	{
		boolean empty = true;
		for (Iterator it = owners.values().iterator(); it.hasNext();)
		{
			LinkedList list = (LinkedList) it.next();
			for (Iterator it2 = list.iterator(); it2.hasNext();)
			{
				MonitorRecord currentItem = (MonitorRecord) it2.next();
				// At most one record ending exactly at timestamp is removed from each list per
				// call; the break stops the scan after it.
				if (currentItem.getEndTime() == timestamp)
				{
					for (Iterator it3 = list.iterator(); it3.hasNext();)
					{
						MonitorRecord item = (MonitorRecord) it3.next();
						// The record that just ended is never split against itself, because its
						// end time equals timestamp.
						if (item.getEndTime() > timestamp)
						{
							MonitorRecord split = item.split(currentItem);
							removedMonitors.add(split);
						}
					}
					it2.remove();
					break;
				}
			}

			// Empty lists are removed so that an empty map means no blocked record is still open.
			if (list.isEmpty())
			{
				it.remove();
			}
			else
			{
				empty = false;
			}
		}

		return empty;
	}

	public int getVersion()
	{
		return version;
	}

	public int getCount()
	{
		return count;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void collectInto(Collection c, boolean all)
	{
		if (all)
		{
			c.addAll(monitors);
			c.addAll(removedMonitors);
		}
		else
		{
			// Without all, local entries still carrying the Integer.MAX_VALUE duration marker and
			// unbounded split entries are left out.
			for (Iterator it = monitors.iterator(); it.hasNext();)
			{
				MonitorRecord entry = (MonitorRecord) it.next();
				if (entry.getDuration() < Integer.MAX_VALUE)
				{
					c.add(entry);
				}
			}
			for (Iterator it = removedMonitors.iterator(); it.hasNext();)
			{
				MonitorRecord entry = (MonitorRecord) it.next();
				if (!entry.isUnbounded())
				{
					c.add(entry);
				}
			}
		}
	}

	public void addItems(ArrayList items)
	{
		monitors.addAll(items);
	}

	public boolean hasItems()
	{
		return !monitors.isEmpty();
	}

	public void readFrom(DataInput in, Long2LongMap dctx, int agentVersion) throws IOException
	{
		// Appends to the current lists rather than replacing them.
		readList(in, dctx, agentVersion, monitors);
		// Streams from agent version 37 onward also carry the split entries and both time values;
		// older ones get maxTime Long.MAX_VALUE, so a later merge sweep processes no time point.
		if (agentVersion >= 37)
		{
			readList(in, dctx, agentVersion, removedMonitors);
			maxTime = in.readLong();
			timestamp = in.readLong();
		}
		else
		{
			maxTime = Long.MAX_VALUE;
		}
	}

	private void readList(DataInput in, Long2LongMap dctx, int agentVersion, ArrayList items) throws IOException
	{
		int size = in.readInt();
		items.ensureCapacity(size);

		// Each list gets its own decoding store and index map, separate from those used by
		// readEntries.
		StoreBase additionalData = StoreFactory.createStore(8);
		Map indexMap = new HashMap();
		for (int i = 0; i < size; i++)
		{
			MonitorRecord entry = new MonitorRecord();
			entry.readFrom(in, dctx, additionalData, indexMap, agentVersion);
			items.add(entry);
		}
	}

	public void writeTo(DataOutput out) throws IOException
	{
		// Always writes the layout readFrom expects for version 37 and above: both lists, then
		// maxTime and timestamp.
		writeList(out, monitors);
		writeList(out, removedMonitors);
		out.writeLong(maxTime);
		out.writeLong(timestamp);
	}

	private void writeList(DataOutput out, ArrayList items) throws IOException
	{
		int size = items.size();
		out.writeInt(size);
		if (size > 0)
		{
			for (Iterator it = items.iterator(); it.hasNext();)
			{
				MonitorRecord entry = (MonitorRecord) it.next();
				entry.writeTo(out);
			}
		}
	}
}
