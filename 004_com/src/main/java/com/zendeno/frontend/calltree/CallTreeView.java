/*
 * Thread tree model whose host is a CallTreeViewBase. Both accessors return the constructor's
 * invocation tree by casting the inherited host, so callers of getHost() get the narrower type.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.views.toolbar.tree.ProfilerTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class CallTreeView extends ThreadTreeModel {
    public CallTreeView(CallTreeViewBase invocationTree) {
        super(invocationTree);
    }

    public CallTreeViewBase getInvocationTree() {
        return (CallTreeViewBase) super.getHost();
    }

    @Override
    public ProfilerTreeView getHost() {
        return getInvocationTree();
    }
}
