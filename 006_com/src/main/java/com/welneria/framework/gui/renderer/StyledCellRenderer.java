package com.welneria.framework.gui.renderer;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;

import javax.swing.JList;

/**
 * List cell renderer that shows each value as styled text. Subclasses either append the value's
 * parts to a builder in {@link #appendItem} or style the label themselves in
 * {@link #customizeStyledLabel}.
 */
public class StyledCellRenderer extends StyledListCellRenderer {

    private boolean selected;

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
        // The renderer is reused for every cell, so the styles of the previous cell are cleared.
        clearStyleRanges();
        selected = isSelected;
        StyledLabelBuilder builder = new StyledLabelBuilder();
        appendItem(builder, list, value, index, isSelected, cellHasFocus);
        builder.configure(this);
    }

    /**
     * Appends the parts of the value to the builder. The default shows the value's text.
     */
    protected void appendItem(StyledLabelBuilder builder, JList list, Object value, int index, boolean selected, boolean focused) {
        builder.add(value == null ? "" : value.toString());
    }

    /**
     * The color to paint a part in: the given color, or the label's foreground on a selected row,
     * where the selection background would hide it.
     */
    protected Color resolveColor(Color color) {
        return selected ? getForeground() : color;
    }
}
