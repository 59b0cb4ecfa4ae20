package com.zendeno.core.profile;

import com.zendeno.core.model.ModelListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Data set whose series may include a total series. The total series is kept with the other
 * entries, so it is read, written, copied and looked up like them, and is also remembered apart.
 */
public abstract class SeriesDataSet extends AbstractDataSet {

    private SessionSeries totalEntry;

    public SeriesDataSet(ModelListener owner) {
        super(owner);
    }

    /**
     * Registers the series like putEntry and remembers it as the total series.
     */
    protected void addTotalSeries(SessionSeries series) {
        putEntry(series);
        this.totalEntry = series;
    }

    /**
     * null until addTotalSeries is called, and again after the entries are cleared.
     */
    public SessionSeries getTotalSeries() {
        return this.totalEntry;
    }

    @Override
    protected void clearEntries() {
        super.clearEntries();
        this.totalEntry = null;
    }

    /**
     * Whether the total series is shown; false unless a subclass says otherwise.
     */
    public boolean isShowTotal() {
        return false;
    }

    /**
     * A new list of the series in the order they were registered.
     */
    public List<SessionSeries> getSeriesList() {
        return new ArrayList<>(getEntries().values());
    }
}
