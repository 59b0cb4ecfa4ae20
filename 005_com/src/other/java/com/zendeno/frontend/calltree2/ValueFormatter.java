/*
 * Formats numeric table cells: numbers are shown as longs through the value formatter utility
 * using the given statistics unit and the scale set by setScope, the shared sentinel object shows
 * as "n/a", and other values fall back to the label renderer's conversion. As a text appender it
 * adds values as text, with string values followed by the unit's parenthesized suffix.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.TableUtils;
import com.zendeno.frontend.ui.display.ValueFormatterUtil;
import com.zendeno.frontend.d.b.grid.TableTextUtils;
import com.zendeno.frontend.d.b.grid.TextAppender;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.display.units.ScaleOption;

import java.util.List;

public class ValueFormatter extends TableUtils.LabelCellRenderer implements TextAppender {
    /**
     * Compared by identity, so only this instance shows as "n/a"; a plain null goes to the
     * superclass conversion instead.
     */
    public static final Object NULL_SENTINEL = new Object();
    private static final String NOT_AVAILABLE = "n/a";

    private ScaleOption scope;
    private StatisticsUnit source;

    public ValueFormatter(StatisticsUnit source) {
        super(4, false, true);

        this.source = source;
    }

    public void setScope(ScaleOption scope) {
        this.scope = scope;
    }

    @Override
    protected Object convertValue(Object value) {
        if (value == NULL_SENTINEL) {
            return NOT_AVAILABLE;
        }

        if (value instanceof Number) {
            // Fractions are dropped by the long conversion, so 2.9 is formatted as 2.
            long number = ((Number) value).longValue();
            StringBuilder builder = new StringBuilder();
            ValueFormatterUtil.appendValue(builder, number, source, scope);
            return builder.toString();
        }
        return super.convertValue(value);
    }

    @Override
    public void appendTo(List<String> list, String value) {
        // The unit's suffix is appended in parentheses after the string value.
        list.add(value + TableTextUtils.parenthesize(source.getSuffix()));
    }

    @Override
    public void appendTo(List<String> list, Object value) {
        if (value == NULL_SENTINEL) {
            list.add(NOT_AVAILABLE);
        } else {
            list.add(String.valueOf(value));
        }
    }
}
