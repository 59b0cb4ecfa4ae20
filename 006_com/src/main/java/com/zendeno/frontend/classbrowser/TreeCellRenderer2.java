/*
 * Tree renderer for the method combo's popup that keeps the default rendering but swaps in the
 * method and class icons.
 */
package com.zendeno.frontend.classbrowser;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.zendeno.frontend.tree.TreeIcons;

class TreeCellRenderer2 extends DefaultTreeCellRenderer {
    
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
        
        // The super call sets the text, colors and default icon first. Only the two node types
        // then get their icon replaced.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof MethodTreeNode) {
            setIcon(TreeIcons.callMethodIcon);
        } else if (value instanceof ClassTreeNode) {
            setIcon(TreeIcons.callClassIcon);
        }
        return this;
    }
    
}
