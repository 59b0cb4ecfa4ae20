/*
 * Draws each ColumnEntry in the hidden-elements list with its call tree node's icon and styled
 * text, clearing earlier style ranges first.
 */
package com.zendeno.frontend.hiddenelements2;

import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.calltree2.CallTreeNode;

import javax.swing.JList;

public class HiddenElementRenderer extends StyledListRenderer {

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        clearStyleRanges();
        ColumnEntry column = (ColumnEntry) value;
        CallTreeNode callTreeNode = column.getNode();
        setIcon(callTreeNode.getIcon());
        StyledLabelBuilder.setStyledText(this, callTreeNode.getStyledText());
    }

}
