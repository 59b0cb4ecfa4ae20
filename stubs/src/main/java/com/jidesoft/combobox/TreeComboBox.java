// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Combo box whose popup is a tree; the selected item is the chosen tree path. */
public class TreeComboBox extends AbstractComboBox {
    private TreeModel treeModel;
    private TreeCellRenderer cellRenderer;

    public TreeComboBox() {
        this(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    public TreeComboBox(TreeModel treeModel) {
        super();
        this.treeModel = treeModel;
        setPopupVolatile(true);
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
        _popupPanel = null;
    }

    public TreeCellRenderer getCellRenderer() {
        return cellRenderer;
    }

    /** The renderer of the tree in the popup. */
    public void setCellRenderer(TreeCellRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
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
        Object selected = getSelectedItem();
        if (selected instanceof TreePath) {
            panel.getTree().setSelectionPath((TreePath) selected);
            panel.getTree().scrollPathToVisible((TreePath) selected);
        }
        return panel;
    }

    @Override
    public String convertElementToString(Object item) {
        if (item instanceof TreePath) {
            Object last = ((TreePath) item).getLastPathComponent();
            return last == null ? "" : last.toString();
        }
        return super.convertElementToString(item);
    }
}
