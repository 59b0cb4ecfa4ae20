/*
 * Tree-path action that takes the selected call tree node and builds thread entries with
 * ThreadTreeModel.buildFrames from the threads of the view's data source model. It then hands
 * those entries to the owning view as its available data.
 */
package com.zendeno.frontend.j.a.d.filter;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.tree.actions.TreePathAction;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

import java.util.List;

import javax.swing.Action;
import javax.swing.tree.TreePath;

public class ShowThreadsAction extends TreePathAction {
    private static final Object icon = FrontendUtil.loadImage("thread_16.png");

    private CallTreeView owner;

    public ShowThreadsAction(final CallTreeView owner) {
        this.owner = owner;
        putValue(Action.NAME, FrontendMessages.getMessage("show.threads.action"));
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.threads.description"));
    }

    @Override
    public void perform(final TreePath path) {
        // The path is assumed to end in a CallTreeNode; any other last component throws
        // ClassCastException.
        final CallTreeNode selectedNode = (CallTreeNode) path.getLastPathComponent();
        // The thread list is read from the current data source each time, so the result reflects
        // the model at the moment of the action.
        final List threads = ThreadTreeModel.buildFrames(selectedNode,
                owner.getViewState().getDataSource().getModel().getThreads());
        owner.setAvailableData(threads);
    }
}
