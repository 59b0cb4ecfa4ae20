/*
 * Combo box whose drop-down is a tree of ClassNode and MethodNode entries; its selected item is a
 * TreePath rather than a node. The list renderer shows the last node of that path. Both renderers
 * choose the class or method icon by node type. Before the popup opens, the current path is
 * selected, scrolled to and expanded in the popup tree.
 */
package com.zendeno.frontend.classviewer;

import com.jidesoft.combobox.TreeChooserPanel;
import com.jidesoft.combobox.TreeComboBox;
import com.zendeno.frontend.calltree.NodeIcons;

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

public class ClassTreeComboBox extends TreeComboBox {

    /**
     * This is the preferred height of a plain JComboBox, computed once when the class loads.
     * getPreferredSize uses it, so this box keeps an ordinary combo box's height while its width
     * still comes from the superclass.
     */
    private final static int ROW_HEIGHT = new JComboBox().getPreferredSize().height;

    public ClassTreeComboBox() {
        setCellRenderer(new TreeNodeRenderer());
        setRenderer(new ListNodeRenderer());

        addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The item is a TreePath, as stored by selectNode. A null selection leaves the
                // popup tree unchanged.
                TreePath selectionPath = (TreePath) getSelectedItem();
                if (selectionPath != null) {
                    JTree tree = ((TreeChooserPanel) getPopupPanel()).getTree();
                    tree.setSelectionPath(selectionPath);
                    tree.scrollPathToVisible(selectionPath);
                    tree.expandPath(selectionPath);
                }
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }});
    }

    protected TreeChooserPanel createTreeChooserPanel(TreeModel treemodel) {
        TreeChooserPanel panel = super.createTreeChooserPanel(treemodel);
        JTree tree = panel.getTree();
        // Hides the empty root, so the top-level class nodes form the first level. Root handles
        // let them still be expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        return panel;
    }

    public Dimension getPreferredSize() {
        Dimension dims = super.getPreferredSize();
        dims.height = ROW_HEIGHT;
        return dims;
    }

    public void selectNode(DefaultMutableTreeNode node) {
        // Stores the node's full path from the root, which is the item form the popup listener and
        // list renderer expect.
        setSelectedItem(new TreePath(node.getPath()));
    }

    private static class TreeNodeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof MethodNode) {
                setIcon(NodeIcons.methodIcon);
            } else if (value instanceof ClassNode) {
                setIcon(NodeIcons.classIcon);
            }
            return this;
        }
    }

    private class ListNodeRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean cellHasFocus) {
            if (value != null) {
                // Reduces the TreePath item to its last node, so the label uses that node's
                // toString. A null item, meaning nothing is selected, renders as an empty label.
                value = ((TreePath) value).getLastPathComponent();
            }
            super.getListCellRendererComponent(list, value, index, sel, cellHasFocus);
            if (value instanceof MethodNode) {
                setIcon(NodeIcons.methodIcon);
            } else if (value instanceof ClassNode) {
                setIcon(NodeIcons.classIcon);
            }
            return this;
        }
    }
}
