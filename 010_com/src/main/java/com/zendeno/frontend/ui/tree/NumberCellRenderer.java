/*
 * Right-aligned table cell renderer for numeric statistics. It formats numbers using the current
 * metric and unit settings, and shows a localized "not available" text for the NO_VALUE sentinel.
 */
package com.zendeno.frontend.ui.tree;

import com.welneria.framework.gui.TableSupport;
import com.zendeno.base.config.units.UnitSettings;
import com.zendeno.frontend.export.NumberFormatter;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.table.rows.IntegerRendering;
import com.zendeno.frontend.table.rows.Labels;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.util.List;

import javax.swing.SwingConstants;

public class NumberCellRenderer extends TableSupport.StyledCellRenderer implements IntegerRendering {

    /**
     * Sentinel compared by identity; rows use it to mark a missing value rather than using null or
     * zero.
     */
    public static final Object NO_VALUE = new Object();
    private static final String notAvailableText = CommonMessages.getString("not.available");

    private UnitSettings units;
    private StatisticsUnit metric;

    public NumberCellRenderer(StatisticsUnit metric) {
        super(SwingConstants.RIGHT, false, true);
        this.metric = metric;
    }

    public void setQuery(StatisticsUnit query) {
        this.metric = query;
    }

    public void setUnits(UnitSettings units) {
        this.units = units;
    }

    @Override
    protected Object toDisplayValue(Object object) {
        if (object == NO_VALUE) {
            return notAvailableText;
        } else if (object instanceof Number) {
            StringBuilder sb = new StringBuilder();
            // The value is truncated to a long before formatting, so a fractional Number loses its
            // fraction.
            NumberFormatter.appendFormatted(sb, ((Number)object).longValue(), metric, units);
            return sb.toString();
        }
        // Values that are neither the sentinel nor a Number fall back to the superclass
        // conversion.
        return super.toDisplayValue(object);
    }

    @Override
    public void appendUnitLabel(java.util.List<String> result, String prefix) {
        // metric must be non-null here; the unit label is built from its symbol.
        result.add(prefix + Labels.forUnit(metric.getSymbol()));
    }

    @Override
    public void appendValue(List<String> result, Object value) {
        if (value == NO_VALUE) {
            result.add(notAvailableText);
        } else {
            // Exported values are written raw with String.valueOf, without the metric and unit
            // formatting used for display.
            result.add(String.valueOf(value));
        }
    }

}
