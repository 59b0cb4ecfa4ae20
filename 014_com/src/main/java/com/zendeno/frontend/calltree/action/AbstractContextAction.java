/*
 * Tree action that, when fired, runs actOnPath on the path selected in the StatsAction given
 * through setTarget and then the inherited handling, so setTarget has to be called first.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.frontend.tree.action.TreeAction;
import com.zendeno.frontend.calltree2.StatsAction;

import java.awt.event.ActionEvent;

public abstract class AbstractContextAction extends TreeAction {

    private StatsAction target;

    public void setTarget(StatsAction target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actOnPath(target.getSelectedPath());
        super.actionPerformed(e);
    }

    protected StatsAction getTarget() {
        return target;
    }

}
