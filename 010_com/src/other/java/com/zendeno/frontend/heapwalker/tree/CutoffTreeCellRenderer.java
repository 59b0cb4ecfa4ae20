/*
 * Renders a cutoff tree node: the node's user object is applied as styled text and the cutoff icon
 * is set, the same icon used in the instance legend.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledTreeRenderer;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.views.heapwalker.objects.graph.nodes.ObjectTreeNode;

import javax.swing.JTree;

public class CutoffTreeCellRenderer extends StyledTreeRenderer {
    public static final ThemedSvgIcon cutoffIcon = Icons.loadIcon("cutoff.svg");

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        clearStyleRanges();
        // Requires an ObjectTreeNode whose user object is a String; any other value throws
        // ClassCastException on these casts.
        ObjectTreeNode node = (ObjectTreeNode) value;
        StyledLabelUtil.setStyledText(this, (String) node.getUserObject(), node);
        setIcon(cutoffIcon);
    }
}
