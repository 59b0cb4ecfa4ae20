/*
 * Opens the tree legend through the owning view's holder. Multi-select is on, so the base class
 * hands over every selected path. With exactly one path, the owner's selected legend items are
 * passed for highlighting. With none or several, the legend is shown with null items.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.menu.Messages;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowLegendAction extends AbstractTreeAction {

    private static final Icon SMALL_LEGEND_ICON = IconLoader.loadIcon("legend_16.png");
    private static final Icon LARGE_LEGEND_ICON = IconLoader.loadIcon("legend_24.png");
    private AbstractCallTreeView<?> treeOwner;

    public ShowLegendAction(AbstractCallTreeView<?> treeOwner) {
        this.treeOwner = treeOwner;
        setActionName(Messages.getString("show.tree.legend.action"));
        setToolbarText(Messages.getString("show.legend.toolbar"));
        putValue(Action.SMALL_ICON, SMALL_LEGEND_ICON);
        putValue("largeIcon", LARGE_LEGEND_ICON);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("show.tree.legend.description"));
    }

    @Override
    public void performOnPath(TreePath currentNode) {
        // The path argument is not read; the highlighted items come from the owner's current
        // selection instead.
        treeOwner.getViewHolder().showTreeLegend(treeOwner.getLegend(), treeOwner.getSelectedLegendItems());
    }

    @Override
    protected void performOnPaths(TreePath[] treePaths) {
        if (treePaths.length == 1) {
            performOnPath(treePaths[0]);
        } else {
            // More than one selected path gives the plain legend, the same as having no selection.
            performWithoutSelection();
        }
    }

    @Override
    protected void performWithoutSelection() {
        // Passing null for the items means no legend rows are highlighted.
        treeOwner.getViewHolder().showTreeLegend(treeOwner.getLegend(), null);
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }
}
