/*
 * List renderer that shows a hidden element's icon and short text.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.quicksearch.ListSearchCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JList;

public class HiddenElementRenderer extends ListSearchCellRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // The renderer is reused for every cell, so style ranges from the previous cell are
        // cleared first.
        clearStyleRanges();
        ElementItem item = (ElementItem) value;
        setIcon(item.getItem().getIcon());
        StyledLabelBuilder.setStyledText(this, item.getItem().getShortText());
    }
}
