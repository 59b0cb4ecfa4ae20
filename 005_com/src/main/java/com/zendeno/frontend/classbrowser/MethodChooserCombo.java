/*
 * Combo box whose popup is a tree of classes and methods and whose selected item is a TreePath
 * into that tree. The tree is captured when the chooser panel is created, and the current
 * selection is copied into it then and each time the popup opens: the path is selected, scrolled
 * to and expanded. The closed combo shows only the last node of the selected path. Both renderers
 * give method nodes and class file nodes their icons.
 */
package com.zendeno.frontend.classbrowser;

import com.welneria.framework.gui.GenericComboBox;
import com.jidesoft.combobox.TreeChooserPanel;
import com.jidesoft.combobox.TreeExComboBox;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class MethodChooserCombo extends TreeExComboBox {
    /**
     * Height of a plain JComboBox, computed once, so this combo is as tall as ordinary combos
     * whatever the superclass computes.
     */
    private static final int PREFERRED_HEIGHT = new JComboBox<>().getPreferredSize().height;

    /**
     * Null until createTreeChooserPanel runs; syncSelectionToTree checks for that.
     */
    private JTree tree;

    public MethodChooserCombo() {
        setCellRenderer(new TreeCellRenderer2());
        GenericComboBox.applyRawRenderer(this, new ListCellRenderer2());

        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
                // Runs before each display, so a selection made through selectNode while the popup
                // was closed appears in the tree.
                syncSelectionToTree();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
            }
        });
    }

    @Override
    protected TreeChooserPanel createTreeChooserPanel(TreeModel treeModel) {
        TreeChooserPanel panel = super.createTreeChooserPanel(treeModel);
        tree = panel.getTree();
        // A hidden root with root handles makes the top-level children look like roots that can
        // still be expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        syncSelectionToTree();
        return panel;
    }

    private void syncSelectionToTree() {
        // Assumes the selected item is a TreePath, as selectNode sets it; any other item type
        // fails this cast.
        TreePath selectedItem = (TreePath) getSelectedItem();
        if (selectedItem != null && tree != null) {
            tree.setSelectionPath(selectedItem);
            tree.scrollPathToVisible(selectedItem);
            tree.expandPath(selectedItem);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // Only the height is replaced; the width stays what the superclass computes.
        preferredSize.height = PREFERRED_HEIGHT;
        return preferredSize;
    }

    public void selectNode(DefaultMutableTreeNode node) {
        // getPath lists the nodes from the tree root down to this node, which gives the full path
        // the tree needs.
        setSelectedItem(new TreePath(node.getPath()));
    }

    private static class TreeCellRenderer2 extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            // Other node types keep the default icon set by the superclass call.
            if (value instanceof MethodTreeNode) {
                setIcon(NodeIcons.methodIcon);
            } else if (value instanceof ClassFileTreeNode) {
                setIcon(NodeIcons.classIcon);
            }

            return this;
        }
    }

    private static class ListCellRenderer2 extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value != null) {
                // The combo holds TreePaths, so rendering the last component makes the text that
                // node's toString, the simple class name or the method signature. Null passes
                // through when nothing is selected.
                value = ((TreePath)value).getLastPathComponent();
            }

            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof MethodTreeNode) {
                setIcon(NodeIcons.methodIcon);
            } else if (value instanceof ClassFileTreeNode) {
                setIcon(NodeIcons.classIcon);
            }

            return this;
        }
    }
}
