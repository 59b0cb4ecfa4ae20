/*
 * Hooks into the styled-label customization step of the quick-search renderer, letting the base
 * class set up text and style first and then choosing the cell icon.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;

import javax.swing.JList;

/**
 * List cell renderer that displays an icon when the element implements {@link IconProvider}.
 */
@SuppressWarnings("serial")
class IconListCellRenderer extends SearchListCellRenderer {

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
        if (value instanceof IconProvider) {
            IconProvider provider = (IconProvider) value;
            setIcon(provider.getIcon());
        } else {
            // Clears the icon because the renderer component is reused for every cell, so a
            // previous element's icon would otherwise stay on non-provider cells.
            setIcon(null);
        }
    }


}
