/*
 * Renders long timestamps as a bold, right-aligned offset from the reference time the table gives
 * for that row, prefixed with "+ " and formatted in mixed time units. getIconSpace measures a wide
 * sample in the bold font to size the column.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.TableUtils;
import com.zendeno.backend.settings.units.TimeScale;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TimeDeltaRenderer extends TableUtils.TextCellRenderer {
    /**
     * Three pixels of padding on the right edge only.
     */
    private static final EmptyBorder cellBorder = new EmptyBorder(0, 0, 0, 3);

    private Font boldFont;
    private HiddenElementsTable view;

    public TimeDeltaRenderer (HiddenElementsTable view) {
        super(SwingConstants.RIGHT, false, true);
        this.view = view;
        // The bold font is derived once from the font in place at construction.
        boldFont = getFont().deriveFont(Font.BOLD);
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // shown relative to the reference time of the row
        long delta = view.getReferenceTime(row);
        // The value must be a non-null Long for unboxing. With value 1500 and reference 1000, the
        // difference 500 is what gets formatted after the "+ ".
        long timeDiff = (Long)value-delta;
        StringBuilder displayValue = new StringBuilder("+ ");
        ValueFormatter.appendValue(displayValue, timeDiff, StatisticsUnit.TIME, TimeScale.MIXED_UNITS);
        super.getTableCellRendererComponent(table, displayValue, isSelected, hasFocus, row, column);
        // The bold font and padding are applied on every render, after the superclass has
        // configured the component.
        setFont(boldFont);
        setBorder(cellBorder);
        return this;
    }

    public int getIconSpace() {
        setFont(boldFont);
        // The sample string stands for a wide value; measured in bold to match what is drawn.
        setText("+ 9999 s 999 ms 999 ms");
        return getPreferredSize().width;
    }
}
