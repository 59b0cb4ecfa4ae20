/*
 * Saved state of the call tree view that adds a root path and a removal plan to the base time
 * memento. Both values live in a RemovalPathState, whose setters and restore receive this memento.
 * restore runs the base restore before the state's restore, and copy gives the copy the state's
 * snapshot.
 */
package com.zendeno.frontend.callstack.view;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.callstack.nodes.ThreadTreeTimeMemento;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.common.tree.RemovalPathHolder;
import com.zendeno.frontend.views.common.tree.RemovalPathState;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.noderemoval.RemovalPlan;

import java.util.List;

public class CallTreeMemento extends ThreadTreeTimeMemento implements RemovalPathHolder {
    private RemovalPathState state;


    public CallTreeMemento(AbstractCallTreeView view) {
        super(view);
        state = new RemovalPathState();
    }


    protected AbstractCallTreeView getView() {
        return (AbstractCallTreeView) super.getOwner();
    }


    @Override
    public List<ObjectLocation> getRootPath() {
        return state.getRootPath();
    }


    @Override
    public void setRemovalPlan(RemovalPlan removalPlan) {
        state.setRemovalPlan(removalPlan, this);
    }


    @Override
    public RemovalPlan getRemovalPlan() {
        return state.getRemovalPlan();
    }


    @Override
    public void restore() {
        super.restore();
        state.restore(this);
    }


    @Override
    public String toString() {
        return "InvocationTreeMemento{" + describeFields() + '}';
    }


    @Override
    protected String describeFields() {
        // Adds the root path to the base field description that toString wraps.
        return super.describeFields() + ", " + "rootPath=" + state.getRootPath();
    }


    @Override
    public ThreadTreeMemento copy() {
        CallTreeMemento copy = (CallTreeMemento) super.copy();
        // Gives the copy state.snapshot() in place of whatever state field the base copy carried
        // over.
        copy.state = state.snapshot();
        return copy;
    }


    @Override
    public void setRootPath(List<ObjectLocation> rootPath) {
        state.setRootPath(rootPath, this);
    }


    @Override
    protected CallTreeContext getOwner() {
        // Narrowed through getView's cast, which relies on the constructor taking an
        // AbstractCallTreeView.
        return getView();
    }
}
