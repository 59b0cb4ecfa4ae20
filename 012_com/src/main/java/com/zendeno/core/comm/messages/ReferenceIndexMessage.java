/*
 * Message reading a list of object references and a set of call statistics keyed by id, then
 * linking each reference to the statistics of the ids at both its ends. As a result, getIndexById
 * holds an entry for every id seen, whether or not statistics for it were sent.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.model.CallStats;
import com.zendeno.core.model.ObjectReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReferenceIndexMessage extends MessagePayload {
	private Collection<ObjectReference> entries;

	private Map<Long, CallStats> indexById;

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return true;
	}

	public Collection<ObjectReference> getEntries() {
		return this.entries;
	}

	public Map<Long, CallStats> getIndexById() {
		return this.indexById;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		this.entries = new ArrayList<>();
		this.indexById = new HashMap<>();

		// Each record is preceded by a marker byte: 1 means another record follows and any other
		// value ends the list. The second list below uses the same scheme.
		while (reader.readByte() == 1) {
			ObjectReference entry = new ObjectReference();
			entry.readFrom(reader);

			this.entries.add(entry);
		}
		while (reader.readByte() == 1) {
			CallStats stats = new CallStats();
			stats.readFrom(reader);

			// A repeated id replaces the statistics read earlier for it.
			this.indexById.put(stats.getId(), stats);
		}
		// Linking runs only after both lists are read, so an entry can reach statistics sent after
		// it; a reference whose two ids are equal is added once, not twice.
		Iterator it = this.entries.iterator();
		while (it.hasNext()) {
			ObjectReference entry = (ObjectReference) it.next();
			indexEntry(entry.getFromId(), entry);
			if (!entry.getToId().equals(entry.getFromId())) {
				indexEntry(entry.getToId(), entry);
			}
		}
	}

	/**
	 * An id with no statistics in the stream gets a new CallStats built from the id alone, stored
	 * before the entry is added.
	 */
	private void indexEntry(Long id, ObjectReference entry) {
		CallStats stats = (CallStats) this.indexById.get(id);
		if (stats == null) {
			stats = new CallStats(id);
			this.indexById.put(id, stats);
		}
		stats.addEntry(entry);
	}
}
