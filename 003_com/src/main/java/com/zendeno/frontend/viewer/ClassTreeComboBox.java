/*
 * Combo box whose popup is a tree and whose items are TreePath objects. selectNode wraps a node's
 * path, the list renderer shows the last element of that path, and the tree renderer gives
 * resource and class nodes their icons. Whenever the chooser panel is built or the popup opens,
 * the current selection is selected, scrolled to and expanded in the tree.
 */
package com.zendeno.frontend.viewer;

import com.welneria.framework.gui.ComboBoxSupport;
import com.welneria.framework.gui.GuiMetrics;
import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.welneria.framework.gui.renderer.StyledTreeRenderer;
import com.jidesoft.combobox.TreeChooserPanel;
import com.jidesoft.combobox.TreeExComboBox;
import com.zendeno.frontend.tree.node.TreeIcons;

import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ClassTreeComboBox extends TreeExComboBox {

    /**
     * Tree of the chooser panel; stays null until createTreeChooserPanel runs, so
     * selectCurrentItem checks it first.
     */
    private JTree tree;

    public ClassTreeComboBox() {
        setCellRenderer(new TreeNodeRenderer());
        ComboBoxSupport.setListRenderer(this, new ComboItemRenderer());
        // Re-syncs the tree to the combo's selection each time the popup is about to show, since
        // the selection can change in between through selectNode.
        addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                selectCurrentItem();
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }
            @Override public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    @Override protected TreeChooserPanel createTreeChooserPanel(TreeModel model) {
        TreeChooserPanel treeChooserPanel = super.createTreeChooserPanel(model);
        tree = treeChooserPanel.getTree();
        // Hiding the root and showing root handles makes the root's children appear as top-level,
        // expandable rows.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        selectCurrentItem();
        return treeChooserPanel;
    }

    private void selectCurrentItem() {
        // The cast assumes every selected item is a TreePath, as selectNode supplies; null means
        // nothing is selected, and the tree is then left untouched.
        TreePath path = (TreePath) getSelectedItem();
        if ( path != null && tree != null) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            tree.expandPath(path);
        }
    }

    @Override public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // Width stays as the superclass computes it; only the height is forced to the GuiMetrics
        // value.
        preferredSize.height = GuiMetrics.getComboBoxHeight();
        return preferredSize;
    }

    public void selectNode(DefaultMutableTreeNode node) {
        // For a node reached as root → child, node.getPath() gives [root, child], the full path
        // form that both renderers and the tree selection expect.
        setSelectedItem(new TreePath(node.getPath()));
    }

    private static class TreeNodeRenderer extends StyledTreeRenderer {
        @Override protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focused) {
            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, focused);
            // The icon is set after the superclass has styled the label, so it replaces whatever
            // icon that call chose.
            if ( value instanceof ResourceNode) {
                setIcon(TreeIcons.RESOURCE_ICON);
            }
            else if ( value instanceof ClassNode) {
                setIcon(TreeIcons.CLASS_ICON);
            }
        }
    }

    private static class ComboItemRenderer extends StyledListRenderer {
        @Override protected void customizeStyledLabel(JList list, Object value, int index, boolean selected, boolean focused) {
            if ( value != null) {
                // Non-null items must be TreePath instances, or the cast throws; the label is
                // built from the last node of the path, not from the path itself.
                value = ((TreePath) value).getLastPathComponent();
            }
            super.customizeStyledLabel(list, value, index, selected, focused);
            if ( value instanceof ResourceNode) {
                setIcon(TreeIcons.RESOURCE_ICON);
            }
            else if ( value instanceof ClassNode) {
                setIcon(TreeIcons.CLASS_ICON);
            }
        }
    }
}
