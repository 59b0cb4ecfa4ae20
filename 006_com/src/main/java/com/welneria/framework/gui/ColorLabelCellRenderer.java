package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

// renders a color swatch icon followed by a text label
// subclasses supply the color and may override the text and the striped icon flag

@SuppressWarnings("serial")
public abstract class ColorLabelCellRenderer
    extends StyledCellRenderer
{
    /**
     * One swatch icon is reused and refilled for every cell this renderer paints.
     */
    private ColorSwatchIcon colorIcon;

    public ColorLabelCellRenderer()
    {
        super(SwingConstants.LEFT, false, true);
        colorIcon = new ColorSwatchIcon(null, Color.BLACK);
        // An 8 pixel gap separates the swatch from the label text.
        setIconTextGap(8);
    }


    protected abstract Color getColor(Object value);


    // overridable String value for value in label
    protected String getText2(Object value)
    {
        // Only called for non-null values; null is handled before this is reached.
        return value.toString();
    }

    // flag used for whether to use a striped icon
    protected boolean isChecked(Object value)
    {
        return false;
    }

    // flag to indicate how a null should be displayed.  true means null displayed as empty string and no icon, false means fallback and default icon used
    protected boolean isNullBlank()
    {
        return false;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // call super so label and any other events can be dealt with
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);


        // For null values getColor, getText2 and isChecked are never called, so subclasses need
        // not handle null.
        Color color;
        String text;
        boolean isChecked;
        if(value == null)
        {
            // null values get a white fill color and an "Unknown" label
            color = Color.WHITE;
            text = "Unknown";
            isChecked = false;
        }
        else
        {
            color = getColor(value);
            text = getText2(value);
            isChecked = isChecked(value);
        }

        // With isNullBlank false, null shows the white swatch and "Unknown".
        if(value == null && isNullBlank())
        {
            // for null, show empty string and no icon
            setText("");
            setIcon(null);
        }
        else
        {
            // otherwise show the string value and a color for the value found
            setText(text);
            colorIcon.setColor(color);
            colorIcon.setHatched(isChecked);
            setIcon(colorIcon);
        }

        return this;
    }

}
