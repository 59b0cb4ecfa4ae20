/*
 * Tree action bound to a ThreadTreeView whose tree is fetched on each invocation; setTarget must
 * be called before the action fires, because actionPerformed dereferences the target before
 * delegating.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.calltree2.ThreadTreeView;

import java.awt.event.ActionEvent;

public abstract class PanelAction extends AbstractTreeAction {
    private ThreadTreeView target;

    public void setTarget(ThreadTreeView target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        setTree(target.getTree());
        super.actionPerformed(e);
    }

    protected ThreadTreeView getTarget() {
        return target;
    }
}
