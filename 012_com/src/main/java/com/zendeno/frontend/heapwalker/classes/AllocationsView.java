/*
 * Shows allocation data for the heap walker's current selection in one of two views. A single
 * AllocationTree serves both the cumulated and the plain tree, switched by a cumulative flag, and
 * an AllocationHotSpots shows filtered classes; typeCombo picks between them. classFilter sets the
 * aggregation level and filterModeCombo the filtered-class mode, and changing either makes the
 * current view show everything, clears the other view and reloads. updatingUi stops the combo
 * listeners from reacting while code sets combos itself. The refresh action builds a table model
 * and request from the current view, and PathState saves and restores the combo indices and the
 * tree selection.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.comm.message.Request;
import com.zendeno.core.comm.messages.AllocationBatch;
import com.zendeno.core.comm.messages.AllocationUpdate;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.detail.AggregationLevelComboBox;
import com.zendeno.frontend.detail.tree.CallTreeModel;
import com.zendeno.frontend.detail.tree.CallTreeView;
import com.zendeno.frontend.heapview.AbstractHeapViewPanel;
import com.zendeno.frontend.view.heapwalker.heapview.items.HeapView;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.heapwalker.ComponentBase;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.heapwalker.allocations.AllocationHotSpots;
import com.zendeno.frontend.heapwalker.allocations.AllocationTree;
import com.zendeno.frontend.heapwalker.allocations.AllocationView;
import com.zendeno.frontend.memory.allocation.AllocationNode;
import com.zendeno.frontend.state.PathState;
import com.zendeno.frontend.ui.components.ImportContext;
import com.zendeno.frontend.view.DefaultViewStateRules;
import com.zendeno.frontend.view.HeapWalkerView;
import com.zendeno.frontend.view.ViewContext;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class AllocationsView extends AbstractHeapViewPanel
{
    public static final String ALLOCATIONS_KEY = "allocations";
    static private final Icon HEAP_ICON = FrontendUtil.loadImage("heap_allocations_48.png");

    private JComboBox typeCombo;
    private AggregationLevelComboBox classFilter;
    private JComboBox filterModeCombo;
    /**
     * Holds exactly one of the two views at CENTER; switchView swaps which one.
     */
    private JPanel contentPanel3;
    private AllocationTree cumulatedView;
    private AllocationHotSpots filteredView;
    /**
     * Always refers to either cumulatedView or filteredView, so identity comparisons against those
     * two fields decide behaviour.
     */
    private AllocationView currentView;
    private RefreshAction refreshAction;
    /**
     * While null, RefreshAction does nothing.
     */
    private AllocationNode[] selectedNodes;
    /**
     * While true, the combo listeners ignore events caused by programmatic setSelectedIndex or
     * setSelectedItem calls.
     */
    private boolean updatingUi;

    /**
     * Sets the flag on the object returned by copy(), not on the parent's context. The cast fails
     * if that copy is not a DefaultViewStateRules.
     */
    public static ViewContext<FrontendFrame> createContext(HeapWalkerView parentView)
    {
        DefaultViewStateRules ctx = (DefaultViewStateRules) parentView.getContext().copy();
        ctx.setMethodCallRecordingRequired(true);
        return ctx;
    }

    public AllocationsView(ViewContainerPanel container)
    {
        super(container, true);
    }

    public String getTitle()
    {
        // The title follows the current view, so it changes when switchView swaps views.
        return currentView.getViewKey();
    }

    public void setActionsEnabled(boolean enabled)
    {
        super.setActionsEnabled(enabled);
        typeCombo.setEnabled(enabled);
        classFilter.setEnabled(enabled);
        filterModeCombo.setEnabled(enabled);
    }

    public AllocationNode[] getSelectedNodes()
    {
        return selectedNodes;
    }

    /**
     * Buttons are enabled only when the heap window has a selection and at least one node is
     * given. With no selection or no nodes, the current action is cleared.
     */
    public void setSelectedNodes(AllocationNode[] allocationNodes)
    {
        selectedNodes = allocationNodes;

        boolean enabled = false;
        if (getContainer().getHeapWindow().getSelection() != null)
        {
            if (allocationNodes != null && allocationNodes.length > 0)
            {
                enabled = true;
                
                // For example, one node whose record count is 1 picks the sort item, as does any
                // heap selection of size 0 or 1. Two nodes with a selection of size 3 pick the
                // export item.
                if ((allocationNodes.length == 1 && allocationNodes[0].getRecord() != null && allocationNodes[0].getRecord().getCount() == 1) || getContainer().getHeapWindow().getSelection().size() <= 1)
                {
                    setCurrentAction(getContainer().getSortItem());
                }
                else
                {
                    setCurrentAction(getContainer().getExportItem());
                }
            }
            else
            {
                setCurrentAction(null);
            }
        }
        else
        {
            setCurrentAction(null);
        }
        updateButtonEnabled(enabled);
    }

    public boolean isSeparateFilteredClasses()
    {
        // True when the second filterModeCombo entry is selected; showFilteredClasses maps
        // separately=true to that same index.
        return filterModeCombo.getSelectedIndex() == 1;
    }

    public AggregationSettings getFilter()
    {
        return classFilter.getSelectedLevel();
    }

    public void refresh()
    {
        reload();
    }

    /**
     * PREORDER is index 0 in typeCombo, the cumulated option, so the combo and the cumulative flag
     * agree.
     */
    public void showCumulatedAllocations(AllocationNode node, AggregationSettings filter)
    {
        cumulatedView.setCumulative(true);
        showNodes(node, AllocationTypeOption.PREORDER, filter, cumulatedView);
    }

    /**
     * ORDER is index 1, the non-cumulated tree option, shown in the same AllocationTree instance.
     */
    public void showAllocations(AllocationNode node, AggregationSettings filter)
    {
        cumulatedView.setCumulative(false);
        showNodes(node, AllocationTypeOption.ORDER, filter, cumulatedView);
    }

    public void showFilteredClasses(AllocationNode node, AggregationSettings filter, boolean separately)
    {
        // The guard keeps the mode listener from clearing views and reloading before showNodes
        // installs its own model.
        updatingUi = true;
        filterModeCombo.setSelectedIndex(separately ? 1 : 0);
        updatingUi = false;
        showNodes(node, AllocationTypeOption.FILTERED, filter, filteredView);
    }

    public synchronized void onShown()
    {
        currentView.loadTree(false);
    }

    /**
     * A null message clears the cumulated view's filter instead of applying an update.
     */
    public synchronized void loadCumulatedTree(AllocationUpdate msg)
    {
        if (msg != null)
        {
            cumulatedView.applyUpdate(msg.getTree(), msg.getEntries());
        }
        else
        {
            cumulatedView.setFilter(null);
        }
    }

    public synchronized void loadFilteredTree(AllocationBatch msg)
    {
        if (msg != null)
        {
            CallTreeNode root = msg.getTree();
            // Clears each direct child's children, so the hot-spot view receives only the root and
            // its first level.
            for (Iterator it = root.childIterator(); it.hasNext();)
            {
                CallTreeNode child = (CallTreeNode) it.next();
                child.clearChildren();
            }
            filteredView.setMinSize(root, msg.getValue());
        }
        else
        {
            filteredView.setFilter(null);
        }
    }

    public ViewState getSelectionPanel()
    {
        return new PathState();
    }

    /**
     * Stores combo indices in the depth, maxDepth and index slots, which onSelectionChanged reads
     * back into the same combos.
     */
    public void onSelectionBound(ViewState selection)
    {
        super.onSelectionBound(selection);
        PathState pathSelection = (PathState) selection;
        CallTreeView callTreeView = currentView.getDetail().getCallTreeView();
        pathSelection.setCallTreeModel(callTreeView.getModel());
        pathSelection.setPaths(callTreeView.getTree().getSelectionPaths());
        pathSelection.setDepth(typeCombo.getSelectedIndex());
        pathSelection.setMaxDepth(classFilter.getSelectedIndex());
        pathSelection.setIndex(filterModeCombo.getSelectedIndex());
    }

    /**
     * Restores the combos quietly and switches to the stored model. If that model is null,
     * switchView reloads the tree instead.
     */
    public void onSelectionChanged(ViewState selection)
    {
        super.onSelectionChanged(selection);
        if (selection != null)
        {
            PathState s = (PathState) selection;

            updatingUi = true;
            typeCombo.setSelectedIndex(s.getDepth());
            classFilter.setSelectedIndex(s.getMaxDepth());
            filterModeCombo.setSelectedIndex(s.getIndex());
            updatingUi = false;

            switchView(s.getFilter());

            final JTree tree = currentView.getDetail().getCallTreeView().getTree();
            final TreePath[] paths = s.getPaths();
            if (paths != null)
            {
                // Expands each path's parent so the path has on-screen bounds, and grows one
                // rectangle to cover all the given paths.
                Rectangle bounds = null;
                for (TreePath path : paths)
                {
                    if (path != null)
                    {
                        tree.expandPath(path.getParentPath());
                        if (bounds == null)
                        {
                            bounds = tree.getPathBounds(path);
                        }
                        else
                        {
                            bounds.add(tree.getPathBounds(path));
                        }
                    }
                }

                // An empty rectangle is used when every stored path was null.
                if (bounds == null)
                {
                    bounds = new Rectangle();
                }

                final Rectangle treeBounds = bounds;
                // Selection, scrolling and the detail update run after the events already queued,
                // which includes any work triggered by the expansions above.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        tree.addSelectionPaths(paths);
                        tree.scrollRectToVisible(treeBounds);
                        currentView.valueChanged(null);
                    }
                });
            }
        }
        // Runs whether or not a selection was given: it reloads the current tree and refreshes
        // both views.
        onShown();
        cumulatedView.refresh();
        filteredView.refresh();
    }

    /**
     * Resets both views and the node selection, so RefreshAction does nothing until nodes are set
     * again.
     */
    public void clearCurrentAction(boolean resetToRoot)
    {
        super.clearCurrentAction(resetToRoot);
        cumulatedView.setFilter(null);
        filteredView.setFilter(null);
        selectedNodes = null;
        updateButtonEnabled(false);
    }

    public void resetSelection()
    {
        // Switches the heap window's navigator to tab index 3.
        getContainer().getHeapWindow().getNavigator().selectTab(3);
    }

    public void onObjectSetEvent(NamedEvent event)
    {
        super.onObjectSetEvent(event);
        cumulatedView.onObjectSetEvent(event);
        filteredView.onObjectSetEvent(event);
    }

    public Icon getIcon()
    {
        return HEAP_ICON;
    }

    /**
     * showNodes uses this item as the action to run for the node it shows.
     */
    protected HeapView createAction()
    {
        return getContainer().getFilterItem();
    }

    protected Action getMainAction()
    {
        return refreshAction;
    }

    protected JPanel createContentPanel()
    {
        // Starts with cumulatedView, matching the initial currentView, so cumulatedView must
        // already exist when this runs.
        contentPanel3 = new JPanel(new BorderLayout());
        contentPanel3.setBackground(getBackground());
        contentPanel3.add(cumulatedView, BorderLayout.CENTER);

        return contentPanel3;
    }

    /**
     * Creates the refresh action before the rest of setup so getMainAction can return it.
     */
    protected void preInit()
    {
        refreshAction = new RefreshAction();
    }

    protected void createComponents()
    {
        super.createComponents();

        HeapWalkerView heapView = (HeapWalkerView) getContainer().getHeapWindow().getActiveView();
        cumulatedView = new AllocationTree(this, heapView, true);
        filteredView = new AllocationHotSpots(this, heapView);
        // The entry order fixes the indices 0, 1 and 2 used by AllocationTypeOption's constants.
        // switchView treats the third entry, which is the hot-spot view itself, as a view by using
        // instanceof.
        typeCombo = new JComboBox(new Object[]{
                new AllocationTypeOption(true),
                new AllocationTypeOption(false),
                filteredView,
        });
        classFilter = new AggregationLevelComboBox(true);
        filterModeCombo = new JComboBox(new String[]{
                "Show filtered classes separately ",
                "Add filtered classes to calling method ",
        });

        currentView = cumulatedView;
    }

    protected void buildLayout()
    {
        super.buildLayout();
        // Hides the container holding the mode combo, because the initial view is the cumulated
        // tree; switchView shows it only for the hot-spot view.
        filterModeCombo.getParent().setVisible(false);
    }

    protected void bindDefaultAction()
    {
        super.bindDefaultAction();
        // A user change of type switches views with no model, which makes switchView reload the
        // tree.
        typeCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!updatingUi)
                {
                    switchView(null);
                }
            }
        });

        // Shared by the level and mode combos. The current view is told to show all entries, the
        // other view's filter is cleared so it cannot keep stale data, and the current tree then
        // reloads.
        ActionListener minSizeChanged = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!updatingUi)
                {
                    if (currentView == cumulatedView)
                    {
                        cumulatedView.setShowingAll(true);
                    }
                    else
                    {
                        cumulatedView.setFilter(null);
                    }
                    if (currentView == filteredView)
                    {
                        filteredView.setShowingAll(true);
                    }
                    else
                    {
                        filteredView.setFilter(null);
                    }
                    onShown();
                }
            }
        };
        classFilter.addActionListener(minSizeChanged);
        filterModeCombo.addActionListener(minSizeChanged);

    }

    /**
     * Chooses the view from typeCombo and then either reloads it or installs the given model, in
     * which case setShowingAll(false) is called. Both views are removed before the chosen one is
     * added; removing a component that is not a child does nothing.
     */
    private synchronized void switchView(CallTreeModel model)
    {
        Object item = typeCombo.getSelectedItem();
        if (item instanceof AllocationTypeOption)
        {
            AllocationTypeOption alloc = (AllocationTypeOption) item;
            cumulatedView.setCumulative(alloc.cumulated);
            currentView = cumulatedView;
        }
        else
        {
            currentView = (AllocationView) item;
        }

        filterModeCombo.getParent().setVisible(currentView == filteredView);
        if (model == null)
        {
            onShown();
        }
        else
        {
            currentView.getDetail().getCallTreeView().setModel(model);
            currentView.setShowingAll(false);
        }
        contentPanel3.remove(filteredView);
        contentPanel3.remove(cumulatedView);
        contentPanel3.add(currentView, BorderLayout.CENTER);
        contentPanel3.revalidate();
        contentPanel3.repaint();
        // Rebuilds the table model so it matches the newly shown view.
        updateTableModel();
    }

    protected ImportContext createTableFilter()
    {
        return currentView.getImportContext();
    }

    protected Action getSecondaryAction()
    {
        return currentView.getSecondaryAction();
    }

    protected void addButtons(Box buttons)
    {
        buttons.add(new ToolbarItem(typeCombo));
        // Reads as "<type> of <level>" between the two combos.
        buttons.add(new JLabel(" of"));
        buttons.add(new ToolbarItem(classFilter));
        buttons.add(new ToolbarItem(filterModeCombo, true));
        buttons.add(Box.createHorizontalStrut(5));
        super.addButtons(buttons);
    }

    /**
     * Sets the combos quietly, installs a fresh model built over the target view, makes the single
     * node the selection and runs the container's filter item.
     */
    private void showNodes(AllocationNode node, int type, AggregationSettings filter, AllocationView view)
    {
        updatingUi = true;
        typeCombo.setSelectedIndex(type);
        classFilter.setSelectedItem(filter);
        updatingUi = false;

        CallTreeModel model = new CallTreeModel(view);
        switchView(model);

        selectedNodes = new AllocationNode[]{node};
        setCurrentAction(createAction());
        runAction();
    }

    /**
     * The constants are typeCombo indices, not flags.
     */
    private static class AllocationTypeOption
    {
        public static final int PREORDER = 0;
        public static final int ORDER = 1;
        public static final int FILTERED = 2;

        private boolean cumulated;

        public AllocationTypeOption(boolean cumulated)
        {
            this.cumulated = cumulated;
        }

        public String toString()
        {
            return cumulated ? "Cumulated allocation tree " : "Allocation tree ";
        }

    }

    private class RefreshAction extends BusyCursorAction
    {
        private RefreshAction()
        {
        }

        /**
         * Returns before the busy-cursor handling when no nodes are selected; otherwise the
         * request and table model come from whichever view is current.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (selectedNodes == null)
            {
                return;
            }
            super.actionPerformed(e);

            ComponentBase model = currentView.createTableModel();
            Request request = currentView.createTreeRequest();
            runRequest(request, model);
        }
    }
}
