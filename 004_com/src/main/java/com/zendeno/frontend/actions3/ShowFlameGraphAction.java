/*
 * Shows the analysed call tree as a flame graph. computeValue loads the tree with a callback that
 * leaves the request untouched and lays it out as a SegmentLayout. The layout counts as empty when
 * isDeep finds no node deeper than the second level that has children; otherwise it is handed to
 * the flame graph view. configure turns on filtering and full expansion, and only a single
 * selection is allowed.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.KeyUtil;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayComponent;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.backtrace.view.SegmentLayout;
import com.zendeno.frontend.views.calltree.flamegraph.FlameGraphView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowFlameGraphAction extends NodeModel {
    public static final KeyStroke FLAME_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyUtil.SHORTCUT_MASK | InputEvent.ALT_MASK);

    /**
     * The main window given to the constructor is passed to SegmentLayout, while the session comes
     * from the owner's main window.
     */
    private MainWindow frontend;

    public ShowFlameGraphAction(MainWindow frontend) {
        this.frontend = frontend;
        putValue(NAME, FrontendMessages.getMessage("show.flame.graph.action"));
        putValue(ACCELERATOR_KEY, FLAME_KEY);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.flame.graph.description"));
    }

    protected SegmentLayout computeTree(AnalysisNode view) {
        MainWindow frontend = (MainWindow) getOwner().getMainWindow();
        // The no-op callback sends the request exactly as the analysed node builds it.
        CallTreeNode2 tree = view.loadTree(frontend.getSession(), (r) -> {});
        return new SegmentLayout(tree, view, this.frontend);
    }

    protected boolean isShallow(SegmentLayout layout) {
        return !isDeep(layout.getRootTree(), 0);
    }

    // True if a node below the second level still has children
    private boolean isDeep(Tree tree, int level) {
        // For example, root, child, grandchild and great-grandchild is deep, because the
        // grandchild is at level 2 and has a child. A tree only three levels tall has no children
        // at level 2, so it is shallow and gets the empty message.
        if (level > 1 && tree.getChildCount() > 0) {
            return true;
        }
        // The recursion stops at the first deep branch it finds, so it does not always walk the
        // whole tree.
        for (Tree child : tree) {
            if (isDeep(child, level + 1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getEmptyMessage() {
        return FrontendMessages.getMessage("call.tree.not.deep.enough.message");
    }

    protected FlameGraphView createFlameView(ViewContext context, AnalysisNode view) {
        return new FlameGraphView(context, view, this);
    }

    protected void showFlame(FlameGraphView flameGraphView, SegmentLayout layout, AnalysisNode view, boolean settingsChanged) {
        flameGraphView.show(layout, view, settingsChanged);
    }

    @Override
    protected SelectionType getSelectionType() {
        return SelectionType.SELF;
    }

    @Override
    public boolean allowsMultipleSelection() {
        return false;
    }

    @Override
    protected void configure(ActionSettings settings) {
        super.configure(settings);
        settings.setApplyFilter(true);
        // These run after super.configure, so both flags are on for every flame graph, whatever
        // the base set.
        settings.setExpandAll(true);
    }

    @Override
    protected void applyUpdate(DisplayComponent displayComponent, Object result, AnalysisNode view, boolean settingsChanged) {
        showFlame((FlameGraphView) displayComponent, (SegmentLayout) result, view, settingsChanged);
    }

    @Override
    protected DisplayComponent createView(ViewContext context, AnalysisNode view) {
        return createFlameView(context, view);
    }

    @Override
    protected boolean isEmptyCheck(Object result) {
        return isShallow((SegmentLayout) result);
    }

    @Override
    protected Object computeValue(AnalysisNode view) {
        return computeTree(view);
    }
}
