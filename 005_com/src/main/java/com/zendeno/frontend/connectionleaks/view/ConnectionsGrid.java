/*
 * Histogram chart for the leak detail view. It bins the owner's events by the value its event kind
 * selects and takes the maximum from the largest value. An activated bin range becomes a probe
 * filter on the owning events view, and turning selection off removes that filter. On the first
 * data load, a filter that already exists is shown as the selected range. The chart settings and
 * controllers are all delegated to the owning LeakDetailView.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.chart.Bin;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.probes.common.details.EventHistogram;
import com.zendeno.frontend.probes.common.details.EventHistogramView;
import com.zendeno.frontend.probefilter.ProbeFilter;

import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;

public class ConnectionsGrid extends EventHistogram {
    private List<? extends ProbeEvent> rows;
    /**
     * Stays true until the first setData call finishes, so an existing filter range is restored
     * only once.
     */
    private boolean firstSetData = true;

    public ConnectionsGrid(LeakDetailView leakDetailView) {
        super(leakDetailView);

        initialize();
    }

    public LeakDetailView getOwner() {
        return (LeakDetailView) super.getHistogramView();
    }

    @Override
    public MetricKind getSummary() {
        return getOwner().getFilter().getValueMode();
    }

    public void setData(List<? extends ProbeEvent> data) {
        rows = data;
        ToLongFunction<ProbeEvent> valueFunction = getValueFunction();
        // An empty list leaves the previous maximum unchanged.
        data.stream().max(Comparator.comparingLong(valueFunction)).ifPresent(maxRow -> {
            setMaxValue(valueFunction.applyAsLong(maxRow));
        });

        refreshBins();

        if (firstSetData) {
            ProbeFilter probeFilter = getOwner().getMonitor().findFilter(getOwner().getDefaultKey(), ProbeFilter.class);
            if (probeFilter != null) {
                setRange(probeFilter.getLowerBound(), probeFilter.getUpperBound());
            }
        }
        firstSetData = false;
    }

    @Override
    protected int computeRows(List<Bin> bins) {
        // Before any data is set, 20 rows are reported and no bins are added.
        if (rows == null) {
            return 20;
        }

        long resolution = getUnit();
        // Uses at least 20 rows, and the bin width is scale times the row count. For example, a
        // maximum of 5000, unit 10 and scale 2 give 5000 / 10 / 2 = 250 rows and a step of 500.
        int rowCount = Math.max(20, (int)(getMaxValue() / resolution / getScale()));
        int step = (int)(getScale() * rowCount);

        ToLongFunction<ProbeEvent> function = getValueFunction();
        // Sorts the list passed to setData in place, so each value either falls into the current
        // bin or opens a new one.
        rows.sort(Comparator.comparingLong(function));

        // the rows are sorted, so a new bin is only needed once a value passes the end of the current one
        Bin bin = null;
        for (ProbeEvent event : rows) {
            long value = function.applyAsLong(event) / resolution;
            if (bin == null || bin.getEnd() < value) {
                // A new bin starts at the scaled value rounded down to a multiple of step: with
                // step 500, a scaled value of 1234 opens the bin 1000 to 1500. A value equal to
                // the current bin's end stays in that bin.
                long lower = value / step * step;

                bins.add(bin = new Bin(lower, lower + step));
            }

            bin.count += 1L;
        }

        return rowCount;
    }

    private ToLongFunction<ProbeEvent> getValueFunction() {
        return getOwner().getFilter().getValueFunction();
    }

    @Override
    protected int getRowCount() {
        if (rows == null) {
            // Reports no rows before the first setData.
            return 0;
        }

        return super.getRowCount();
    }

    @Override
    protected void onEntryActivated(LongRange range) {
        LeakDetailView ownerView = getOwner();
        // The new filter uses the owner's event kind and the activated range, and it is given a
        // callback that refreshes the owner view.
        ownerView.getMonitor().applyFilter(new ProbeFilter(ownerView.getFilter(), range, () -> getOwner().refreshView()));
    }

    @Override
    public void setSelectionActive(boolean enabled) {
        super.setSelectionActive(enabled);
        if (!enabled) {
            LeakDetailView ownerView = getOwner();
            // Clearing the selection removes the filter found under the owner's default key.
            ownerView.getMonitor().removeFilter(ownerView.getDefaultKey());
        }
    }

    @Override
    public EventHistogramView getHistogramView() {
        return getOwner();
    }

    @Override
    public HistogramController getHistogramController() {
        return getOwner();
    }

    @Override
    public ChartSettingsHolder getChartSettings() {
        return getOwner();
    }

    @Override
    public PopupChartPanel getPopupPanel() {
        return getOwner();
    }
}
