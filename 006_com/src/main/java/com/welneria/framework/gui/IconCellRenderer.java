/*
 * Table cell renderer that shows an icon with no text. The cell value itself is cast to an Icon,
 * over the colors and fonts applied by StyledCellRenderer.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class IconCellRenderer extends StyledCellRenderer
{
    public IconCellRenderer()
    {
       super(SwingConstants.LEFT, false, true);
    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // call super so label and any other events can be dealt with
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        setText(null);
        // A non-null value must be an Icon or the cast throws ClassCastException. A null value
        // skips setIcon here.
        if(value != null)
            setIcon((Icon)value);

        return this;
    }
}
