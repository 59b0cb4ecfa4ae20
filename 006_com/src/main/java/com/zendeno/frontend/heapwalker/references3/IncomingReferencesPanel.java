/*
 * Tree panel for incoming references. It supplies IncomingReferenceNode rows, an
 * IncomingTreeHandler as both model and action source, a renderer, and two actions shown in the
 * popup menu and through a toolbar button. Calls must come in order: onInit creates both actions,
 * createCards wraps the filter action in a button, and removeToolbar places that button in a
 * ButtonPanel. Later methods use these fields without null checks. Selection changes decide
 * whether the actions are enabled.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.references.ReferenceQuery;
import com.zendeno.frontend.heapwalker2.ButtonPanel;
import com.zendeno.frontend.heapwalker2.ReferencesView;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.tree.references.nodes.filter.FilterTreeAction;
import com.zendeno.frontend.tree.references.nodes.filter.ShowIncomingReferencesAction;

import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class IncomingReferencesPanel extends ReferenceTreePanel {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String KIND = "incoming";
    private static final String VIEW_ID = "zendeno.views.heapwalker.references.treeIncoming";

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private FilterTreeAction expandAction;
    private ShowIncomingReferencesAction copyAction;
    private JButton filterButton;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public IncomingReferencesPanel(ReferencesView panel) {
        super(panel);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public String getPanelTitle() {
        return VIEW_ID;
    }

    /**
     * Returns the filter action. IncomingToolbarBuilder reads it to fill its menu, so it is null
     * before onInit has run.
     */
    public FilterTreeAction getSortKey() {
        return expandAction;
    }

    public ShowIncomingReferencesAction getFocusNode() {
        return copyAction;
    }

    @Override
    protected ReferenceType getRowProvider() {
        return ReferenceType.INCOMING;
    }

    protected IncomingTreeHandler getRootNode() {
        return new IncomingTreeHandler(this);
    }

    @Override
    protected ReferenceNode createRefNode(ReferenceEntry ref, HeapItemDump context) {
        // The node's object is the reference's context, not the context argument passed in.
        return new IncomingReferenceNode(ref.getContext(), ref, getReferenceView());
    }

    @Override
    protected void onSelectionChanged(List queries, boolean findObject, TreePath[] selectedPaths) {
        super.onSelectionChanged(queries, findObject, selectedPaths);
        copyAction.setEnabled(findObject);

        boolean sortEnabled;

        // The filter action needs exactly one query that either has a target or has no root
        // filter. For example, two selected queries disable it, and so does one query with a root
        // filter and no target.
        if (queries.size() == 1) {
            ReferenceQuery query = (ReferenceQuery) queries.get(0);
            sortEnabled = query.getTarget() != null
                          || query.getRootFilter() == null;
        } else {
            sortEnabled = false;
        }

        expandAction.setEnabled(sortEnabled);
    }

    @Override
    protected void onInit() {
        super.onInit();
        expandAction = new FilterTreeAction(this);
        copyAction = new ShowIncomingReferencesAction(this);
    }

    @Override
    protected void createCards() {
        super.createCards();
        // The button needs expandAction, so onInit must have run before createCards.
        filterButton = new JButton(expandAction);
    }

    @Override
    public void reset() {
        super.reset();
        // After a reset the filter action stays disabled until the next selection enables it.
        expandAction.setEnabled(false);
    }

    @Override
    protected void configureMenu(MenuBuilder builder) {
        super.configureMenu(builder);
        builder.addAction(expandAction, MenuBuilder.PRIORITY_HIGH);
        builder.addAction(copyAction, MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    public void removeToolbar(Box toolBar) {
        super.removeToolbar(toolBar);
        // Wrapping the button in a ButtonPanel gives it the parent that setSearchable later hides
        // or shows.
        toolBar.add(new ButtonPanel(filterButton));
    }

    @Override
    public void setSearchable(boolean enabled) {
        super.setSearchable(enabled);
        // This hides the whole ButtonPanel, not just the button. It throws if removeToolbar has
        // not yet given the button a parent.
        filterButton.getParent().setVisible(enabled);
    }

    @Override
    public String getLabel() {
        return KIND;
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new ReferenceCellRenderer(getHeapWalkerView(), getReferenceModel());
    }

    @Override
    protected SortMenuBuilder createMenuBuilder() {
        return new IncomingToolbarBuilder(this);
    }

    @Override
    protected HeapItemDump getObject(ReferenceBase node) {
        if (node instanceof ReferenceNode) {
            // For reference rows the object of interest is the referring context object. Other
            // nodes fall back to the base lookup.
            return ((ReferenceNode) node).getReference().getContext();
        } else {
            return super.getObject(node);
        }
    }

    @Override
    protected TreeModelBase createTreeModel() {
        // createTreeModel and createActions each build a separate new IncomingTreeHandler.
        return getRootNode();
    }

    @Override
    protected AbstractReferenceView createActions() {
        return getRootNode();
    }
}
