/*
 * Incoming-reference view of the heap walker, built on AbstractReferenceView. It creates an
 * IncomingReferenceNode for each reference, an IncomingCellRenderer, an IncomingTreeAdapter
 * context menu, and a new IncomingTreeModel as controller and presenter. It adds an expand-all
 * action and a show-incoming action to menus and the toolbar, enabling them from the current path
 * search requests. createActions must run before initialize, which builds the toolbar button from
 * the expand-all action.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.views4.ReferencesView;
import com.zendeno.frontend.views.heap.references.tree.AbstractReferenceTreeModel;
import com.zendeno.frontend.pathtogc.PathSearchRequest;
import com.zendeno.frontend.j.c.e.f.f.actions.ExpandAllReferencesAction;
import com.zendeno.frontend.j.c.e.f.f.actions.ShowIncomingReferencesAction;

import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class IncomingTreeView extends AbstractReferenceView {

    private static final String INCOMING_ID = "incoming";

    /**
     * Expand-all action, returned by getSortOrder and enabled only for a single suitable request.
     */
    private ExpandAllReferencesAction chainFilter;
    private ShowIncomingReferencesAction chainAction;
    private JButton chainButton;

    public IncomingTreeView(ReferencesView view) {
        super(view);
    }

    public ExpandAllReferencesAction getSortOrder() {
        return chainFilter;
    }

    public ShowIncomingReferencesAction getExpansionRoot() {
        return chainAction;
    }

    @Override
    protected ReferenceDirection getReferenceDirection() {
        return ReferenceDirection.INCOMING;
    }

    protected IncomingTreeModel getRootNode() {
        return new IncomingTreeModel(this);
    }

    @Override
    protected AbstractHeapTreeNode createReferenceNode(ObjectReference ref, BaseTreeModel parent) {
        // Each node uses the referencing object as its context.
        return new IncomingReferenceNode(ref.getObject(), ref, getHeapView());
    }

    @Override
    protected void updateActions(List<PathSearchRequest> list, boolean isMaster, TreePath[] selectedPaths) {
        super.updateActions(list, isMaster, selectedPaths);

        // The show-incoming action follows the isMaster flag alone.
        chainAction.setEnabled(isMaster);
        boolean canExpandAll;
        // Expand-all needs exactly one request, with either a source or no reference filter. One
        // request with a filter but no source, or zero or two requests, disables it.
        if (list.size() == 1) {
            PathSearchRequest request = list.get(0);
            canExpandAll = request.getSource() != null || request.getReferenceFilter() == null;
        } else {
            canExpandAll = false;
        }
        chainFilter.setEnabled(canExpandAll);
    }

    @Override
    protected void createActions() {
        super.createActions();

        chainFilter = new ExpandAllReferencesAction(this);
        chainAction = new ShowIncomingReferencesAction(this);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // chainFilter must already exist here, so createActions has to have run before this line.
        chainButton = chainFilter.createButton();
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        // Only expand-all is disabled when the selection is cleared; the show-incoming action
        // keeps its state.
        chainFilter.setEnabled(false);
    }

    @Override
    protected void addMenuActions(MenuBuilder builder) {
        super.addMenuActions(builder);

        builder.add(chainFilter, MenuBuilder.PRIORITY_HIGH);
        builder.add(chainAction, MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    public void addControls(Box toolbar) {
        super.addControls(toolbar);
        toolbar.add(chainButton);
    }

    @Override
    public String getViewId() {
        return INCOMING_ID;
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        // Session and controller become the renderer's context and options, used for address and
        // object labels.
        return new IncomingCellRenderer(getSession(), getController());
    }

    @Override
    protected ContextMenu createColumnSorter() {
        return new IncomingTreeAdapter(this);
    }

    @Override
    protected BaseTreeModel resolveObject(ObjectNode objectNode) {
        // For heap tree nodes, the object is the one behind the node's reference; other nodes use
        // the base lookup.
        return objectNode instanceof AbstractHeapTreeNode ? ((AbstractHeapTreeNode)objectNode).getReference().getObject() : super.resolveObject(objectNode);
    }

    @Override
    protected AbstractIncomingTreeModel createController() {
        // getRootNode builds a new model on each call, so the controller here and the presenter
        // below are separate instances.
        return getRootNode();
    }

    @Override
    protected AbstractReferenceTreeModel createPresenter() {
        return getRootNode();
    }
}
