/*
 * Draws each tree row from the String user object of a DefaultMutableTreeNode. It applies
 * StyledLabelBuilder markup to that text and uses one shared item icon for leaves and folder icons
 * for closed and open branches.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.tree.StyledTreeLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class MBeanTreeCellRenderer extends StyledTreeLabel {
    private static final Icon itemIcon = FrontendUtil.loadImage("mbean_item_16.png");

    public MBeanTreeCellRenderer() {
        this.setLeafIcon(itemIcon);
        this.setClosedIcon(Icons.folderClosed);
        this.setOpenIcon(Icons.folderOpen);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // One renderer instance draws every row, so style ranges left over from the previous row
        // must be cleared first.
        this.clearStyleRanges();
        // The casts require each node to be a DefaultMutableTreeNode holding a String or null. A
        // null user object, such as the empty root MBeanTree creates, shows as empty text.
        String nodeText = (String) ((DefaultMutableTreeNode) value).getUserObject();
        if (nodeText != null) {
            StyledLabelBuilder.setStyledText(this, nodeText);
        } else {
            this.setText("");
        }
    }
}
