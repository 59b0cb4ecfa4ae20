/*
 * Draws a removed node in the list as its escaped text followed by the mode label in grey, with an
 * icon matching the kind the removal was applied to.
 */
package com.zendeno.frontend.removal;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.renderers.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.request.NodeKind;
import com.zendeno.frontend.ui.common.icons.Icons;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

import javax.swing.Icon;
import javax.swing.JList;

public class RemovedNodeRenderer extends StyledListRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        clearStyleRanges();
        RemovedNode removedNode = (RemovedNode) value;
        ThreadTreeNode node = removedNode.getNode();
        setIcon(iconFor(node, removedNode));
        String labelText = removedNode.getMode().labelFor(node.getView().getTreeScope());
        StyledLabelBuilder.setStyledText(this,
                StyledLabelUtil.escape(removedNode.toString())
                        + " {[" + labelText + "]:f:(128,128,128)}");
    }

    private Icon iconFor(ThreadTreeNode node, RemovedNode removedNode) {
        NodeKind kind = removedNode.getScope();
        // With no kind the node keeps its own icon, and METHOD also keeps it. CLASS and PACKAGE
        // use the fixed class and package icons, and any other kind throws.
        return kind == null ? node.getIcon() : iconForScope(node, kind);
    }

    private Icon iconForScope(ThreadTreeNode node, NodeKind scope) {
        switch (scope) {
            case METHOD:
                return node.getIcon();
            case CLASS:
                return Icons.CLASS_ICON;
            case PACKAGE:
                return Icons.PACKAGE_ICON;
        }
        throw new IllegalStateException(scope.name());
    }
}
