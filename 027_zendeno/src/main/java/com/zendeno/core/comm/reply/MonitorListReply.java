/*
 * Reads a list of monitor events, each preceded by a boolean, into a new list on every read. All
 * events of one reply share a single key template and key cache.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.MonitorEvent;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections.store.StoreTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorListReply extends Response
{
	protected ArrayList<MonitorEvent> entries;

	private StoreBase keyTemplate = new StoreTemplate();
	private Map<StoreBase, StoreBase> keyCache = new HashMap<StoreBase, StoreBase>();
	/**
	 * Cap on the number of kept entries, read from a system property once when the class loads; it
	 * is 500000 when the property is unset or not an integer.
	 */
	private static int maxEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

	public ArrayList<MonitorEvent> getEntries()
	{
		return entries;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);
		entries = new ArrayList<MonitorEvent>();
		readEntries(input, entries);
	}

	protected final void readEntries(DataReader input, List<MonitorEvent> entries) throws IOException
	{
		// all entries are consumed from the stream, but only up to maxEntries are kept
		while (input.readBoolean()) {
			MonitorEvent currentEntry = new MonitorEvent();
			currentEntry.readFromStream(input, keyTemplate, keyCache);
			// Events past the cap are still read from the stream, so the stream stays aligned for
			// whatever follows.
			if (entries.size() < maxEntries) {
				entries.add(currentEntry);
			}
		}
	}

	public boolean isSummary()
	{
		return false;
	}

	public boolean isLive()
	{
		return false;
	}

	public boolean isSorted()
	{
		return true;
	}
}
