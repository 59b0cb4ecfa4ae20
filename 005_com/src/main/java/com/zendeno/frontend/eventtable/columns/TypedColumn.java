/*
 * Shows an event's integer type as colored, named cells. The constructor builds one color entry
 * per type name: entry i takes the metadata's color i when one exists and palette color i
 * otherwise. The renderer maps a raw type to those entries by subtracting 10 and asks the metadata
 * for the cell text. For types of 10 and above it lets subclasses add an icon through createIcon.
 * The column cannot be searched, and type grouping rows get no property name.
 */
package com.zendeno.frontend.eventtable.columns;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.core.profile.LineColors;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.views.probes.events.ProbeTypeRow;
import com.zendeno.frontend.k.h.probe.ThreadStateEntry;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public abstract class TypedColumn extends AbstractColumn {
    private EventMetaData metaData;
    /**
     * One entry per metadata name. The renderer indexes it with the type minus 10.
     */
    private ThreadStateEntry[] colors;

    protected TypedColumn(String name, EventMetaData metaData) {
        super(name);
        this.metaData = metaData;
        String[] names = metaData.getNames();
        int[] programmerColors = metaData.getColors();
        int n = names.length;
        colors = new ThreadStateEntry[n];
        for (int i = 0; i < n; i++) {
            Color color;
            // There may be fewer colors than names. With 3 names and 1 color, entry 0 uses that
            // color and entries 1 and 2 take palette colors 1 and 2.
            if (programmerColors.length > i) {
                color = new Color(programmerColors[i]);
            } else {
                color = LineColors.getPaletteColor(i);
            }
            colors[i] = new ThreadStateEntry(names[i], color, i);
        }
    }

    /**
     * Called only for raw types of 10 or more. A null result leaves the icon as the superclass set
     * it.
     */
    protected abstract Icon createIcon(Integer aInteger);

    @Override
    public Integer getValue(ProbeEvent aProbeEvent) {
        return aProbeEvent.getType();
    }

    @Override
    public int getDefaultWidth() {
        return 150;
    }

    @Override
    protected int getPriority() {
        return 2;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        return new Renderer();
    }

    private class Renderer extends TableUtils.ColorCellRenderer {
        @Override
        protected boolean getIconSpace() {
            return true;
        }

        @Override
        protected Color getCellColor(Object o) {
            // For example, type 12 maps to entry 2 if at least three entries exist. Types below
            // 10, or past the last entry, fall back to the control background color.
            int type = (Integer) o;
            // values from 10 on refer to the configured event types
            if (type >= 10) {
                type -= 10;
                if (type < colors.length) {
                    return colors[type].getColor();
                }
            }

            return SwingUtils.getControlBackgroundColor();
        }

        @Override
        protected String getCellText(Object o) {
            int type = (Integer) o;
            // The text is looked up with the raw type, not the offset index used for colors.
            return metaData.getTypeName(type);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The null check guards the unboxing in the comparison below.
            if (value != null) {
                Integer type = (Integer) value;
                if (type >= 10) {
                    Icon icon = createIcon(type);
                    if (icon != null) {
                        setIcon(icon);
                    }
                }
            }
            return tableCellRendererComponent;
        }
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        // Returns null for type grouping rows and "eventType" for every other row.
        if (aExpandableRow instanceof ProbeTypeRow) {
            return null;
        }
        return "eventType";
    }
}
