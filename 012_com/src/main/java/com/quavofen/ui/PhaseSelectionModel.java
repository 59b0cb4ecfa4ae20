/*
 * Single-selection tree model that gates clicks on phase nodes. A request is first mapped through
 * the tree, then rejected for label nodes or when the current page may not be left, then checked
 * with canSelect, and only then applied. On acceptance it collapses the old branch, expands the
 * new one, selects it and reports the phase to the tree, which forwards it to the wizard. The
 * selecting and notifying flags let the wizard's reentrant selectPhase call pass through as a
 * plain selection, without repeating the checks or the notification.
 */
package com.quavofen.ui;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class PhaseSelectionModel extends DefaultTreeSelectionModel
{
    private PhaseTree tree;
    private boolean selecting = false;
    private boolean notifying = false;

    public PhaseSelectionModel(PhaseTree phaseTree)
    {
        tree = phaseTree;
        setSelectionMode(SINGLE_TREE_SELECTION);
    }

    public void setSelectionPaths(TreePath[] paths)
    {
        // Only the first path is used because the model is single-selection.
        TreePath selection = paths[0];

        // nested calls skip the navigation checks
        if (selecting)
        {
            selectAndNotify(selection);
            return;
        }

        TreePath path = tree.resolvePath(selection);

        selecting = true;
        try
        {
            PhaseNode phase = (PhaseNode)path.getLastPathComponent();
            if (phase.isLabel() || !tree.canNavigate())
            {
                return;
            }

            if (tree.canSelect(phase))
            {
                selectAndNotify(path);
            }
        }
        finally
        {
            selecting = false;
        }
    }

    private void selectAndNotify(TreePath path)
    {
        if (notifying)
        {
            // Reached when the wizard reselects the node while the outer notification is still
            // running; it selects only, with no expansion or callback, so the calls do not loop.
            super.setSelectionPaths(new TreePath[] { path });
        }
        else
        {
            notifying = true;
            try
            {
                expandOnlyPath(path);
                super.setSelectionPaths(new TreePath[] { path });

                PhaseNode node = (PhaseNode)path.getLastPathComponent();
                String phase = node.getPhaseName();
                tree.onPhaseSelected(phase);
            }
            finally
            {
                notifying = false;
            }
        }
    }

    private void expandOnlyPath(TreePath treePath)
    {
        // Collapses every ancestor of the old selection up to, but not including, the hidden root,
        // so only the newly selected branch stays open.
        TreePath selection = getSelectionPath();
        while ((selection != null) && (selection.getPathCount() > 1))
        {
            tree.collapsePath(selection);
            selection = selection.getParentPath();
        }

        tree.expandPath(treePath);
    }
}
