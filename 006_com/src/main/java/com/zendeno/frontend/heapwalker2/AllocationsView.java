/*
 * Hosts two allocation sub-views, a call tree (plain, cumulated or tree map) and a hot spot list,
 * and swaps one of them into the content panel according to the mode combo box. The mode, grouping
 * and filter-mode combo boxes drive applyMode and ViewOptionsListener. While this class changes
 * those combos itself, the ignoreEvents flag is set so the listeners do not rebuild the views. The
 * showTree, showCumulatedTree and showHotspots entry points set the combos, switch mode with an
 * emptied view and call performUse; the use action here is AllocationsRefreshAction, which
 * requests data for selectedObjects. Results arrive through updateTree and updateHotspots, and an
 * AllocationsState carries combo indices, selection and tree paths through onInfoChanged and
 * onSelectionChanged.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TooltipLabel;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.ItemListResponse;
import com.zendeno.core.comm.response.TimestampResponse;
import com.zendeno.core.model.CallNode2;
import com.zendeno.session.ItemEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.viewsettings.ViewKind;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.heapwalker.data.HeaderPanel;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.selection.state.AllocationsState;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.heapwalker.allocations.HotSpotsAllocationView;
import com.zendeno.frontend.heapwalker.allocations.AllocationTreeView;
import com.zendeno.frontend.heapwalker.allocations.AbstractAllocationView;
import com.zendeno.frontend.heapwalker.allocations.AllocationViewMode;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.AggregationComboBox;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.tree.view.TreeViewMode;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AllocationsView extends AbstractSelectionPanel {
    public static final String VIEW_KEY = "allocations";

    private JComboBox modeCombo;
    private AggregationComboBox checkBox;
    private JComboBox filterModeCombo;
    private JPanel panel;
    /**
     * Package-private so the listeners in this package can compare these with activeView and
     * rebuild or clear them.
     */
    AllocationTreeView treeView;
    HotSpotsAllocationView hotspotView;
    private HeaderPanel toolbar;
    /**
     * The sub-view shown in the content panel. It starts as treeView and is reassigned only in
     * applyMode.
     */
    AbstractAllocationView activeView;
    private AllocationsRefreshAction refreshAction;
    /**
     * Nodes the next use request is built for. It is null after resetWait and a one-element array
     * after showView.
     */
    AllocationTreeNode[] selectedObjects;
    /**
     * True only while this class sets combo selections itself, so ModeComboListener and
     * ViewOptionsListener skip those events. Every place that sets it resets it to false right
     * after, or user changes would be ignored too.
     */
    boolean ignoreEvents;

    /**
     * Returns a ViewAvailability that marks the view as needing call recording, typed as
     * IconResources.
     */
    public static IconResources createView(HeapWalkerView frontend) {
        ViewAvailability vi = new ViewAvailability();
        vi.setCallRecordingRequired(true);
        return vi;
    }

    public AllocationsView(ViewHost owner) {
        super(owner, true);
    }

    /**
     * The title follows the active sub-view, so it changes when applyMode switches between tree
     * and hot spots.
     */
    @Override
    public String getTitle() {
        return activeView.getTitle();
    }

    /**
     * The three combo boxes are enabled and disabled together with the inherited actions.
     */
    @Override
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        modeCombo.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        filterModeCombo.setEnabled(enabled);
    }

    public AllocationTreeNode[] getSelectedObjects() {
        return selectedObjects;
    }

    /**
     * Chooses the single-object model (references) when exactly one node has a count of 1 or the
     * heap walker's selection holds at most one entry, else the multi-object model (classes); with
     * no heap walker selection or an empty or null selection, no model is set and use is disabled.
     */
    public void setSelectedObjects(AllocationTreeNode[] selection) {
        this.selectedObjects = selection;
        boolean flag = false;
        // The null test on the heap walker selection must come first, because the size test below
        // reads its entries. Example: two selected nodes and a heap walker selection with three
        // entries give the classes model; one node whose call node count is 1 gives the references
        // model.
        if ((getView().getHeapWalker().getSelection() != null) && (selection != null) && (selection.length > 0)) {
            if (((selection.length == 1) && (selection[0].getCallNode() != null) && (selection[0].getCallNode().getCount() == 1))
                    || (getView().getHeapWalker().getSelection().getEntries().size() <= 1)) {
                setSelectedAction(getView().getReferencesAction());
            } else {
                setSelectedAction(getView().getClassesAction());
            }

            flag = true;
        } else {
            setSelectedAction((ViewModel) null);
        }

        setUseEnabled(flag);
    }

    /**
     * Index 1 is the second entry created in createWidgets, "Add filtered classes to calling
     * method"; index 0 shows filtered classes separately.
     */
    public boolean isAddFilteredToCaller() {
        return (filterModeCombo.getSelectedIndex() == 1);
    }

    public GroupingType getGroupingType() {
        return checkBox.getSelectedLevel();
    }

    /**
     * Wrapped in ignoreEvents so ViewOptionsListener does not rebuild the views for this change.
     */
    public void setGroupingType(GroupingType groupingType) {
        ignoreEvents = true;
        checkBox.setSelectedItem(groupingType);
        ignoreEvents = false;
    }

    public void use() {
        fireUse();
    }

    /**
     * The cumulated flag is set here and set again by applyMode to match the chosen mode.
     */
    public void showCumulatedTree(AllocationTreeNode selection, GroupingType groupingType) {
        treeView.setCumulated(true);
        showView(selection, AllocationViewMode.CUMULATED_TREE, groupingType, treeView);
    }

    public void showTree(AllocationTreeNode selection, GroupingType groupingType) {
        treeView.setCumulated(false);
        showView(selection, AllocationViewMode.TREE, groupingType, treeView);
    }

    /**
     * The filter mode is set silently before showView, which then shows the hot spot view with the
     * given grouping.
     */
    public void showHotspots(AllocationTreeNode selection, GroupingType groupingType, boolean isAddFilteredToCaller) {
        ignoreEvents = true;
        filterModeCombo.setSelectedIndex(isAddFilteredToCaller ? 1 : 0);
        ignoreEvents = false;
        showView(selection, AllocationViewMode.HOTSPOTS, groupingType, hotspotView);
    }

    @Override
    public synchronized void onShow() {
        activeView.refreshIfChanged(false);
    }

    /**
     * A null response empties the tree. Otherwise the response's data set is shown and its items
     * are passed for selection.
     */
    public synchronized void updateTree(ItemListResponse itemList) {
        if (itemList != null) {
            treeView.updateTreeAndSelect(itemList.getDataSet(), itemList.getItems());
        } else {
            treeView.updateTree((CallNode2) null);
        }
    }

    public synchronized void updateHotspots(TimestampResponse resp) {
        if (resp != null) {
            CallNode2 root = resp.getDataSet();
            // root entries without data or with a value of 1 lose their children
            for (Iterator rootIter = root.childIterator(); rootIter.hasNext(); ) {
                CallNode2 rootChild = (CallNode2) rootIter.next();
                if (rootChild.getData() == null || rootChild.getData().getValue() == 1) {
                    rootChild.clearChildren();
                }
            }

            // The pruned root is handed over together with the response's timestamp. A null
            // response empties the hot spot view.
            hotspotView.setThreshold(root, resp.getTimestamp());
        } else {
            hotspotView.updateTree((CallNode2) null);
        }
    }

    /**
     * Returns a new AllocationsState. onInfoChanged casts its argument to this type and fills it.
     */
    @Override
    public HeapWalkerViewState getInfo() {
        return new AllocationsState();
    }

    @Override
    public void onInfoChanged(HeapWalkerViewState info) {
        // Any state other than an AllocationsState fails this cast. The stored combo indices must
        // match the item order used in createWidgets for onSelectionChanged to restore them.
        super.onInfoChanged(info);
        AllocationsState allocState = (AllocationsState) info;
        TreeViewPanel treePanel = activeView.getActiveTreeModel();
        allocState.setSelection(selectedObjects);
        allocState.setPaths(treePanel.getTree().getSelectionPaths());
        allocState.setModeIndex(modeCombo.getSelectedIndex());
        allocState.setGroupingIndex(checkBox.getSelectedIndex());
        allocState.setFilterModeIndex(filterModeCombo.getSelectedIndex());
        allocState.setModel(activeView.getViewMode());
        if (activeView.getViewMode() == TreeViewMode.TREE_MAP) {
            // The tree map selection is the tree's selection (paths above); the drill-down root
            // and its history are kept here.
            allocState.setHistory(treePanel.getDrillStack());
            allocState.setContext(treePanel.getRoot());
        }
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState info) {
        // Restoring runs in order. First the combo indices are set under ignoreEvents, then
        // setSelectedObjects picks the use model again, then the paths are revealed with a task
        // that re-runs the active view's selection handling. Because the mode combo was changed
        // silently, applyMode(null) must be called here to switch the panel and refresh. It also
        // runs when info is null.
        super.onSelectionChanged(info);
        if (info != null) {
            AllocationsState allocState = (AllocationsState) info;
            ignoreEvents = true;
            modeCombo.setSelectedIndex(allocState.getModeIndex());
            checkBox.setSelectedIndex(allocState.getGroupingIndex());
            filterModeCombo.setSelectedIndex(allocState.getFilterModeIndex());
            ignoreEvents = false;
            setSelectedObjects(allocState.getSelection());
            allocState.revealPaths(activeView.getActiveTreeModel().getTree(), new RefreshSelectionTask(this));
            // Only a tree map state holds a drill-down root.
            if (allocState.getContext() != null) {
                allocState.syncView(activeView.getActiveTreeModel());
            }
        }

        applyMode((CallTree) null);
        treeView.revalidate();
        hotspotView.revalidate();
    }

    @Override
    public void resetWait(boolean activated) {
        // Both sub-views are emptied, not just the active one. The selection is dropped, use is
        // disabled and the toolbar is bound to the heap walker's session, cast to FrontendFrame.
        super.resetWait(activated);
        treeView.updateTree((CallNode2) null);
        hotspotView.updateTree((CallNode2) null);
        selectedObjects = null;
        setUseEnabled(false);
        toolbar.setFrame((FrontendFrame) getView().getHeapWalker().getSession());
    }

    @Override
    public void showGeneralSettings() {
        getView().getHeapWalker().getActionModel().showTab(ViewKind.ALLOCATIONS);
    }

    @Override
    public void onItemChanged(ItemEvent event) {
        // Item changes go to both sub-views, so the hidden one also sees them.
        super.onItemChanged(event);
        treeView.onItemAdded(event);
        hotspotView.onItemAdded(event);
    }

    @Override
    protected ViewModel createAction() {
        return getView().getAllocationsAction();
    }

    @Override
    protected Action createUseAction() {
        return refreshAction;
    }

    @Override
    protected JPanel createContentPanel() {
        panel = new JPanel(new BorderLayout());
        panel.setBackground(getBackground());
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(treeView, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void createSelectAction() {
        super.createSelectAction();
        refreshAction = new AllocationsRefreshAction(this, this);
    }

    @Override
    protected void createWidgets() {
        super.createWidgets();
        HeapWalkerView frontend = (HeapWalkerView) getHeapWalkerView();

        checkBox = new AggregationComboBox(true);
        SwingUtils.applyTransparency(checkBox);
        // The order of these two entries is what isAddFilteredToCaller and showHotspots rely on:
        // index 1 adds filtered classes to the calling method.
        filterModeCombo = new JComboBox(new String[]{"Show filtered classes separately ", "Add filtered classes to calling method "});
        filterModeCombo.setRenderer(new DefaultListCellRenderer());

        treeView = new AllocationTreeView(this, frontend, true);
        hotspotView = new HotSpotsAllocationView(this, frontend);
        modeCombo = SwingUtils.setMacPopDown(new JComboBox(AllocationViewMode.values()));
        modeCombo.setName("modes");
        modeCombo.setRenderer(new DefaultListCellRenderer());
        toolbar = new HeaderPanel();

        activeView = treeView;

        getUseMenu().setVisible(false);
    }

    @Override
    protected void layoutPanel() {
        // The filter-mode combo's container stays hidden at first. applyMode shows it only while
        // the hot spot view is active.
        super.layoutPanel();
        filterModeCombo.getParent().setVisible(false);
    }

    @Override
    protected void bindActions() {
        super.bindActions();
        modeCombo.addActionListener(new ModeComboListener(this));

        ViewOptionsListener listener = new ViewOptionsListener(this);
        checkBox.addActionListener(listener);
        filterModeCombo.addActionListener(listener);
    }

    public AllocationViewMode getUseActionName() {
        return (AllocationViewMode) modeCombo.getSelectedItem();
    }

    public void setSelectedMode(AllocationViewMode viewMode) {
        modeCombo.setSelectedItem(viewMode);
    }

    /**
     * Switches activeView to match the mode combo. For example, HOTSPOTS selects hotspotView and
     * shows the filter-mode combo, and TREE_MAP selects treeView as a cumulated tree map. The
     * argument is only tested for null. A null value (a user change) refreshes through onShow; a
     * non-null value (from showView) empties the view, because performUse brings the data
     * afterwards.
     */
    synchronized void applyMode(CallTree cumulatedTree) {
        AllocationViewMode modeType = getUseActionName();

        switch (modeType) {
            case TREE:
                treeView.setCumulated(false);
                treeView.setTreeMode(TreeViewMode.TREE);
                activeView = treeView;
                break;
            case CUMULATED_TREE:
                treeView.setCumulated(true);
                treeView.setTreeMode(TreeViewMode.TREE);
                activeView = treeView;
                break;
            case TREE_MAP:
                treeView.setCumulated(true);
                treeView.setTreeMode(TreeViewMode.TREE_MAP);
                activeView = treeView;
                break;
            case HOTSPOTS:
                activeView = hotspotView;
                break;
        }

        TooltipLabel.refreshToolTip();
        filterModeCombo.getParent().setVisible(activeView instanceof HotSpotsAllocationView);

        if (cumulatedTree == null) {
            onShow();
        } else {
            // The view starts empty: the use that follows (showView) brings the data of the new set.
            activeView.updateTree((CallNode2) null);
        }
        // Both sub-views are removed before activeView is added, so only one of them stays in the
        // centre.
        panel.remove(hotspotView);
        panel.remove(treeView);
        panel.add(activeView, BorderLayout.CENTER);
        panel.revalidate();
        panel.repaint();
        refresh();
    }

    @Override
    protected MenuBuilder createDescriptor() {
        return activeView.getMenuBuilder();
    }

    @Override
    public ExportView getSelectionStep() {
        return activeView;
    }

    @Override
    protected void addButtons(Box box) {
        box.add(new ComboPanel(modeCombo));
        box.add(new JLabel(" of "));
        box.add(new ComboPanel(checkBox));
        box.add(new ComboPanel(filterModeCombo, true));
        box.add(Box.createHorizontalStrut(5));
        super.addButtons(box);
    }

    /**
     * The combos are set silently, then applyMode receives a non-null CallTree, so the target view
     * is emptied rather than refreshed. The panel argument is used only to build that CallTree.
     * The selection becomes the single given node, the allocations model is selected, and
     * performUse requests the data.
     */
    private void showView(AllocationTreeNode selection, AllocationViewMode viewMode, GroupingType groupingType, AbstractAllocationView panel) {
        ignoreEvents = true;
        modeCombo.setSelectedItem(viewMode);
        checkBox.setSelectedItem(groupingType);
        ignoreEvents = false;
        CallTree cumulatedTree = new CallTree(panel);
        applyMode(cumulatedTree);
        selectedObjects = new AllocationTreeNode[]{selection};
        setSelectedAction(createAction());
        performUse();
    }

    @Override
    public void onAttach() {
        activeView.onViewShown();
    }
}
