/*
 * Keeps one selected series on top of a data set. select stores a series and records its
 * descriptor. iterateSeries looks that series up again through resetTotals and moves it out of the
 * normal entry order.
 */
package com.zendeno.core.profile;

import com.zendeno.core.model.ModelListener;
import com.zendeno.core.stats.Line;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractCounterModel extends AbstractDataSet {
    private Line selected;

    public AbstractCounterModel(ModelListener context) {
        super(context);
    }

    public SessionSeries resetTotals() {
        if (selected != null) {
            return getEntry(selected);
        }
        return null;
    }

    /**
     * The selected series is taken out of the copied entry list, by identity and only once, and is
     * appended last only when forChartArea is true. Example: entries A, B, C with B selected and
     * reverse true give C, A, or C, A, B for the chart area.
     */
    public Iterator<SessionSeries> iterateSeries(boolean reverse, boolean forChartArea) {
        SessionSeries firstEntry = resetTotals();

        List<SessionSeries> list = new ArrayList<>(getEntries().values());

        if (reverse) {
            Collections.reverse(list);
        }

        Iterator<SessionSeries> it = list.iterator();
        while (it.hasNext()) {
            if (it.next() == firstEntry) {
                it.remove();
                break;
            }
        }

        if (forChartArea) {
            list.add(firstEntry);
        }

        return list.iterator();
    }

    protected void select(SessionSeries series) {
        selected = series.getDescriptor();
        putEntry(series);
    }

    @Override
    public boolean isPaused() {
        return false;
    }
}
