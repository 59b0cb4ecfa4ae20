/*
 * Single-choice variant: a plain searchable tree allowing one selected row, with OK enabled
 * exactly while a row is selected. The result is that package's qualified name.
 */
package com.zendeno.frontend.b.f.a.tree;

import com.welneria.framework.gui.WindowContext;
import com.welneria.framework.gui.quicksearch.SearchableTree;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SinglePackageSelectionPanel extends TreeSelectionPanel {

    public SinglePackageSelectionPanel(WindowContext parent, PackageSource filteredPackages) {
        super(parent, filteredPackages);
        initDialog();
    }

    @Override
    protected SearchableTree createTree(PackageTreeModel model) {
        SearchableTree tree = new SearchableTree(model);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new PackageNodeRenderer());
        // Re-evaluates OK on every selection change, undoing the disabled state set in
        // setupComponents.
        tree.addTreeSelectionListener(e -> getOkButton().setEnabled(getTree().getSelectionPath() != null));
        return tree;
    }

    @Override
    public List<String> getSelectedNames() {
        TreePath selectionPath = getTree().getSelectionPath();
        // Returns null rather than an empty list when nothing is selected, so callers must check
        // for it.
        if (selectionPath == null) {
            return null;
        }
        return Collections.singletonList(((PackageNode) selectionPath.getLastPathComponent()).getQualifiedName());
    }

}
