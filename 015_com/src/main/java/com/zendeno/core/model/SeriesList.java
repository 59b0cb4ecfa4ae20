/*
 * Chart model that remembers its selected series by source, not by object. It builds iteration
 * orders over all series in which the map order can be reversed and the selected series is either
 * moved to the end or left out. select records the source and then passes the series to the
 * inherited setSelected.
 */
package com.zendeno.core.model;

import com.zendeno.core.model.data.SeriesSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class SeriesList extends ChartModel {
    private SeriesSource selected;

    public SeriesList(ProfileContext context) {
        super(context);
    }

    public MetricSeries getSelectedSeries() {
        // The series is looked up by source on every call, so the result is whatever series the
        // map currently holds for it, or null when nothing is selected.
        return selected != null ? getSeries(selected) : null;
    }

    public Iterator<MetricSeries> seriesIterator(boolean reverseOrder, boolean selectedLast) {
        MetricSeries selectedSeries = getSelectedSeries();

        List<MetricSeries> seriesList = new ArrayList<MetricSeries>(getSeriesMap().values());

        if (reverseOrder) {
            Collections.reverse(seriesList);
        }

        // Removes only the first series identical to the selected one. Example: A, B, C with B
        // selected, reversed and selectedLast, gives C, A, B.
        for (Iterator<MetricSeries> iterator = seriesList.iterator(); iterator.hasNext();) {
            MetricSeries series = iterator.next();
            if (series == selectedSeries) {
                iterator.remove();
                break;
            }
        }

        // When selectedLast is false, the selected series is dropped from the iteration
        // altogether.
        if (selectedLast) {
            seriesList.add(selectedSeries);
        }

        return seriesList.iterator();
    }

    /**
     * Storing the source lets getSelectedSeries find the series that is current for that source.
     */
    protected void select(MetricSeries series) {
        selected = series.getSource();
        setSelected(series);
    }

    public boolean isLive() {
        return false;
    }
}
