/*
 * Shows each event's integer type as a colored box labeled with the type's name. The constructor
 * builds one ThreadState per custom type name from the probe item's payload entry. The renderer
 * treats values of 10 and above as custom types, looked up at index value minus 10, and gives
 * lower or out-of-range values white. Secondary event rows get no export name from this column.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.statistics.ColorPalette;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probeviews.ThreadState;
import com.zendeno.frontend.probes.events.SecondaryEventRow;
import com.sylanex.base.widgets.CellRenderers;
import com.sylanex.base.widgets.renderers.StyledCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class EventTypeColumn extends ProbeColumn {
    /**
     * Entry i corresponds to event type value i + 10.
     */
    private ThreadState[] customTypes;

    private ProbeItem context;

    public EventTypeColumn(ProbeItem context) {
        super("Event Type");

        this.context = context;

        PayloadEntry control = context.getControl();
        String[] customTypeNames = control.getCustomTypeNames();
        int[] customColors = control.getCustomColors();
        // The loop runs over the names, so any colors beyond the number of names are ignored.
        int length = customTypeNames.length;
        customTypes = new ThreadState[length];
        for (int i = 0; i<length; i++) {
            Color color;
            // Names without a matching color take a palette color by index. For example, three
            // names with one color give a color built from that int for index 0 and palette colors
            // 1 and 2 for the rest.
            if (customColors.length > i) {
                color = new Color(customColors[i]);
            } else {
                color = ColorPalette.getColor(i);
            }
            // The third argument is the custom index i, not the event type value i + 10.
            customTypes[i] = new ThreadState(customTypeNames[i], color, i);
        }
    }

    @Override
    public Integer getValue(BaseProbeEvent call) {
        return call.getType();
    }

    @Override
    public int getMinWidth() {
        return 150;
    }

    @Override
    protected int getLineCount() {
        return 2;
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected StyledCellRenderer createRenderer() {
        return new EventTypeRenderer();
    }

    @Override
    public String getExportName(ExpandableValueRow row) {
        if (row instanceof SecondaryEventRow) {
            return null;
        }
        return "eventType";
    }

    private class EventTypeRenderer extends CellRenderers.ColorBoxRenderer {
        @Override
        protected Color getCellColor(Object value) {
            // Unboxes without a null check, so this path expects a non-null Integer.
            int intValue = (Integer) value;
            // For example, value 12 gives index 2, the third custom color. Value 5, or 10 plus a
            // number at or beyond the custom count, falls through to white.
            if (intValue >= 10) {
                int index = intValue - 10;
                if (index >= 0 && index < customTypes.length) {
                    return customTypes[index].getColor();
                }
            }
            return Color.WHITE;
        }

        @Override
        protected boolean isCustomRendered() {
            return true;
        }

        @Override
        protected String formatValue(Object value) {
            int intValue = (Integer) value;
            // The full type value, including the offset of 10, is passed to the name lookup.
            return context.getControl().getEventTypeName(intValue);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value != null) {
                Integer integer = (Integer) value;
                // Only non-null values of 10 and above can get an icon, looked up by custom index,
                // so 11 asks for icon 1. A null icon leaves whatever the superclass set.
                if (integer >= 10) {
                    Icon icon = context.getCustomTypeIcon(integer - 10);
                    if (icon != null) {
                        setIcon(icon);
                    }
                }
            }
            return component;
        }
    }
}
