/*
 * Renders call tree nodes in a hot spot tree, giving hot spot nodes the hot spot icon and a plain
 * number renderer and leaving all other nodes to NodeRendererBase. A node counts as a hot spot
 * only when the view reports a hot spot tree and the node's core node is not ProfileData. Icon
 * lookup asks the view first and falls back to the base class.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.tree.NodeTreeModel;
import com.zendeno.frontend.base.stacktrace.display.ProfileData;
import com.zendeno.frontend.toplevel.common.calltree.CallTreeIcons;
import com.zendeno.frontend.toplevel.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.toplevel.common.calltree.NodeRendererBase;
import com.zendeno.frontend.toplevel.common.renderers.AbstractNumberRenderer;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class HotSpotTreeRenderer extends NodeRendererBase
{
    public HotSpotTreeRenderer (CallTreeView view, NodeTreeModel treeModel, TreeCellRenderer delegate)
    {
        super(view, treeModel, delegate);
    }

    @Override
    protected Object getIconKey (CallTreeNode node)
    {
        if (isHotSpotNode(node))
            return CallTreeIcons.HOT_SPOT;

        return super.getIconKey(node);
    }

    @Override
    protected Object getValueRenderer (CallTreeNode node)
    {
        // In compact mode hot spot nodes keep the base renderer; only outside compact mode do they
        // switch to the shared AbstractNumberRenderer instance.
        if (isHotSpotNode(node) && !getView().isCompactMode())
            return AbstractNumberRenderer.INSTANCE;

        return super.getValueRenderer(node);
    }

    private boolean isHotSpotNode (CallTreeNode node)
    {
        // Both tests must pass: outside a hot spot tree no node qualifies, and a ProfileData core
        // node never qualifies, even inside one.
        return isBacktraceEnabled() && !(node.getCoreNode() instanceof ProfileData);
    }

    private boolean isBacktraceEnabled ()
    {
        return getView().isHotSpotTree();
    }

    @Override
    protected Icon getIcon (Object userObject)
    {
        // A non-null icon from the view wins; a null one falls through to the base lookup.
        Icon icon = getView().getIcon(userObject);
        if (icon != null)
            return icon;

        return super.getIcon(userObject);
    }

    @Override
    protected boolean useAlternateColors ()
    {
        return getView().useAlternateColors();
    }
}
