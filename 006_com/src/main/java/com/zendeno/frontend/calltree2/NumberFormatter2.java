package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.export.ValueFormatter;

import javax.swing.SwingConstants;

/**
 * Right-aligned renderer of the average time column of a call tree view. Values are microseconds
 * and are written in the unit family of the snapshot (see setContext).
 */
public class NumberFormatter2 extends StyledCellRenderer {

    /**
     * A marker compared by identity; it is rendered as "n/a".
     */
    public static final Object NA_SENTINEL = new Object();

    private UnitFamily context;

    public NumberFormatter2() {
        super(SwingConstants.RIGHT, false, true);
    }

    /**
     * The unit in which the times are shown; null is the automatic unit.
     */
    public void setContext(UnitFamily context) {
        this.context = context;
    }

    @Override
    protected Object transformValue(Object value) {
        if (value == NA_SENTINEL) {
            return "n/a";
        } else if (value instanceof Number) {
            StringBuilder builder = new StringBuilder();
            ValueFormatter.appendValue(builder, ((Number) value).longValue(), CallTree.TIME, context);
            return builder.toString();
        }
        return super.transformValue(value);
    }
}
