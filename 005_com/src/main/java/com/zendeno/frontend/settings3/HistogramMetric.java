/*
 * Lists the ways a histogram column turns a JMC quantity into a long: counting events, durations
 * in microseconds, or sizes in bytes. Each constant carries a display title, the histogram kind it
 * can be drawn as, and the column type that picks its scale options in ScalingPanel. toLongValue
 * first maps values at the limits of the long range to Long.MIN_VALUE, then calls the constant's
 * convert.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.histogram.HistogramKind;
import com.zendeno.frontend.probes2.ProbeMessages;

import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.QuantityConversionException;
import org.openjdk.jmc.common.unit.UnitLookup;

public enum HistogramMetric {
    /**
     * No histogram kind is given, so getHistogramType throws for event counts; convert ignores its
     * argument and returns 1 for each event.
     */
    EVENT_COUNT(ProbeMessages.getString("event.counts.label"), null, ColumnType.INTEGER_NUMBER) {
        @Override
        protected long convert(IQuantity quantity) {
            return 1;
        }
    },

    TIMESPAN(ProbeMessages.getString("duration.histogram.title"), HistogramKind.TIMESPAN, ColumnType.DURATION) {
        @Override
        protected long convert(IQuantity quantity) {
            try {
                // A conversion failure gives 0 instead of an exception; for example, 5 ms becomes
                // 5000.
                return quantity.longValueIn(UnitLookup.MICROSECOND);
            } catch (QuantityConversionException e) {
                return 0;
            }
        }
    },

    MEMORY(ProbeMessages.getString("throughput.histogram.title"), HistogramKind.MEMORY, ColumnType.THROUGHPUT) {
        @Override
        protected long convert(IQuantity quantity) {
            try {
                // A conversion failure gives 0; for example, 2 KiB becomes 2048.
                return quantity.longValueIn(UnitLookup.BYTE);
            } catch (QuantityConversionException e) {
                return 0;
            }
        }
    };

    private final String title;
    private final HistogramKind histogramType;
    private final ColumnType valueType;

    HistogramMetric(String title, HistogramKind histogramType, ColumnType valueType) {
        this.title = title;
        this.histogramType = histogramType;
        this.valueType = valueType;
    }

    /**
     * Gets the quantity only after toLongValue's limit check; EVENT_COUNT accepts null, while the
     * other two call methods on the quantity.
     */
    protected abstract long convert(IQuantity value);

    public ColumnType getValueType() {
        return valueType;
    }

    public HistogramKind getHistogramType() {
        // Only EVENT_COUNT has no kind, so only it fails here.
        if (histogramType == null) {
            throw new IllegalStateException("No histograms supported for " + name());
        }
        return histogramType;
    }

    public long toLongValue(IQuantity quantity) {
        if (quantity != null) {
            // values at the limits of the long range are reported as Long.MIN_VALUE
            long longValue = quantity.longValue();
            // The check uses the quantity's value in its own unit, before convert, so a duration
            // stored as Long.MAX_VALUE nanoseconds gives Long.MIN_VALUE rather than a converted
            // value.
            if (longValue == Long.MIN_VALUE || longValue == Long.MAX_VALUE) {
                return Long.MIN_VALUE;
            }
        }
        // A null quantity skips the limit check and goes straight to convert, which only
        // EVENT_COUNT handles.
        return convert(quantity);
    }

    public String getTitle() {
        return title;
    }
}
