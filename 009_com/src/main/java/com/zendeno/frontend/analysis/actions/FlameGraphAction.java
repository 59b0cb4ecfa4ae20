/*
 * Action that builds a flame graph layout from a fresh call tree query and shows it in a
 * FlameGraphView; it starts disabled and is bound to the shortcut key plus Alt+F. createLayout
 * runs the query for the main frame's session settings and populateView hands the layout to the
 * view. The depth walk in hasLevelsAbove decides between showing the graph and the not-deep-enough
 * message.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.TitledMenu;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.view.FlameGraphLayout;
import com.zendeno.frontend.flamegraph.FlameGraphView;

import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class FlameGraphAction extends ResultViewAction<FlameGraphLayout, FlameGraphView>
{
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.ALT_DOWN_MASK | TitledMenu.SHORTCUT_MASK);

    public FlameGraphAction()
    {
        setActionName(CommonViewsMessages.getString("show.flame.graph.action"));
        putValue(Action.ACCELERATOR_KEY, shortcut);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("show.flame.graph.description"));
    }

    @Override
    public boolean isEnabledOnStart()
    {
        return false;
    }

    @Override
    protected void configure(ViewActionOptions options)
    {
        super.configure(options);
        // Views made by this action show totals and can be reloaded.
        options.setShowsTotals(true);
        options.setReloadable(true);
    }

    @Override
    protected TargetScope getTargetScope()
    {
        return TargetScope.SELF;
    }

    @Override
    protected FlameGraphLayout createLayout(HotspotBase hotspotBase)
    {
        FrontendFrame frame = (FrontendFrame) getOwner().getMainFrame();
        // The empty consumer leaves the query as the session settings configure it; a null root
        // yields a null layout.
        CallTreeNode root = hotspotBase.createQuery(frame.getSessionSettings(), callsQuery -> {});
        if (root == null)
            return null;

        return new FlameGraphLayout(root, hotspotBase, frame);
    }

    @Override
    protected String getTaskTitle()
    {
        return CommonViewsMessages.getString("calculating.flame.graph");
    }

    @Override
    protected FlameGraphView createNodeView(BaseView owner, HotspotBase hotspotBase)
    {
        return new FlameGraphView(owner, hotspotBase, this);
    }

    @Override
    protected void populateView(FlameGraphView view, FlameGraphLayout layout, HotspotBase hotspotBase, ViewLoadMode loadMode)
    {
        // The load mode is passed through unchanged, so the view decides how to apply a reload.
        view.update(layout, hotspotBase, loadMode);
    }

    @Override
    protected boolean hasResults(FlameGraphLayout result)
    {
        return !hasLevelsAbove(result.getTree(), 0);
    }

    /**
     * Walks the tree depth first, the root being level 0, and stops at the first node on level 2
     * or deeper that still has children. For a chain root, A, B, C, node B sits on level 2 with
     * one child, so the result is true; for root, A, B the walk ends with false.
     */
    private boolean hasLevelsAbove(Tree node, int level)
    {
        if (level > 1 && node.getChildCount() > 0)
            return true;

        for (Iterator<Tree> iterator = node.iterator(); iterator.hasNext(); )
        {
            Tree n = iterator.next();
            if (hasLevelsAbove(n, level + 1))
                return true;
        }

        return false;
    }

    @Override
    protected String getEmptyResultMessage(FlameGraphLayout result)
    {
        return CommonViewsMessages.getString("call.tree.not.deep.enough.message");
    }
}
