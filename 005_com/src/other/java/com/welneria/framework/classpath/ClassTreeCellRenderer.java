/*
 * Renders class tree rows with the search renderer, then swaps in the folder icon for directory
 * nodes and the file icon for all others. Every value must be a ClassTreeNode, or the cast throws.
 * An icon stays null until its setter is called.
 */
package com.welneria.framework.classpath;

import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class ClassTreeCellRenderer extends SearchTreeCellRenderer {
    
    private Icon folderIcon;
    private Icon fileIcon;
    
    public void setFolderIcon(Icon value) {
        folderIcon = value;
    }
    
    public void setFileIcon(Icon value) {
        fileIcon = value;
    }
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, 
            boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (((ClassTreeNode)value).isDirectory()) {
            setIcon(folderIcon);
        }
        else {
            setIcon(fileIcon);
        }
        return this;
    }
}
