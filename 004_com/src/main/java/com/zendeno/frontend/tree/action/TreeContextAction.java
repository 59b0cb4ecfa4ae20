/*
 * Runs a tree action on the node of a stored NodeEntry, which setContext must supply before the
 * action fires.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.common.tree.legend.actions.TreeAction;
import com.zendeno.frontend.calltree2.NodeEntry;

import java.awt.event.ActionEvent;

public abstract class TreeContextAction extends TreeAction {
    private NodeEntry context;

    public void setContext(NodeEntry context) {
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null context here throws NullPointerException. performOnPath runs before the inherited
        // handling.
        performOnPath(context.getNode());
        super.actionPerformed(e);
    }

    protected NodeEntry getContext() {
        return context;
    }
}
