/*
 * Filters rows or items by their start time within the window that the Sampler base class keeps.
 * Column-based rows go through setup and accept, which read a quantity and convert it with the
 * owner. Item-based input goes through readItem, which uses the START_TIME attribute accessor and
 * the owner's readStart.
 */
package com.zendeno.frontend.chrono;

import com.zendeno.core.query.jfr.ColumnReader;
import com.zendeno.core.query.jfr.processing.RowContext;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowSource;
import com.zendeno.frontend.views.common.charts.Sampler;
import com.zendeno.frontend.views.jfr.AttributeReader;
import com.zendeno.frontend.views.jfr.aggregation.Initializable;
import com.zendeno.frontend.views.jfr.aggregation.QueryOwner;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

public class ChronoSampler extends Sampler implements Initializable {
    private QueryOwner owner;
    private AttributeReader timeReader = new AttributeReader();
    /**
     * Set only by setup, so accept needs setup to have run on the same row context first.
     */
    private ColumnReader filter;

    public ChronoSampler(QueryOwner owner, RowSource source, long minLatency, Runnable filterRunner) {
        super(source, minLatency, filterRunner);
        this.owner = owner;
    }

    protected long readStartTime(IItem item) {
        IMemberAccessor accessor = timeReader.getAccessor(item, JfrAttributes.START_TIME);
        // The owner turns the accessor's value for this item into a long start time.
        return owner.readStart(accessor, item);
    }

    @Override
    public void setup(RowContext context) {
        this.filter = ColumnReader.of(context.getColumns());
    }

    @Override
    public boolean accept(Object[] row) {
        IQuantity value = filter.read(row);
        // A row with no time value is rejected rather than treated as time zero.
        if (value == null) return false;
        // The owner converts the quantity to a long, and the Sampler's matches decides whether
        // that long falls inside the window.
        return matches(owner.toLong(value));
    }

    @Override
    protected long readItem(Object item) {
        return readStartTime((IItem) item);
    }

}
