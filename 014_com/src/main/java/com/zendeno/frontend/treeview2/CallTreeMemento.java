/*
 * Saves and restores the call tree's view state. Besides what the thread-tree memento holds, it
 * keeps the selected root data and the node path to the root in a CallTreeState. The root and node
 * setters pass this memento to that state object. reset clears both layers, and copy gives the
 * duplicate its own copy of the state.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.core.calltree.PathNode;
import com.zendeno.frontend.views.analysis.threadtree.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeState;
import com.zendeno.frontend.calltree2.RootSelection;
import com.zendeno.frontend.views.analysis.treebase.TreeMemento;
import com.zendeno.frontend.views.analysis.treebase.roots.RootData;

import java.util.List;

public class CallTreeMemento extends ThreadTreeMemento implements RootSelection {
    /**
     * Each instance creates its own state. copy() puts treeState.copy() into the duplicate, so the
     * duplicate does not keep a reference to this object.
     */
    private CallTreeState treeState = new CallTreeState();

    public CallTreeMemento(TreeViewBase treeViewBase) {
        super(treeViewBase);
    }

    protected TreeViewBase getCallTree() {
        return (TreeViewBase) super.getTreeView();
    }

    @Override
    public List<PathNode> getNodes() {
        return treeState.getNodes();
    }

    @Override
    public void setTree(RootData rootData) {
        treeState.setRootData(rootData, this);
    }

    @Override
    public RootData getTree() {
        return treeState.getRootData();
    }

    @Override
    public void setNodes(List<PathNode> nodesRootPath) {
        treeState.setNodes(nodesRootPath, this);
    }

    @Override
    public void reset() {
        super.reset();
        treeState.clear(this);
    }

    @Override
    public String toString() {
        // The label here does not match the class name. paramString() adds the root path after the
        // parent's fields.
        return "InvocationTreeMemento{" + paramString() + '}';
    }

    @Override
    protected String paramString() {
        return super.paramString() + ", rootPath=" + treeState.getNodes();
    }

    @Override
    public TreeMemento copy() {
        CallTreeMemento newMemento = (CallTreeMemento) super.copy();
        newMemento.treeState = treeState.copy();
        return newMemento;
    }

    @Override
    protected AbstractCallTreeView getTreeView() {
        return getCallTree();
    }

}
