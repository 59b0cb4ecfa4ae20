/*
 * Long-valued quantity column tied to a histogram column. It reads values through the histogram's
 * accessor key and reports CALCULATE as its total mode. Its aggregator narrows the charts of the
 * histogram pages for that source and returns a filter whose callback resets them.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.ComponentList;
import com.zendeno.agent.util.common.lang.objects.ObjectUtil;
import com.zendeno.frontend.d.b.grid.ColumnBase.TotalMode;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.histogram.HistogramFilter;
import com.zendeno.frontend.histogram.HistogramPage;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.settings3.HistogramColumn;

import java.util.function.Consumer;

import org.openjdk.jmc.common.item.IItem;

public abstract class CalculatedColumn extends QuantityColumn {

    private HistogramColumn source;

    public CalculatedColumn(String identifier, HistogramColumn source, EventsView context) {
        super(identifier, source.getAccessorKey(), context);
        // source is assigned only after the superclass constructor has already run initialize, so
        // initialize overrides must not rely on it.
        this.source = source;
    }

    @Override
    protected long getNumericValue(IItem item) {
        // getUnitValue gives null for missing or unconvertible values, so such rows count as 0
        // here.
        return ObjectUtil.defaultIfNull((Long) getUnitValue(item), 0L);
    }

    @Override
    public TotalMode getAggregateType() {
        return TotalMode.CALCULATE;
    }

    @Override
    public Filter<IItem> createAggregator(LongRange range) {
        final long min = range.minValue();
        final long max = range.maxValue();
        final ComponentList pages = getContext().getHistogramPages(source);
        // The charts are narrowed when the aggregator is created, not when the filter is later
        // applied.
        pages.forEachComponent((Consumer<HistogramPage>) page -> page.getChart().setRange(min, max));
        // The callback resets the range on each page of the same component list, undoing the
        // setRange above.
        return new HistogramFilter(source, range, () -> {
            pages.forEachComponent((Consumer<HistogramPage>) ChartSettingsHolder::resetRange);
        });
    }
}
