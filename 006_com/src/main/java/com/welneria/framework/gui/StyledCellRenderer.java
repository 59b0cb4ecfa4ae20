package com.welneria.framework.gui;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table cell renderer that applies the colors and font styles supplied by a {@link ColorPalette2} table model.
 */
@SuppressWarnings("serial")
public class StyledCellRenderer
    extends HighlightTableCellRenderer
{
    private boolean selectionHidden;
    private boolean focusHidden;
    private boolean styledText;

    /**
     * Constructs a renderer that does not use styled text.  Use {@link #setStyledText(boolean)} to change.
     * @param horizontalAlignment alignment
     * @param selectionHidden true if the cell is always rendered by the superclass as not selected.
     * @param focusHidden true if the cell is always rendered by the superclass as not focused, and the
     * selection colors are used for selected cells even when they have focus.
     */
    public StyledCellRenderer(int horizontalAlignment, boolean selectionHidden, boolean focusHidden)
    {
        this.selectionHidden = selectionHidden;
        this.focusHidden = focusHidden;
        setHorizontalAlignment(horizontalAlignment);
    }

    /**
     * Change the use of styled text in the label.  When enabled, the cell text is parsed as styled
     * text markup instead of using the superclass rendering.  Default <code>false</code>.
     * @param styledText true to parse the cell text as styled text.
     */
    public void setStyledText(boolean styledText)
    {
        this.styledText = styledText;
    }


    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        String sval = value != null ? value.toString() : "";
        // Newlines become spaces so a multi-line value renders on the single line of the cell.
        if(sval.indexOf('\n') > -1) sval = sval.replace('\n', ' ');

        // With styled text on, the value is parsed as markup and the superclass rendering,
        // including its highlighting, is skipped.
        if(styledText)
        {
            // Style ranges from the previous cell would otherwise carry over, because one renderer
            // instance paints every cell.
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, sval);
        }
        else
        {
            super.customizeStyledLabel(table, sval, isSelected, hasFocus, row, column);
        }

    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The superclass sees the transformed value and the masked selection and focus flags; the
        // palette branch below still uses the real flags.
        Component comp = super.getTableCellRendererComponent(table, transformValue(value), selectionHidden ? false : isSelected, focusHidden ? false : hasFocus, row, column);

        TableModel tmodel = table.getModel();
        // Colors and font flags apply only when the table model is a ColorPalette2; otherwise the
        // superclass colors stand.
        if(tmodel instanceof ColorPalette2)
        {
            ColorPalette2 palette = (ColorPalette2)tmodel;
            Color color = palette.getForegroundColor(row, column);
            if(color != null)
            {
                // if color found, use even if selected
                setForeground(color);
            }
            else if(isSelected && (!hasFocus || focusHidden))
            {
                // only use selection color if selection color and no focus (or obscured focus)
                setForeground(table.getSelectionForeground());
            }
            else
            {
                // default to foreground
                setForeground(table.getForeground());
            }

            // background color -- prefer selection color to focus color
            color = palette.getBackgroundColor(row, column);
            // A palette background is dropped for selected cells, unlike the foreground, which the
            // palette keeps even when selected.
            if(color != null && !isSelected)
            {
                // if the color is found, use it.  however, selection should override
                setBackground(color);
            }
            else if(isSelected && (!hasFocus || focusHidden))
            {
                // only use selection color if selection color and no focus (or obscured focus)
                setBackground(table.getSelectionBackground());
            }
            else
            {
                // default to background
                setBackground(table.getBackground());
            }

            // A null flag leaves the font as it is; a non-null bold flag forces bold or plain.
            Boolean bold = palette.getBoldFlag(row, column);
            if(bold != null)
                setFont(getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
            Boolean italic = palette.getItalicFlag(row, column);
            // Italic is only ever added, never removed, and it replaces any bold set just above
            // because deriveFont(int) sets the whole style.
            if(italic != null && italic)
                setFont(getFont().deriveFont(Font.ITALIC));
        }
        // Returns the component from the superclass, not necessarily this renderer.
        return comp;
    }


    /**
     * Convenience method to transform the table cell value prior to rendering.
     * The default implementation is a no-op.
     * @param value raw table cell value.
     * @return substitute value to render in place of the raw value.
     */
    protected Object transformValue(Object value)
    {
        return value;
    }

}
