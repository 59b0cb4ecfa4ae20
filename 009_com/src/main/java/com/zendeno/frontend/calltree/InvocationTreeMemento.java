/*
 * Extends the thread-tree time memento with a root-path tracker, so a call tree's root path nodes
 * and column set are saved, copied and restored together with the inherited state. The setters
 * pass this memento to the tracker. `restore` runs the inherited restore first and the tracker's
 * restore afterwards. `copy` lets the superclass clone the memento and then gives the clone its
 * own tracker copy.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.toplevel.common.node.RootPathState;
import com.zendeno.frontend.calltree.node.TreeContent;
import com.zendeno.frontend.calltree.node.TreeFilterContent;
import com.zendeno.frontend.toplevel.common.node.TreeView;
import com.zendeno.frontend.toplevel.common.node.columns.ColumnSet;
import com.zendeno.frontend.threadtree.ThreadTreeTimeMemento;

import java.util.List;

public class InvocationTreeMemento extends ThreadTreeTimeMemento implements TreeFilterContent {

    /**
     * Holds the root path nodes and column set. It is not final because `copy` replaces it on the
     * clone.
     */
    private RootPathState pathTracker = new RootPathState();

    public InvocationTreeMemento(CallTreeView jTree) {
        super(jTree);
    }

    protected CallTreeView getTree() {
        // `getTree` calls `super.getTreeView` directly. The override below calls `getTree`, so
        // this avoids a loop between the two.
        return (CallTreeView) super.getTreeView();
    }

    @Override
    public List<ObjectLocation> getNodes() {
        return pathTracker.getNodes();
    }

    @Override
    public void setRootPath(ColumnSet columnSet) {
        pathTracker.setRootPath(columnSet, this);
    }

    @Override
    public ColumnSet getRootPath() {
        return pathTracker.getRootPath();
    }

    @Override
    public void setNodes(List<ObjectLocation> nodes) {
        pathTracker.setNodes(nodes, this);
    }

    @Override
    public void restore() {
        super.restore();
        // The tree state is restored before the root path, so the path is applied to the already
        // restored tree.
        pathTracker.restore(this);
    }

    @Override
    public String toString() {
        return "InvocationTreeMemento{" + describeState() + "}";
    }

    @Override
    protected String describeState() {
        return super.describeState() +
                ", rootPath=" + pathTracker.getNodes();
    }

    @Override
    public TreeContent copy() {
        // Right after `super.copy`, the clone still refers to this memento's tracker. Assigning a
        // tracker copy stops later changes on one memento from reaching the other through that
        // reference.
        InvocationTreeMemento memento = (InvocationTreeMemento) super.copy();
        memento.pathTracker = pathTracker.copy();
        return memento;

    }

    @Override
    protected TreeView getTreeView() {
        return getTree();
    }
}
