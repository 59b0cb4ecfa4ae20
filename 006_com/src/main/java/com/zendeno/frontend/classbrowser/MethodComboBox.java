/*
 * Tree-backed combo box for picking a class or a method. Its items are TreePaths, drawn with the
 * class and method icons by the two renderers it installs, and its popup tree is synced to the
 * current selection when it opens.
 */
package com.zendeno.frontend.classbrowser;

import com.jidesoft.combobox.TreeChooserPanel;
import com.jidesoft.combobox.TreeComboBox;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class MethodComboBox extends TreeComboBox {

    /**
     * Height of a plain JComboBox, measured once per class, so this combo matches standard combos
     * whatever its tree content. The width still comes from the superclass.
     */
    private static final int preferredHeight = new JComboBox().getPreferredSize().height;

    public MethodComboBox() {
        setCellRenderer(new TreeCellRenderer2());
        setRenderer(new ComboCellRenderer(this));
        addPopupMenuListener(new ComboPopupListener(this));
    }

    protected TreeChooserPanel createTreeChooserPanel(TreeModel model) {
        TreeChooserPanel chooserPanel = super.createTreeChooserPanel(model);
        JTree tree = chooserPanel.getTree();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        return chooserPanel;
    }

    public Dimension getPreferredSize() {
        Dimension dimension = super.getPreferredSize();
        dimension.height = preferredHeight;
        return dimension;
    }

    public void selectNode(DefaultMutableTreeNode node) {
        // The path runs from the root to the node, which is the TreePath form the renderers and
        // popup listener expect for items.
        setSelectedItem(new TreePath(node.getPath()));
    }

}
