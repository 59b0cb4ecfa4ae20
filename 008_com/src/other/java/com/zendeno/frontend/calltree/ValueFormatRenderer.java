/*
 * Right-aligned value renderer: the NOT_AVAILABLE marker shows as n/a, numbers are formatted as
 * sizes using the column type and the unit family last set, and anything else falls through to the
 * base formatting.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.shared.views.SizeFormatter;
import com.zendeno.chart.options.UnitFamily;
import com.sylanex.base.widgets.ValueRenderer;

import javax.swing.SwingConstants;

public class ValueFormatRenderer extends ValueRenderer.Base {

    public static final Object NOT_AVAILABLE = new Object();

    private ColumnType context;
    private UnitFamily formatter;

    public ValueFormatRenderer(ColumnType context) {
        super(SwingConstants.RIGHT, false, true);
        this.context = context;
    }    

    public void setFormatter(UnitFamily formatter) {
        this.formatter = formatter;
    }

    @Override
    protected Object formatValue(Object value) {
        // This is an identity check, so only this exact marker object matches. Numbers are cut to
        // long, which drops any fraction.
        if (value == NOT_AVAILABLE) {
            return "n/a";
        } else if (value instanceof Number) {
            StringBuilder sb = new StringBuilder();            
            SizeFormatter.appendSize(sb, ((Number) value).longValue(), context, formatter);
            return sb.toString();
        } else {
            return super.formatValue(value);
        }
    }

}
