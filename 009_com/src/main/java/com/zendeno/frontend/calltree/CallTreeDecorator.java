/*
 * Extends the inherited tree menu with the call tree's filter, view mode and option controls, all
 * in the default group. It then ends that group with a separator.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.toplevel.common.node.TreeDecorator;

public class CallTreeDecorator extends TreeDecorator {

    public CallTreeDecorator(CallTreeView jCallTree) {
        super(jCallTree);
    }

    @Override
    protected void populate(MenuBuilder mb) {
        super.populate(mb);

        // The cast holds because the constructor only accepts a `CallTreeView` and hands it to the
        // superclass.
        CallTreeView callTree = (CallTreeView) getTree();
        mb.add(callTree.getFilterControl(), MenuBuilder.DEFAULT_GROUP);
        mb.add(callTree.getViewModeControl(), MenuBuilder.DEFAULT_GROUP);
        mb.add(callTree.getCallTreeOptions().getControl(), MenuBuilder.DEFAULT_GROUP);

        mb.addSeparator(MenuBuilder.DEFAULT_GROUP);
    }
}
