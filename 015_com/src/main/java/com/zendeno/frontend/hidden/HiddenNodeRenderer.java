/*
 * Draws each hidden-node filter in a list with the icon and styled text of the tree node it wraps.
 */
package com.zendeno.frontend.hidden;

import com.welneria.framework.gui.renderers.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

import javax.swing.JList;

public class HiddenNodeRenderer extends StyledListRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The renderer is reused for every cell, so style ranges from the previous cell are
        // cleared before new text is set.
        clearStyleRanges();
        HiddenNodeFilter filter = (HiddenNodeFilter) value;
        ThreadTreeNode node = filter.getNode();
        setIcon(node.getIcon());
        StyledLabelBuilder.setStyledText(this, node.getStyledText());
    }
}
