/*
 * Describes one value column of an event histogram: the JMC accessor key for the value, a
 * describable for its name, and the metric that turns a quantity into a long. getValue reads the
 * quantity from an event item through a per-column AccessorCache and passes it to the metric. The
 * shared EVENT_COUNT column has no key and no describable; it never reads the item and counts each
 * event as 1.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.views.jfr.AccessorCache;
import com.zendeno.frontend.views.jfr.JfrMessages;

import org.openjdk.jmc.common.IDescribable;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class HistogramColumn {
    /**
     * Key and describable are null here, so any code that calls getAccessorKey or getDescribable
     * on this column must handle null.
     */
    public static final HistogramColumn EVENT_COUNT = new HistogramColumn(null, null, HistogramMetric.EVENT_COUNT);

    private IAccessorKey<IQuantity> accessorKey;
    private IDescribable describable;
    private HistogramMetric metric;
    /**
     * Each column has its own cache, so accessor lookups are not shared between columns.
     */
    private AccessorCache cache = new AccessorCache();

    public HistogramColumn(IAccessorKey<?> accessorKey, IDescribable describable, HistogramMetric metric) {
        this.accessorKey = castKey(accessorKey);
        this.describable = describable;
        this.metric = metric;
    }

    public IAccessorKey<IQuantity> getAccessorKey() {
        return accessorKey;
    }

    public IDescribable getDescribable() {
        return describable;
    }

    public HistogramMetric getMetric() {
        return metric;
    }

    public long getValue(IItem item) {
        IQuantity quantity = null;
        // For event counts the accessor is never looked up, which avoids using the null key;
        // quantity stays null.
        if (metric != HistogramMetric.EVENT_COUNT) {
            quantity = cache.getAccessor(item, getAccessorKey()).getMember(item);
        }
        // With a null quantity, EVENT_COUNT's convert returns 1, so summing getValue over 7 events
        // gives 7.
        return toLongValue(quantity);
    }

    public long toLongValue(IQuantity value) {
        return metric.toLongValue(value);
    }

    /** Treats the given key as a key for quantity values. */
    @SuppressWarnings("unchecked")
    private IAccessorKey<IQuantity> castKey(IAccessorKey<?> accessorKey) {
        return (IAccessorKey<IQuantity>) accessorKey;
    }

    public String getLabel() {
        if (metric == HistogramMetric.EVENT_COUNT) {
            return JfrMessages.getString("calculate.hot.spots.event.counts");
        } else {
            // Only reached for columns other than EVENT_COUNT, which need a non-null describable
            // for the name in the label.
            return JfrMessages.getString("calculate.hot.spots.0", new Object[] { describable.getName()});
        }
    }
}
