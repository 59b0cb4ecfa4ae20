// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

/** {@link ExComboBox} whose popup is a tree; the selected item is the chosen tree path. */
public class TreeExComboBox extends ExComboBox {
    private TreeModel treeModel;
    private TreeCellRenderer cellRenderer;

    public TreeExComboBox() {
        this(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    public TreeExComboBox(TreeModel treeModel) {
        super();
        this.treeModel = treeModel;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public void setCellRenderer(TreeCellRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
    }

    public TreeCellRenderer getCellRenderer() {
        return cellRenderer;
    }

    protected TreeChooserPanel createTreeChooserPanel(TreeModel model) {
        return new TreeChooserPanel(model);
    }

    @Override
    public PopupPanel createPopupComponent() {
        TreeChooserPanel panel = createTreeChooserPanel(treeModel);
        if (cellRenderer != null) {
            panel.getTree().setCellRenderer(cellRenderer);
        }
        return panel;
    }
}
