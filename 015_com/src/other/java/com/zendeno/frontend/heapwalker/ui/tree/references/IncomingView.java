/*
 * The incoming-reference tab's tree view. It creates IncomingNode children and an
 * IncomingCellRenderer, and a new IncomingChildNodes instance serves as both the reference source
 * and the reference view. It adds a show-path action and a show-all action to the menu, and a
 * show-path button to the toolbar. createActions must run before createToolbarButtons,
 * updateSelection and resetState, because those use the action fields. updateSelection turns the
 * actions on or off from the current selection.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.data.request.RequestType;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ReferenceEntry;
import com.zendeno.frontend.common.gui.views.ToolbarSetup;
import com.zendeno.frontend.heapwalker.ui.views.HeapViewHost;
import com.zendeno.frontend.references.menu.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.ui.views.references.SelectedPath;
import com.zendeno.frontend.heapwalker.ui.views.references.tree.actions.ShowAllAction;
import com.zendeno.frontend.heapwalker.ui.views.references.tree.actions.ShowPathAction;

import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The tree used in the incoming reference tab.
 */
public class IncomingView extends ReferenceTreeView {
    private static final String TYPE_NAME = "incoming";

    private ShowPathAction showPathAction;
    private ShowAllAction showAllAction;
    private JButton showPathButton;

    public IncomingView(HeapViewHost wrapper) {
        super(wrapper);
    }

    /**
     * Despite the name, returns the show-path action; IncomingPanelBuilder uses this getter.
     */
    public ShowPathAction getSortType() {
        return showPathAction;
    }

    /**
     * Despite the name, returns the show-all action.
     */
    public ShowAllAction getInsertionParent() {
        return showAllAction;
    }

    @Override
    protected RequestType getRequestType() {
        return RequestType.INCOMING;
    }

    protected IncomingChildNodes getTreeRoot() {
        // Each call builds a new instance, so createReferenceSource and getReferenceView return
        // different objects.
        return new IncomingChildNodes(this);
    }

    @Override
    protected AbstractOutgoingNode createReferenceNode(ReferenceEntry incoming, HeapEntry entry) {
        // The entry argument is not used; the node's parent is the entry the reference comes from.
        return new IncomingNode(incoming.getEntry(), incoming, getOwner());
    }

    @Override
    protected void updateSelection(List<SelectedPath> selectedChildren, boolean countable, TreePath[] folders) {
        super.updateSelection(selectedChildren, countable, folders);
        // Show-all follows the countable flag alone.
        showAllAction.setEnabled(countable);
        boolean enabled = false;
        if (selectedChildren.size() == 1) {
            SelectedPath sel = selectedChildren.get(0);
            // Show-path needs exactly one selected row, and that row must have an entry or no
            // parent entry; two or more selected rows disable it.
            enabled = sel.getEntry() != null || sel.getParentEntry() == null;
        }
        showPathAction.setEnabled(enabled);
    }

    @Override
    protected void createActions() {
        super.createActions();
        // These actions must exist before createToolbarButtons runs, because it calls
        // showPathAction.createButton().
        showPathAction = new ShowPathAction(this);
        showAllAction = new ShowAllAction(this);
    }

    @Override
    protected void createToolbarButtons() {
        super.createToolbarButtons();
        showPathButton = showPathAction.createButton();
    }

    @Override
    public void resetState() {
        super.resetState();
        // A reset disables show-path until the next selection enables it again.
        showPathAction.setEnabled(false);
    }

    @Override
    protected void addMenuItems(MenuBuilder builder) {
        super.addMenuItems(builder);

        builder.add(showPathAction, MenuBuilder.PRIORITY_NORMAL);
        builder.add(showAllAction, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    public void addToolbarItems(Box bar) {
        super.addToolbarItems(bar);

        bar.add(showPathButton);
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        // A new renderer is created on every call, using the walker and the reference model as its
        // options.
        return new IncomingCellRenderer(getWalker(), getReferenceModel());
    }

    @Override
    protected ToolbarSetup createToolbarSetup() {
        return new IncomingPanelBuilder(this);
    }

    @Override
    protected HeapEntry getEntry(ChildNode child) {
        // Reference nodes resolve to the entry of their ReferenceEntry, which is the referring
        // object; other children use the superclass lookup.
        if (child instanceof AbstractOutgoingNode) {
            AbstractOutgoingNode outgoingNode = (AbstractOutgoingNode) child;
            return outgoingNode.getReferenceEntry().getEntry();
        } else {
            return super.getEntry(child);
        }
    }

    @Override
    protected IncomingTreeBase createReferenceSource() {
        return getTreeRoot();
    }

    @Override
    protected AbstractReferenceView getReferenceView() {
        return getTreeRoot();
    }
}
