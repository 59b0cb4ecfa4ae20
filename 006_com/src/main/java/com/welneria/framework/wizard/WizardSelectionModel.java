/*
 * Keeps a WizardTree to a single selected path and filters user selections. Each request is first
 * resolved through the tree. Requests for header nodes are refused, as are all requests while the
 * wizard is inactive and any move the tree's canSelect rejects. An accepted path collapses the
 * branch of the previous selection, expands the new one and reports the selected phase name to the
 * tree. The adjusting and updating flags keep selections made during these steps from repeating
 * the checks, the expansion or the notification.
 */
package com.welneria.framework.wizard;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class WizardSelectionModel extends DefaultTreeSelectionModel {

    private WizardTree tree;
    private boolean adjusting = false;
    private boolean updating = false;

    public WizardSelectionModel(WizardTree tree) {
        this.tree = tree;
        setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public void setSelectionPaths(TreePath[] paths) {
        // Only the first path is used, and an empty array throws an index exception here.
        TreePath candidatePath = paths[0];

        // A nested call made while a request is being checked skips resolving and checking, and is
        // applied directly.
        if (adjusting) {
            applySelection(candidatePath);
            return;
        }

        candidatePath = tree.resolvePath(candidatePath);

        adjusting = true;
        try {
            WizardTreeNode node = (WizardTreeNode) candidatePath.getLastPathComponent();
            if (node.isHeader()) {
                return;
            }
            if (!tree.isWizardActive()) {
                return;
            }
            if (!tree.canSelect(node)) {
                return;
            }
            applySelection(candidatePath);
        }
        finally {
            adjusting = false;
        }
    }

    private void applySelection(TreePath candidatePath) {
        // When applySelection is already running, only the selection is set, so expansion and
        // notification happen once per request.
        if (updating) {
            super.setSelectionPaths(new TreePath[]{candidatePath});
            return;
        }

        updating = true;
        try {
            expandOnlyPath(candidatePath);
            super.setSelectionPaths(new TreePath[]{candidatePath});
            String phase = ((WizardTreeNode) candidatePath.getLastPathComponent()).getName();
            tree.notifySelected(phase);
        } finally {
            updating = false;
        }
    }

    private void expandOnlyPath(TreePath candidatePath) {
        TreePath toCollapse = getSelectionPath();
        // Collapses the previously selected node and then each of its ancestors, stopping before
        // the root, whose path count is 1.
        while (toCollapse != null && toCollapse.getPathCount() > 1) {
            tree.collapsePath(toCollapse);
            toCollapse = toCollapse.getParentPath();
        }
        tree.expandPath(candidatePath);
    }

    
}
