/*
 * Extends a series with one selected entry, remembered by its series type and looked up through
 * the entry map by sort index. Subclasses mark it with addSelected while building entries, and
 * iterateOthers then yields every other entry.
 */
package com.zendeno.core.statistics;

import com.zendeno.core.statistics.telemetry.SeriesType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class SelectableSeries extends Series {

	private SeriesType selected;

	public SelectableSeries(SnapshotSource host) {
		super(host);
	}

	public boolean isStackable() {
		return false;
	}

	public SeriesEntry getSelectedEntry() {
		return selected != null ? getEntry(selected) : null;
	}

	/**
	 * Works on a copy of the entry values in insertion order, so removing through the returned
	 * iterator leaves the series unchanged. Only the first entry identical to the selected one is
	 * dropped, and with no selection none is.
	 */
	public Iterator<SeriesEntry> iterateOthers(boolean reverseOrder) {
		SeriesEntry selected = getSelectedEntry();
		List<SeriesEntry> others = new ArrayList<SeriesEntry>(getEntries().values());
		if (reverseOrder) {
			Collections.reverse(others);
		}
		for (Iterator<SeriesEntry> iterator = others.iterator(); iterator.hasNext(); ) {
			SeriesEntry current = iterator.next();
            if (current == selected) {
                iterator.remove();
				break;
			}
		}

		return others.iterator();
	}

	protected void addSelected(SeriesEntry entry) {
		selected = entry.getSeriesType();
		addEntry(entry);
	}

}
