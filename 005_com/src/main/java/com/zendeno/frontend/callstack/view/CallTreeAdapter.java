/*
 * Tree model bound to an AbstractCallTreeView: the view is handed to the base as owner, read back
 * through a cast, and returned by getOwner as the call tree context.
 */
package com.zendeno.frontend.callstack.view;

import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class CallTreeAdapter extends ThreadTreeModel {


    public CallTreeAdapter(AbstractCallTreeView view) {
        super(view);
    }


    public AbstractCallTreeView getCallTree() {
        return (AbstractCallTreeView) super.getOwner();
    }


    @Override
    public CallTreeContext getOwner() {
        return getCallTree();
    }
}
