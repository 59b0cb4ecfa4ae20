/*
 * List renderer for hidden nodes: each value is cast to HiddenNodeKey, and its node's icon and
 * styled long text are shown.
 */
package com.zendeno.frontend.callstack.hidden;

import com.gui.common.swing.renderer.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.views.cpu.calltree.ProfileTreeNode;

import javax.swing.JList;

public class HiddenElementRenderer extends StyledListRenderer {

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean checked, boolean enabled) {
        // Style ranges left by the previously rendered row are cleared first.
        clearStyleRanges();
        ProfileTreeNode node = ((HiddenNodeKey) value).getNode();
        setIcon(node.getIcon());
        StyledLabelBuilder.setStyledText(this, node.getLongText());
    }
}
