/*
 * Hosts the heap walker's views as cards of a CardLayout that sits inside a vertical split pane,
 * with a view toolbar and a separator above it. The constructor builds the seven view actions,
 * then the panels, then the layout, and registers every panel in the views map under the string
 * key that is also its card name. showView switches cards by key, records the switch with the undo
 * support unless asked not to, and syncs the toolbar button. The handle methods route each server
 * response to the one view that renders it. The split pane always holds the card panel; a group
 * detail panel can be inserted above it and a selection-steps scroll pane appended below it, and
 * the show and hide methods save and restore divider positions as panes come and go.
 */
package com.zendeno.frontend.selection.view;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.c.request.IdentifierType;
import com.zendeno.core.comm.c.request.ItemsRequest;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.response.EntryListResponse;
import com.zendeno.core.comm.response.FlagResponse;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.IncomingReferencesResponse;
import com.zendeno.core.comm.response.ItemListResponse;
import com.zendeno.core.comm.response.ModelUpdate;
import com.zendeno.core.comm.response.OutgoingReferencesResponse;
import com.zendeno.core.comm.response.TimestampResponse;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.heapwalker.BiggestObjectsResult;
import com.zendeno.frontend.heapwalker.HeapWalkerSession;
import com.zendeno.frontend.heapwalker.HeapWalkerUndoSupport;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.SelectionStepsPanel;
import com.zendeno.frontend.heap.views.actions.AllocationsAction;
import com.zendeno.frontend.heap.views.actions.BiggestObjectsAction;
import com.zendeno.frontend.heap.views.actions.ChronoAction;
import com.zendeno.frontend.heap.views.actions.ClassesAction;
import com.zendeno.frontend.heap.views.actions.GraphAction;
import com.zendeno.frontend.heap.views.actions.InspectionsAction;
import com.zendeno.frontend.heap.views.actions.ReferencesAction;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.heap.views.groups.GroupPanel;
import com.zendeno.frontend.i.c.details.ObjectSection;
import com.zendeno.frontend.heapwalker2.AllocationsView;
import com.zendeno.frontend.heapwalker2.BiggestObjectsView;
import com.zendeno.frontend.heapwalker2.ChronoView;
import com.zendeno.frontend.heapwalker2.ClassesView;
import com.zendeno.frontend.heapwalker2.ExternalSnapshotNoticePanel;
import com.zendeno.frontend.heapwalker2.GraphNoticePanel;
import com.zendeno.frontend.heapwalker2.GraphView;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.heapwalker2.ReferencesView;
import com.zendeno.frontend.heapwalker2.RetainedSizeNoticeView;
import com.zendeno.frontend.heapwalker2.SelectionNoticeView;
import com.zendeno.frontend.heapwalker.chrono.ChronoDisabledPanel;
import com.zendeno.frontend.heapwalker.references.ReferenceKind;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ItemEvent;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ViewHost extends HeapWalkerSession {

    /**
     * No panel is ever put into views under this key, so while it is the current view
     * getCurrentPanel returns null and most panel-forwarding methods do nothing.
     */
    public static final String HOME_VIEW = "home";

    /**
     * A negative value is an offset from the bottom of the split pane, converted in
     * showObjectTable. Once the steps pane is hidden with a positive divider, the saved pixel
     * position replaces it.
     */
    private static final int DEFAULT_BOTTOM_PANE_SIZE = -130;
    /**
     * The divider position given to the group detail pane when it is inserted. hideDetailPane
     * replaces it with the last positive top divider.
     */
    private static final int DEFAULT_TOP_PANE_SIZE = 200;

    /**
     * updateProportions uses the two-pane arrays when exactly two panes are present, picking one
     * by whether the detail panel is showing. The three-pane array holds two values for three
     * panes.
     */
    private static final double[] TOP_PROPORTIONS = new double[] { 0.75 };
    private static final double[] SINGLE_PROPORTIONS = new double[] { 0.75 };
    private static final double[] THREE_PROPORTIONS = new double[] { 0.2, 0.6 };

    private ClassesView classesView;
    private AllocationsView allocationsView;
    private BiggestObjectsView biggestObjectsView;
    private ReferencesView referencesView;
    private ChronoView chronoView;
    private RefreshHandler inspectionsView;
    private GraphView graphView;
    private GraphNoticePanel graphNoticeView;
    private SelectionNoticeView referencesSelectionNotice;
    private SelectionNoticeView chronoSelectionNotice;
    private ChronoDisabledPanel noChronoNotice;
    private ExternalSnapshotNoticePanel allocationsExternalSnapshotNotice;
    private ExternalSnapshotNoticePanel chronoExternalSnapshotNotice;
    private RetainedSizeNoticeView biggestObjectsRetainedSizeNotice;

    private ClassesAction classesAction;
    private AllocationsAction allocationsAction;
    private BiggestObjectsAction biggestObjectsAction;
    private ReferencesAction referencesAction;
    private ChronoAction chronoAction;
    private InspectionsAction inspectionsAction;
    private GraphAction graphAction;
    /**
     * The same seven actions as the fields, in the toolbar's order. It is scanned to find the
     * current view's action and to pick the toolbar button in showView.
     */
    private ViewModel[] actions;

    private JPanel cardPanel;
    private CardLayout cardLayout;

    private HeapWalkerToolbar toolbar;
    private SelectionStepsPanel selectionStepsPanel;
    private JScrollPane objectTableScroll;

    private JideSplitPane splitPane;

    private GroupPanel detailPanel;

    private int bottomPaneSize = DEFAULT_BOTTOM_PANE_SIZE;
    private int topPaneSize = DEFAULT_TOP_PANE_SIZE;

    /**
     * Key into views. It starts as the home key, which has no panel.
     */
    private String currentView = HOME_VIEW;
    /**
     * Raw map from view key to panel component. The same keys are used as CardLayout card names.
     */
    private Map views;

    /**
     * The actions are created before the components because the toolbar built in createComponents
     * reads them through the getters. layoutComponents needs the finished panels.
     */
    public ViewHost(HeapWalkerView heapWalker) {
        super(heapWalker);
        views = new HashMap();
        createActions();
        createComponents();
        layoutComponents();
    }

    /**
     * Returns null when the current key has no panel, as on the home view.
     */
    public String getCurrentTitle() {
        AbstractSelectionPanel panel = getCurrentPanel();
        return panel != null ? panel.getTitle() : null;
    }

    public AbstractSelectionPanel getCurrentPanel() {
        return (AbstractSelectionPanel) views.get(currentView);
    }

    /**
     * The view action whose label names the current view, or null for the home and notice views.
     */
    public ViewModel getCurrentViewModel() {
        // Only keys equal to an action label match. Notice keys such as
        // "referencesselectionNotice" and the home key give null.
        for (ViewModel action : actions) {
            if (currentView.equals(action.getLabel())) {
                return action;
            }
        }
        return null;
    }

    /**
     * Forwards a changed session item to every selection panel.
     */
    public void applySnapshotUpdate(ItemEvent event) {
        // Only values that are AbstractSelectionPanel instances receive the event.
        for (Object panel : views.values()) {
            if (panel instanceof AbstractSelectionPanel) {
                ((AbstractSelectionPanel) panel).onItemChanged(event);
            }
        }
    }

    public void refreshCurrentView() {
        // Needs a registered current view, because the panel is used without a null check.
        getCurrentPanel().updateObjectSetPanel();
    }

    @Override
    public MenuItemProvider getMenu() {
        AbstractSelectionPanel panel = getCurrentPanel();
        // The current panel's status view serves as the menu provider. There is no menu on the
        // home view.
        return panel == null ? null : panel.getStatusView();
    }

    public void setActionsEnabled(boolean enabled) {
        // Acts on the seven toolbar actions. setViewsActionsEnabled acts on the panels themselves.
        for (ViewModel actionAction : actions) {
            actionAction.setEnabled(enabled);
        }
    }

    public AllocationsView getAllocationsView() {
        return allocationsView;
    }

    public BiggestObjectsView getBiggestObjectsView() {
        return biggestObjectsView;
    }

    public ReferencesView getReferencesView() {
        return referencesView;
    }

    public RefreshHandler getInspectionsView() {
        return inspectionsView;
    }

    public GraphView getGraphView() {
        return graphView;
    }

    public HeapWalkerToolbar getToolbar() {
        return toolbar;
    }

    public SelectionStepsPanel getSelectionStepsPanel() {
        return selectionStepsPanel;
    }

    public ClassesAction getClassesAction() {
        return classesAction;
    }

    public AllocationsAction getAllocationsAction() {
        return allocationsAction;
    }

    public BiggestObjectsAction getBiggestObjectsAction() {
        return biggestObjectsAction;
    }

    public ViewModel getChronoAction() {
        return chronoAction;
    }

    public ReferencesAction getReferencesAction() {
        return referencesAction;
    }

    public InspectionsAction getInspectionsAction() {
        return inspectionsAction;
    }

    public GraphAction getGraphAction() {
        return graphAction;
    }

    /**
     * Each handle method passes its response straight to one fixed view, whichever card is showing
     * at the time.
     */
    public void handleFlags(FlagResponse response) {
        classesView.showData(response);
    }

    public void handleTimestamp(TimestampResponse response) {
        allocationsView.updateHotspots(response);
    }

    public void handleItemList(ItemListResponse response) {
        allocationsView.updateTree(response);
    }

    public void handleIncoming(IncomingReferencesResponse response) {
        referencesView.handleIncoming(response);
    }

    public void handleModelUpdate(ModelUpdate response) {
        graphView.showNodeData(response);
    }

    public void handleOutgoing(OutgoingReferencesResponse update) {
        referencesView.handleOutgoing(update);
    }

    public void setReferenceList(List list) {
        referencesView.setFilterList(list);
    }

    public void handleEntryList(EntryListResponse response) {
        chronoView.setChronoData(response);
    }

    public void updateBiggestObjects(BiggestObjectsResult result) {
        biggestObjectsView.setResult(result);
    }

    /**
     * Puts every main view into its waiting state, empties the selection steps and removes the
     * group detail pane.
     */
    public void showInitialView() {
        resetWait(true);
        selectionStepsPanel.clearSteps();
        hideDetailPane();
    }

    /**
     * Covers only the seven main views; the notice panels are left alone.
     */
    public void resetWait(boolean reset) {
        classesView.resetWait(reset);
        allocationsView.resetWait(reset);
        biggestObjectsView.resetWait(reset);
        referencesView.resetWait(reset);
        chronoView.resetWait(reset);
        inspectionsView.resetWait(reset);
        graphView.resetWait(reset);
    }

    /**
     * Disables the panels' own actions, then has the references view rebuild its button panel.
     */
    public void showObjectsHome() {
        setViewsActionsEnabled(false);
        referencesView.createButtonPanel();
    }

    public void showAllViews() {
        setViewsActionsEnabled(true);
    }

    /**
     * Synchronized on this host. After the seven main views take the new settings, the steps pane
     * is shown or hidden again to match the checkbox.
     */
    public synchronized void applySettings(ItemEvent settings) {
        classesView.onItemChanged(settings);
        allocationsView.onItemChanged(settings);
        biggestObjectsView.onItemChanged(settings);
        referencesView.onItemChanged(settings);
        chronoView.onItemChanged(settings);
        inspectionsView.onItemChanged(settings);
        graphView.onItemChanged(settings);
        updateDetailPane();
    }

    public String getCurrentViewName() {
        return currentView;
    }

    /**
     * The state read from the panel is handed back to its onInfoChanged before it is returned.
     * Returns null on the home view.
     */
    public HeapWalkerViewState getCurrentSnapshotState() {
        AbstractSelectionPanel panel = getCurrentPanel();
        if (panel == null) {
            return null;
        }
        HeapWalkerViewState objectSet = panel.getInfo();
        panel.onInfoChanged(objectSet);
        return objectSet;
    }

    public boolean selectClasses(HeapItemClass[] classes) {
        return classesView.selectMatchingRows(classes);
    }

    public void selectObjects(HeapItemSummary[] objects) {
        classesView.selectObjects(objects);
    }

    public void showHotspots(AllocationTreeNode root, GroupingType group, boolean direction) {
        allocationsView.showHotspots(root, group, direction);
    }

    public void showTree(AllocationTreeNode root, GroupingType group) {
        allocationsView.showTree(root, group);
    }

    public void showCumulatedTree(AllocationTreeNode root, GroupingType group) {
        allocationsView.showCumulatedTree(root, group);
    }

    /**
     * The request targets the current object set's number and uses the single id as a TAG
     * identifier. The pending action and the OUTGOING mode are set before the request is sent so
     * the result lands in the references view. For className "Foo" and classId 42 the section
     * label is "Foo, ID {42:b}".
     */
    public void requestItemsByTag(long objectId, long classId, String className) {
        HeapWalkerView view = getHeapWalker();
        ItemsRequest request = new ItemsRequest(view.getCurrentObjectSet().getSetNumber(), Collections.singleton(objectId), IdentifierType.TAG);
        view.setPendingAction(referencesAction);
        referencesView.setPendingMode(ReferenceKind.OUTGOING);
        view.showSelectionFromSet(request, new ObjectSection(className + ", ID {" + classId + ":b}", view));
    }

    /**
     * The id is compared with each entry's class id in the cached class list. With no match it
     * returns false and nothing else happens. With a match it sets OUTGOING as the pending kind
     * and fires the references action at once with a synthetic event.
     */
    public boolean selectObjectById(long id) {
        ArrayList objects = getHeapWalker().getCurrentDataCache().fetchClasses(false).getList();
        boolean found = false;
        for (HeapItemSummary object : (ArrayList<HeapItemSummary>) objects) {
            if (object.getClassId() == id) {
                found = true;
                break;
            }
        }
        if (!found) {
            return false;
        }

        referencesAction.setPendingReferences(ReferenceKind.OUTGOING);
        referencesAction.actionPerformed(new ActionEvent(this, 0, null));
        return true;
    }

    /**
     * The order matters. The old panel is deactivated and its state recorded before currentView
     * changes, so getCurrentSnapshotState still reads the old panel. The new key is set before
     * refreshSelection, which reads the current panel. Visibility is sampled before the switch.
     */
    public void showView(String viewName, boolean avoidEdit, boolean resetButtons, HeapWalkerViewState objectSet) {
        AbstractSelectionPanel currentPanel = (AbstractSelectionPanel) views.get(currentView);
        if (currentPanel != null) {
            currentPanel.onDeactivate();
        }

        HeapWalkerView view = getHeapWalker();
        boolean visible = isVisible();
        if (!avoidEdit) {
            HeapWalkerUndoSupport undoSupport = view.getHeapActions();
            // The screen change is recorded from the home key when the undo support reports the
            // heap walker as active, and from the current key otherwise, then to the new view
            // name.
            view.getHeapActions().recordScreenChange(undoSupport.isHeapWalkerActive() ? HOME_VIEW : currentView, getCurrentSnapshotState(), viewName);
            view.getPopupAction().setEnabled(true);
        }
        if (resetButtons) {
            resetWait(false);
        }
        // viewName must be a registered key; an unknown name has no panel to call onShow on.
        AbstractSelectionPanel panel = (AbstractSelectionPanel) views.get(viewName);
        currentView = viewName;
        panel.onShow();
        panel.onSelectionChanged(objectSet);
        refreshSelection();
        cardLayout.show(cardPanel, viewName);

        // Uses the visibility sampled before the switch, so the heap walker brings this host's
        // card forward only if it was hidden at that point.
        if (!visible) {
            view.showViewCard();
        }

        // notice cards are registered under the action's view name plus a suffix
        for (ViewModel action : actions) {
            String actionName = action.getLabel();
            // For example, "chronoselectionNotice" matches the action labelled "chrono", so the
            // chrono button is selected. The first match wins, and if nothing matches the toolbar
            // selection stays as it was.
            if (viewName.equals(actionName) || viewName.equals(actionName + "selectionNotice") || viewName.equals(actionName + "retainedSizeNotice") || viewName.equals(actionName + "externalSnapshotNotice") || viewName.equals(action.getExtra())) {
                toolbar.selectAction(action);
                break;
            }
        }
    }

    /**
     * Skipped in console mode and on the home view.
     */
    public void refreshSelection() {
        AbstractSelectionPanel selection = getCurrentPanel();
        if (selection != null && isSelectionRefreshAllowed()) {
            selection.showGeneralSettings();
        }
    }

    protected boolean isSelectionRefreshAllowed() {
        return !FrontendApplication.getInstance().isConsoleMode();
    }

    /**
     * Takes the new state from the heap walker's checkbox instead of flipping the current layout.
     * It then stores that choice in the snapshot options and saves the default config. Does
     * nothing on the home view.
     */
    public void toggleDetailPane() {
        if (getCurrentPanel() != null) {
            boolean selected = getHeapWalker().isCheckSelected();
            if (selected) {
                showObjectTable();
            } else {
                hideObjectTable();
            }

            ((FrontendFrame) getHeapWalker().getSession()).getSession2().getSnapshotOptionsView().setShowSelectionSteps(selected);
            ConfigStore.getInstance().saveDefault();
        }
    }

    public void onDetach() {
        updateDetailPane();
        AbstractSelectionPanel panel = getCurrentPanel();
        if (panel != null) {
            // Clears the current panel's selection by passing a null state.
            panel.onSelectionChanged((HeapWalkerViewState) null);
        }
        getHeapWalker().refreshActions();
    }

    protected void onViewClosed() {
        getHeapWalker().clearView();
        getHeapWalker().refreshActions();
    }

    private void createActions() {
        classesAction = new ClassesAction(this);
        allocationsAction = new AllocationsAction(this);
        biggestObjectsAction = new BiggestObjectsAction(this);
        referencesAction = new ReferencesAction(this);
        chronoAction = new ChronoAction(this);
        inspectionsAction = new InspectionsAction(this);
        graphAction = new GraphAction(this);
        // The same order as HeapWalkerToolbar.getItems.
        actions = new ViewModel[] { classesAction, allocationsAction, biggestObjectsAction, referencesAction, chronoAction, inspectionsAction, graphAction };
    }

    private void createComponents() {
        // The layout is assigned inline so showView can switch cards by name later.
        cardPanel = new JPanel(cardLayout = new CardLayout());
        // A zero minimum size lets the split dividers shrink the card panel completely.
        cardPanel.setMinimumSize(SwingUtils.ZERO_SIZE);
        toolbar = new HeapWalkerToolbar(this);
        classesView = new ClassesView(this);
        allocationsView = new AllocationsView(this);
        biggestObjectsView = new BiggestObjectsView(this);
        referencesView = new ReferencesView(this);
        chronoView = new ChronoView(this);
        inspectionsView = new RefreshHandler(this);
        graphView = new GraphView(this);
        graphNoticeView = new GraphNoticePanel(this, GraphNoticePanel.graphNoticeKey);
        referencesSelectionNotice = new SelectionNoticeView(this, "references");
        chronoSelectionNotice = new SelectionNoticeView(this, "chrono");
        noChronoNotice = new ChronoDisabledPanel(this);
        allocationsExternalSnapshotNotice = new ExternalSnapshotNoticePanel(this);
        chronoExternalSnapshotNotice = new ExternalSnapshotNoticePanel(this);
        biggestObjectsRetainedSizeNotice = new RetainedSizeNoticeView(this, "biggestObjects");
        // The selection-steps panel is what the objectTableScroll methods show and hide. The group
        // detail panel is a separate pane.
        selectionStepsPanel = new SelectionStepsPanel(getHeapWalker());
        objectTableScroll = new JScrollPane(selectionStepsPanel);
        objectTableScroll.setBackground(Color.WHITE);
        // Adds a 2-pixel top gap outside the scroll pane's existing border.
        objectTableScroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), objectTableScroll.getBorder()));
        objectTableScroll.getViewport().setBackground(getBackground());
        detailPanel = new GroupPanel(getHeapWalker());
        splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        // At first the split pane holds only the card panel; the detail and steps panes are added
        // on demand.
        splitPane.addPane(cardPanel);
        splitPane.setContinuousLayout(true);
        splitPane.setOpaque(true);
        splitPane.setBackground(Color.WHITE);
    }

    private void layoutComponents() {
        // One growing column with three rows: the toolbar, a 5-pixel gap, the separator, and then
        // the split pane in a growing row. "wrap" puts each add on its own row.
        setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.CENTER) + ", wrap", "[grow]", "[]5[][grow]"));

        views.put("classes", classesView);
        views.put("allocations", allocationsView);
        views.put("biggestObjects", biggestObjectsView);
        views.put("references", referencesView);
        views.put("chrono", chronoView);
        views.put("inspections", inspectionsView);
        views.put("graph", graphView);
        views.put("graphNotice", graphNoticeView);
        views.put("referencesselectionNotice", referencesSelectionNotice);
        views.put("chronoselectionNotice", chronoSelectionNotice);
        views.put("noChronoNotice", noChronoNotice);
        views.put("allocationsexternalSnapshotNotice", allocationsExternalSnapshotNotice);
        views.put("chronoexternalSnapshotNotice", chronoExternalSnapshotNotice);
        views.put("biggestObjectsretainedSizeNotice", biggestObjectsRetainedSizeNotice);

        // Each card is added under its map key, which is the name showView passes to
        // cardLayout.show.
        for (Object o : views.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            cardPanel.add((Component) entry.getValue(), entry.getKey());
        }

        add(toolbar);
        add(new JSeparator(SwingConstants.HORIZONTAL), "growx");
        add(splitPane, "grow");
    }

    private void setViewsActionsEnabled(boolean enabled) {
        classesView.setActionsEnabled(enabled);
        allocationsView.setActionsEnabled(enabled);
        biggestObjectsView.setActionsEnabled(enabled);
        referencesView.setActionsEnabled(enabled);
        chronoView.setActionsEnabled(enabled);
        inspectionsView.setActionsEnabled(enabled);
        graphView.setActionsEnabled(enabled);
    }

    /**
     * Follows the checkbox for the selection-steps pane only. The group detail pane is not
     * affected.
     */
    public void updateDetailPane() {
        if (getHeapWalker().isCheckSelected()) {
            showObjectTable();
        } else {
            hideObjectTable();
        }
    }

    public void refreshCurrentContent() {
        AbstractSelectionPanel panel = getCurrentPanel();
        if (panel != null) {
            panel.resetState();
        }
    }

    public void reloadCurrentContent() {
        AbstractSelectionPanel panel = getCurrentPanel();
        if (panel != null) {
            panel.startWait();
        }
    }

    public void updateAndRefresh() {
        AbstractSelectionPanel panel = getCurrentPanel();
        if (panel != null) {
            panel.onPrepare();
            panel.setActionsEnabled(true);
        }
    }

    /**
     * True only when the current panel's progress panel is visible; false on the home view.
     */
    public boolean isCurrentViewVisible() {
        AbstractSelectionPanel panel = getCurrentPanel();
        if (panel != null) {
            return panel.getProgressPanel().isVisible();
        }
        return false;
    }

    public void onProgressAvailable(ProgressAvailableEvent event) {
        AbstractSelectionPanel afterFirst = getCurrentPanel();
        if (afterFirst != null) {
            afterFirst.handleResult(event);
        }
    }

    /**
     * The detail panel sits at index 0 when present. With three panes, the divider between the
     * card and steps panes is saved and reapplied to the first divider once the detail pane is
     * gone. Proportional layout is switched off before removal so the saved pixel positions are
     * not rescaled, and updateProportions turns it back on as needed.
     */
    public void hideDetailPane() {
        if (detailPanel.getParent() != splitPane) {
            return;
        }
        int totalDividerLocation = splitPane.getPaneCount() == 3 ? splitPane.getDividerLocation(1) : 0;
        int topDivider = splitPane.getDividerLocation(0);
        // A zero top divider is not saved, so topPaneSize keeps its last useful value.
        if (topDivider > 0) {
            topPaneSize = topDivider;
        }

        splitPane.setProportionalLayout(false);
        splitPane.removePane(detailPanel);
        updateProportions();
        if (totalDividerLocation != 0) {
            splitPane.setDividerLocation(0, totalDividerLocation);
        }
    }

    /**
     * Content is refreshed whenever snapshots is non-null, even if the pane is already shown.
     * Insertion happens only once.
     */
    public void showGroupPanel(HeapDumpSetCollection snapshots, ViewModel group) {
        if (snapshots != null) {
            detailPanel.show(snapshots, group);
        }

        if (detailPanel.getParent() == splitPane) {
            return;
        }

        // Two panes before insertion means the card and steps panes, so that divider is saved and
        // moved to index 1 after the detail pane takes index 0.
        int totalDividerLocation = splitPane.getPaneCount() == 2 ? splitPane.getDividerLocation(0) : 0;
        splitPane.setProportionalLayout(false);
        splitPane.insertPane(detailPanel, 0);
        updateProportions();
        splitPane.setDividerLocation(0, topPaneSize);
        splitPane.resetToPreferredSizes();
        if (totalDividerLocation != 0) {
            splitPane.setDividerLocation(1, totalDividerLocation);
        }
    }

    /**
     * The steps pane is always last, so its divider is at pane count minus 2. The top divider is
     * saved only when a detail pane is also present.
     */
    private void hideObjectTable() {
        if (objectTableScroll.getParent() != splitPane) {
            return;
        }
        int topHeight = splitPane.getPaneCount() == 3 ? splitPane.getDividerLocation(0) : 0;
        int tableDivider = splitPane.getDividerLocation(splitPane.getPaneCount() - 2);
        if (tableDivider > 0) {
            bottomPaneSize = tableDivider;
        }
        splitPane.setProportionalLayout(false);
        splitPane.removePane(objectTableScroll);
        updateProportions();

        if (topHeight != 0) {
            splitPane.setDividerLocation(0, topHeight);
        }
    }

    private void showObjectTable() {
        if (objectTableScroll.getParent() == splitPane) {
            return;
        }

        // Two panes before the add means the detail and card panes, so their divider is restored
        // after the steps pane is appended.
        int topHeight = splitPane.getPaneCount() == 2 ? splitPane.getDividerLocation(0) : 0;
        splitPane.setProportionalLayout(false);
        splitPane.addPane(objectTableScroll);
        updateProportions();
        // a negative size is measured from the bottom of the split pane
        if (bottomPaneSize < 0) {
            // For a 600-pixel split, the default -130 becomes 470. For a 200-pixel split it
            // becomes max(100, 70), which is 100.
            bottomPaneSize = Math.max(100, splitPane.getSize().height + bottomPaneSize);
        }
        splitPane.setDividerLocation(splitPane.getPaneCount() - 2, bottomPaneSize);
        if (topHeight != 0) {
            splitPane.setDividerLocation(0, topHeight);
        }
    }

    /**
     * A single pane gets no proportional layout. Two panes get 0.75 and three get 0.2 and 0.6.
     */
    private void updateProportions() {
        int paneCount = splitPane.getPaneCount();
        if (paneCount == 1) {
            splitPane.setProportionalLayout(false);
        } else {
            splitPane.setProportionalLayout(true);
            if (paneCount == 2) {
                // isShowing also needs the component to be on a displayed hierarchy, so a detail
                // panel that is in the split pane but not yet on screen takes the other branch.
                if (detailPanel.isShowing()) {
                    splitPane.setProportions(TOP_PROPORTIONS);
                } else {
                    splitPane.setProportions(SINGLE_PROPORTIONS);
                }
            } else {
                splitPane.setProportions(THREE_PROPORTIONS);
            }
        }
    }

    public void refreshDetailView() {
        // The group panel is refreshed only while it is on screen.
        if (detailPanel.isShowing()) {
            detailPanel.refresh();
        }
    }

}
