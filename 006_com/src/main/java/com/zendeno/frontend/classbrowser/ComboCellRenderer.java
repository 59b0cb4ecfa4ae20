/*
 * Renders the combo's selected item and its list entries by unwrapping each TreePath to its last
 * node, then giving method and class nodes their own icons.
 */
package com.zendeno.frontend.classbrowser;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.tree.TreePath;

import com.zendeno.frontend.tree.TreeIcons;

class ComboCellRenderer extends DefaultListCellRenderer {

    final MethodComboBox combo;

    ComboCellRenderer(MethodComboBox combo) {
        this.combo = combo;
    }

    public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        
        if (value != null) {
            // Items are TreePaths, so the node itself supplies the text through its toString. A
            // null value, as in an empty combo, is passed on unchanged.
            value = ((TreePath)value).getLastPathComponent();
        }
        
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof MethodTreeNode) {
            setIcon(TreeIcons.callMethodIcon);
        } else if (value instanceof ClassTreeNode) {
            setIcon(TreeIcons.callClassIcon);
        }
        return this;
    }

}
