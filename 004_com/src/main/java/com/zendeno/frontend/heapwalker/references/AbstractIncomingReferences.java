/*
 * Base view for trees of incoming references. It fixes the direction to incoming, uses an incoming
 * column model, and uses a size-based node model for both tree models. It also adds an
 * unreferenced-objects toggle to the popup menu. createActions builds the toggle action and
 * createControls wraps it in a menu item, so the action must exist before controls are made.
 * populatePopupMenu and setActionsEnabled rely on both. Each node's referenced count comes from
 * its reference info, and its total is the overall object count.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.comm.request.ReferenceDirection;
import com.zendeno.core.comm.request.option.ReferenceType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tree.legend.ColumnModel;
import com.zendeno.frontend.heapwalker.ViewContext;
import com.zendeno.frontend.heap.view.HeapWalkerHost;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeModel;

public abstract class AbstractIncomingReferences extends ReferenceView {

    private ToggleAction unreferencedAction;
    private JMenuItem unreferencedMenuItem;

    protected AbstractIncomingReferences(HeapWalkerHost heapWalkerHost, ViewContext context) {
        super(heapWalkerHost, context);
    }

    public ToggleAction getUnreferencedAction() {
        return unreferencedAction;
    }

    @Override
    protected ReferenceDirection getReferenceDirection() {
        return ReferenceDirection.INCOMING;
    }

    @Override
    protected ColumnModel createColumnModel() {
        return new IncomingColumnModel(this);
    }

    @Override
    protected void createActions() {
        super.createActions();

        unreferencedAction = new ToggleAction(ReferenceType.UNREFERENCED);
    }

    @Override
    protected void createControls() {
        super.createControls();

        unreferencedMenuItem = createMenuItem(unreferencedAction, FrontendMessages.getMessage("unreferenced.objects.menu"));
    }

    protected ObjectSizeModel createNodeModel() {
        return new ObjectSizeModel(this);
    }

    @Override
    public long getTotalCount(ReferenceNode node) {
        if (node instanceof ReferenceGroupNode) {
            // Group nodes report a total of zero.
            return 0;
        } else {
            return getTotalObjectCount();
        }
    }

    @Override
    public long getReferencedCount(ReferenceNode node) {
        return node.getReferenceInfo().getObjectCount();
    }

    @Override
    public void appendCountLabel(long size, StringBuilder sb) {
        sb.append(' ');
        sb.append(FrontendMessages.getMessage("objects.reference.holders.label", size));
    }

    @Override
    protected void populatePopupMenu(JPopupMenu menu) {
        super.populatePopupMenu(menu);
        menu.add(unreferencedMenuItem);
    }

    @Override
    protected void setActionsEnabled(boolean multipleNodes) {
        super.setActionsEnabled(multipleNodes);

        // The toggle is enabled exactly when the caller passes true, and disabled otherwise.
        unreferencedAction.setEnabled(multipleNodes);
    }

    @Override
    protected ReferenceTreeModel createReferenceTreeModel() {
        return createNodeModel();
    }

    @Override
    protected TreeModel createTreeModel() {
        return createNodeModel();
    }
    
}
