// Stand-in for the commercial JIDE class of this name (com.jidesoft.list), written only with the members this project calls.
package com.jidesoft.list;

import com.jidesoft.swing.StyledLabel;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A list cell renderer that is a StyledLabel: it takes the list's colors and font for the cell,
 * then lets customizeStyledLabel fill in the text and style ranges.
 */
public class StyledListCellRenderer extends StyledLabel implements ListCellRenderer {

    private static final Border NO_FOCUS_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    public StyledListCellRenderer() {
        setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setComponentOrientation(list.getComponentOrientation());
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        setEnabled(list.isEnabled());
        setFont(list.getFont());
        Border focusBorder = cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null;
        setBorder(focusBorder != null ? focusBorder : NO_FOCUS_BORDER);
        setIcon(null);
        customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
        return this;
    }

    /**
     * Sets the cell's text from the value; subclasses add icons and style ranges.
     */
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        clearStyleRanges();
        setText(value == null ? "" : value.toString());
    }
}
