/*
 * Lets the user pick exactly one package node in a quick-search tree and returns that node's
 * dotted full name. OK is enabled whenever the tree has a selection.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SingleFilterSelector extends FilterSelector {
    public SingleFilterSelector(BaseDialog parent, FilterSource source) {
        super(parent, source);
        initialize2();
    }

    @Override
    protected QuickSearchJTree createTree(PackageTreeModel model) {
        QuickSearchJTree t = new QuickSearchJTree(model);
        t.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        t.setCellRenderer(new PackageTreeRenderer());

        // Checked again on every selection change, so clearing the selection disables OK again.
        t.addTreeSelectionListener(e -> getOkButton().setEnabled(getTree().getSelectionPath() != null));
        return t;
    }

    @Override
    public List<String> getSelectedNames() {
        TreePath path = getTree().getSelectionPath();
        // Returns null, not an empty list, when nothing is selected.
        if (path == null) {
            return null;
        }
        return Collections.singletonList(((PackageNode) path.getLastPathComponent()).getFullName());
    }
}
