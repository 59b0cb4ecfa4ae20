/*
 * Tree component for call-tree models that picks its line and selection style from a compact flag
 * and asks ThreadTreeCellRenderer for per-row tooltips.
 */
package com.zendeno.frontend.calltree;

import java.awt.event.MouseEvent;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import com.sylanex.widgets.tree.ExtendedTree;
import com.zendeno.frontend.window.common.treeview.support.TreeComponent;
import com.sylanex.util.Flags;

public class ThreadTree extends ExtendedTree implements TreeComponent {
    public ThreadTree(CallTreeModel model) {
        super(model);
        if (Flags.isCompact()) {
            setLinesVisible(false);
        }
        else {
            setSelectionPolicy(1);
        }
    }

    /**
     * Falls back to the default tooltip when the mouse is not over a row or another renderer is
     * installed. Otherwise the renderer builds the text from the row's path and bounds.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        TreePath path = getPathForLocation(event.getX(), event.getY());
        TreeCellRenderer renderer = getCellRenderer();
        if (path == null || !(renderer instanceof ThreadTreeCellRenderer)) {
            return super.getToolTipText(event);
        }
        ThreadTreeCellRenderer tcr = (ThreadTreeCellRenderer) renderer;
        return tcr.getToolTip(path, getPathBounds(path), event);
    }
}
