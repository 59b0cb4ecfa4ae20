/*
 * Renders RemovedNode list entries through StyledLabelBuilder markup. The icon follows the removal
 * scope, and the text is the node's escaped label followed by the mode label in gray.
 */
package com.zendeno.frontend.removal;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.tree.legend.IconProvider;

import javax.swing.Icon;
import javax.swing.JList;

public class RemovedNodeRenderer extends StyledListRenderer {

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        clearStyleRanges();
        RemovedNode removedNode = (RemovedNode) value;
        CallTreeNode callTreeNode = removedNode.getNode();
        setIcon(iconFor(callTreeNode, removedNode));
        String modeLabel = removedNode.getMode().getLabel(callTreeNode.getView().getValueKind());
        // Escaping keeps characters in the node label from being read as style markup. The braces
        // give the mode suffix the foreground color 128,128,128.
        StyledLabelBuilder.setStyledText(this, StyledLabelUtil.escape(removedNode.toString()) + " {[" + modeLabel
                + "]:f:(128,128,128)}");
    }

    private Icon iconFor(CallTreeNode callTreeNode, RemovedNode removedNode) {
        ThreadRef scope = removedNode.getScope();
        // Without a scope, or with METHOD scope, the node's own icon is used; CLASS and PACKAGE
        // scopes show the generic class or package icon.
        if (scope == null) {
            return callTreeNode.getIcon();
        } else {
            return iconForScope(callTreeNode, scope);
        }
    }

    private Icon iconForScope(CallTreeNode callTreeNode, ThreadRef scope) {
        switch (scope) {
            case METHOD:
                return callTreeNode.getIcon();
            case CLASS:
                return IconProvider.CLASS_ICON;
            case PACKAGE:
                return IconProvider.PACKAGE_ICON;
            default:
                throw new IllegalStateException(scope.name());
        }
    }

}
