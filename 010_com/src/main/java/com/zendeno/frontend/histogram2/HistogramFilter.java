/*
 * Range filter over one configured column, used by the histogram views to keep rows whose value
 * falls in a selected range. Column rows go through setup and accept, which read a quantity and
 * convert it with the ColumnConfig. Items go through readItem. Scaling mode and unit come from the
 * config's HistogramMetric.
 */
package com.zendeno.frontend.histogram2;

import com.welneria.framework.text.Identifiers;
import com.zendeno.config.views.scale.AutoMode;
import com.zendeno.core.query.jfr.QuantityReader;
import com.zendeno.core.query.jfr.processing.RowContext;
import com.zendeno.frontend.model.events.ColumnConfig;
import com.zendeno.frontend.ui.chart.table.rows.filters.LongRowFilter;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowFilter;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowSource;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.views.jfr.aggregation.Initializable;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class HistogramFilter extends LongRowFilter implements Initializable {
    private final ColumnConfig source;
    /**
     * Optional; when null, runCallback does nothing.
     */
    private final Runnable callback;
    private QuantityReader<IQuantity> quantityFilter;

    public HistogramFilter(ColumnConfig source, RowSource rows) {
        this(source, rows, null);
    }

    public HistogramFilter(ColumnConfig source, RowSource rows, Runnable callback) {
        super(rows, callback);
        this.source = source;
        this.callback = callback;
    }

    @Override
    public String getName() {
        return source.getColumn().getName();
    }

    @Override
    public String getFilterName() {
        // Lowercases the column name, turns it into an identifier with Identifiers.toIdentifier,
        // and appends "Filter".
        return Identifiers.toIdentifier(source.getColumn().getName().toLowerCase()) + "Filter";
    }

    @Override
    public boolean isEquivalent(RowFilter filter) {
        // Two filters count as equivalent when both are HistogramFilters whose fields are the same
        // object, compared with ==; their ranges and row sources are ignored.
        return filter instanceof HistogramFilter &&
            ((HistogramFilter) filter).source.getField() == source.getField();
    }

    @Override
    public void runCallback() {
        if (callback != null) callback.run();
    }

    protected long readValue(IItem item) {
        return source.readValue(item);
    }

    @Override
    protected AutoMode getMode() {
        return getMetric().getMode();
    }

    @Override
    protected StatisticsUnit getStatisticsUnit() {
        return getMetric().getUnit();
    }

    private HistogramMetric getMetric() {
        return source.getMetricSpec().getMetric();
    }

    @Override
    public void setup(RowContext context) {
        // Builds the reader for this context's columns; accept depends on it, so setup must come
        // first.
        this.quantityFilter = QuantityReader.of(source.getField(), context.getColumns());
    }

    @Override
    public boolean accept(Object[] row) {
        IQuantity value = quantityFilter.read(row);
        // A row without a value for the field is rejected rather than read as zero.
        if (value == null) return false;
        // The config converts the quantity to a long, and LongRowFilter's matches checks it
        // against the selected range.
        return matches(source.toLong(value));
    }

    @Override
    protected long readItem(Object item) {
        return readValue((IItem) item);
    }

}
