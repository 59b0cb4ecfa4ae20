/*
 * A right-aligned table cell renderer that formats Long cell values as times through
 * ValueFormatter, in a unit chosen with setUnit. Any other value, including null, renders as empty
 * text. As a ValueCollector it adds strings with a " [µs]" marker appended and adds values as
 * their toString. Inside a SpanTable, only the automatic and mixed-unit settings take effect; any
 * fixed unit is shown as automatic.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.TableSupport;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.table.SpanTable;
import com.zendeno.frontend.table.ValueCollector;
import com.zendeno.frontend.views.widgets.values.ValueKind;
import com.zendeno.view.config.option.TimeUnit2;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class TimeCellRenderer extends TableSupport.StyledCellRenderer implements ValueCollector {

    /**
     * AUTOMATIC until setUnit is called.
     */
    private TimeUnit2 unit = TimeUnit2.AUTOMATIC;

    public TimeCellRenderer() {
        super(SwingConstants.RIGHT, false, true);
    }

    public void setUnit(TimeUnit2 unit) {
        this.unit = unit;
    }

    @Override
    public void addString(List<String> columnTexts, String value) {
        columnTexts.add(value + " [\u00b5s]");
    }

    @Override
    public void addValue(List<String> columnTexts, Object value) {
        columnTexts.add(value.toString());
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        String text;
        if (value instanceof Long) {
            text = formatTime(((Long) value).longValue(), table);
        } else {
            text = "";
        }
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }

    private String formatTime(long time, JTable table) {
        StringBuilder text = new StringBuilder();
        TimeUnit2 referenceUnit;
        // Only a SpanTable restricts the unit; every other table uses the chosen unit unchanged.
        if (table instanceof SpanTable) {
            referenceUnit = getEffectiveUnit();
        } else {
            referenceUnit = unit;
        }
        ValueFormatter.appendValue(text, time, ValueKind.TIME, referenceUnit);
        return text.toString();
    }

    private TimeUnit2 getEffectiveUnit() {
        // AUTOMATIC and MIXED_UNITS pass through, and every fixed unit falls back to AUTOMATIC;
        // for example, a fixed unit set here still shows automatically scaled values in a
        // SpanTable.
        switch (unit) {
            case AUTOMATIC:
            case MIXED_UNITS:
                return unit;
            default:
                break;
        }
        return TimeUnit2.AUTOMATIC;
    }

}
