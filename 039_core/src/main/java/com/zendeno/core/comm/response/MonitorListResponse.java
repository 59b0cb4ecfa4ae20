/*
 * Reads a flag-terminated list of monitor events into a fresh list on each readFrom. The list is
 * capped at a maximum taken from a system property, with a default of 500000. Every event is read
 * with the same empty key and key cache, and both live as long as the response.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.MonitorEvent;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections.store.StoreTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorListResponse extends ResponseBase {

	protected ArrayList<MonitorEvent> items;
	private StoreBase emptyKey = new StoreTemplate();
	/**
	 * Shared by all events this instance reads, so it carries over between repeated readFrom
	 * calls.
	 */
	private Map<StoreBase, StoreBase> keyCache = new HashMap<StoreBase, StoreBase>();

	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	private static int maxEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

	public ArrayList<MonitorEvent> getItems() {
		return this.items;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		this.items = new ArrayList<MonitorEvent>();
		readItems(in, this.items);
	}

	final protected void readItems(CommInputStream in, List<MonitorEvent> list) throws IOException {
		while (in.readBoolean()) {
			MonitorEvent event = new MonitorEvent();
			event.readFromStream(in, emptyKey, keyCache);
			// events beyond the limit are read but dropped
			if (list.size() < maxEntries) {
				list.add(event);
			}
		}
	}

	@Override
	public boolean usesMapping() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean isListed() {
		return true;
	}

}
