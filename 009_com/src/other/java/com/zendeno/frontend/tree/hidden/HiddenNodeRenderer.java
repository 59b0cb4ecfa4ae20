/*
 * Draws a HiddenNodeKey list entry with its call tree node's icon and styled text. Style ranges
 * are cleared first, so ranges from a previously drawn cell do not carry over.
 */
package com.zendeno.frontend.tree.hidden;

import com.welneria.framework.gui.list.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.toplevel.common.calltree.CallTreeNode;

import javax.swing.JList;

public class HiddenNodeRenderer extends StyledListRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        clearStyleRanges();
        CallTreeNode node = ((HiddenNodeKey)value).getNode();
        setIcon(node.getIcon());
        StyledLabelBuilder.setStyledText(this, node.getText());
    }
}
