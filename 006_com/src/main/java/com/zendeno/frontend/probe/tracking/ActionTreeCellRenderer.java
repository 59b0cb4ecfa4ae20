/*
 * Renders the rows of the action chooser tree. The superclass first sets up selection and focus
 * styling. Rows holding an ActionNode then get the type's toString as text and its small icon,
 * while other rows keep the superclass's rendering.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.trees.TreeElement;
import com.welneria.framework.gui.trees.TreeItemRenderer;
import com.zendeno.trigger.ActionType;

import java.awt.Component;

import javax.swing.JTree;

class ActionTreeCellRenderer 
    extends TreeItemRenderer
{
    final ActionChooser chooser;
    
    ActionTreeCellRenderer(ActionChooser chooser) {
        super(chooser);    
        this.chooser = chooser;
    }

    @Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
        final TreeElement element = (TreeElement) value;
        if (element instanceof ActionNode) {
            final ActionType action = ((ActionNode) element).getAction();
            setText(action.toString());
            setIcon(ActionIcons.getSmallIcon(action));
        }
        
        // The renderer itself is the returned component and is reused for every row.
        return this;            
    }
}
