/*
 * Routes the object view's loading callbacks to an AbstractReferenceView. The limit is read from
 * and written to the view's reference settings. Single references, batches and whole reference
 * trees are each passed to the view together with their parent object. When loading completes, the
 * view's tree is updated, and subclasses supply the child count per object.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.TaskResult;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceTreeNode;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractObjectView;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;

import java.util.Collection;

import javax.swing.SwingUtilities;

public abstract class AbstractIncomingTreeModel extends AbstractObjectView {

    protected AbstractIncomingTreeModel(AbstractReferenceView treeView) {
        super(treeView);
    }

    public abstract int getChildCount(BaseTreeModel context);
    
    protected AbstractReferenceView getView() {
        // The owner must be an AbstractReferenceView; the constructor only accepts one.
        return (AbstractReferenceView)super.getOwner();
    }

    @Override
    protected int getLimit() {
        return getView().getReferenceSettings().getLimit();
    }

    @Override
    protected void setLimit(int limit) {
        getView().getReferenceSettings().setLimit(limit);
    }

    @Override
    protected void handleReference(ObjectReference ref, BaseTreeModel parent) {
        getView().addReference(ref, parent);
    }

    @Override
    protected void handleReferences(Collection<ObjectReference> references, BaseTreeModel parent) {
        getView().addReferences(references, parent);
    }

    @Override
    protected void handleReferenceTree(ReferenceTreeNode treeNode, BaseTreeModel parent) {
        getView().expandTree(treeNode, parent);
    }

    @Override
    protected void handleCompletion(TaskResult e) {
        // Scheduled with invokeLater so the Swing tree is updated on the event dispatch thread
        // whatever thread reports completion.
        SwingUtilities.invokeLater(() -> getView().updateTree(false));
    }

    @Override
    protected AbstractTreeView getOwner() {
        return getView();
    }
}
