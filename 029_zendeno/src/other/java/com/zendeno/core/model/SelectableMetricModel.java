package com.zendeno.core.model;

import com.zendeno.core.model.stats.SeriesKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Base class for MetricModels with a selected series. */
public abstract class SelectableMetricModel extends MetricModel {
	/** Key of the currently-selected 'series'. */
	private SeriesKey selectedKey;

	public SelectableMetricModel(ModelContext context) {
		super(context);
	}

	/**
	 * Null when nothing is selected or when no series is registered under the selected key.
	 */
	public MetricSeries getSelectedSeries() {
		if (selectedKey != null) {
			return getSeries(selectedKey);
		}
		return null;
	}

	public boolean isSelectionAllowed() {
		return false;
	}

	/** Get list of available series.
	 *
	 * @param reverseOrder order series newest to oldest
	 * @param selectedLast append the selected series at the end
	 *
	 * @return iterator of series to show, in proper order
	 */
	public Iterator<MetricSeries> iterateSeries(boolean reverseOrder, boolean selectedLast) {
		MetricSeries selectedSeries = getSelectedSeries();
		List<MetricSeries> liveSeries = new ArrayList<>(getSeriesMap().values());
		if (reverseOrder) {
			// create list in reversed order
			Collections.reverse(liveSeries);
		}
		// remove selected series from its position in the list
		Iterator<MetricSeries> liveSeriesIT = liveSeries.iterator();
		while (liveSeriesIT.hasNext()) {
			// Removal is by identity and stops at the first match.
			if (liveSeriesIT.next() == selectedSeries) {
				liveSeriesIT.remove();
				break;
			}
		}
		if (selectedLast) {
			// With no selection this appends a null entry.
			liveSeries.add(selectedSeries);
		}

		return liveSeries.iterator();
	}

	/* protected methods */

	protected void selectSeries(MetricSeries seriesEntry) {
		// Selecting also registers the series, replacing any series with the same key id.
		this.selectedKey = seriesEntry.getKey();
		addSeries(seriesEntry);
	}
}
