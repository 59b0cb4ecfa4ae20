/*
 * Hosts the heap walker's result views as named cards in a CardLayout, placed inside a vertical
 * JideSplitPane, with a sideways-scrolling bar of the seven view actions along the bottom edge.
 * The constructor builds the actions, then the views, then the layout. Callers switch views
 * through showView, which closes the old card, can record a history entry, shows the new card and
 * highlights the matching action. Incoming responses go to one concrete view each through the
 * show* forwarders. The split pane holds the card panel plus two optional panes: a reference
 * detail pane on top and a selection steps tree at the bottom. The methods that add or remove
 * these panes save and restore divider positions through topDividerLocation and
 * bottomDividerLocation.
 */
package com.zendeno.frontend.heapwalker.selection;

import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.SimpleScrollPane;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.TypedRef;
import com.zendeno.core.comm.command.context.ItemContext;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.RequestEvent;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.comm.response.ObjectSetMessage;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.FieldsMessage;
import com.zendeno.core.comm.response.ReferrersMessage;
import com.zendeno.core.comm.response.InstanceMessage;
import com.zendeno.core.comm.response.ArrayMessage;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.heap.views.NoChronoNoticeView;
import com.zendeno.frontend.heap.views.GraphNoticeView;
import com.zendeno.frontend.heap.views.SelectionNoticeView;
import com.zendeno.frontend.heap.views.GraphView;
import com.zendeno.frontend.heap.views.ChronoView;
import com.zendeno.frontend.heap.views.HprofNoticeView;
import com.zendeno.frontend.heap.views.ClassesView;
import com.zendeno.frontend.heap.views.AllocationsView;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.heap.walker.views.InspectionsView;
import com.zendeno.frontend.heap.views.BiggestObjectsView;
import com.zendeno.frontend.heap.views.RetainedSizeNoticeView;
import com.zendeno.frontend.references.ReferenceSet;
import com.zendeno.frontend.description.InstanceNode;
import com.zendeno.frontend.heap.actions.AllocationsAction;
import com.zendeno.frontend.heap.actions.BiggestObjectsAction;
import com.zendeno.frontend.heap.actions.ClassesAction;
import com.zendeno.frontend.heap.actions.GraphAction;
import com.zendeno.frontend.heap.actions.HeapAction;
import com.zendeno.frontend.heap.actions.InspectionsAction;
import com.zendeno.frontend.heap.actions.ReferencesAction;
import com.zendeno.frontend.heap.actions.TimeAction;
import com.zendeno.frontend.heap.objectgroups.ObjectGroupsPanel;
import com.zendeno.frontend.heap.walker.FrontendView;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.ObjectGrouping.ObjectListGroup;
import com.zendeno.frontend.heap.walker.SelectionActions;
import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.frontend.heap.walker.SelectionStepsPanel;
import com.zendeno.frontend.heap.calltree.nodes.CallTreeNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel with the heap walker views in a card layout and the view selection at the bottom.
 */
public class ProfileViewPanel extends FrontendView {
    public static final String HOME = "home";

    /**
     * A negative value is read as a distance up from the bottom of the split pane. showProfileTree
     * turns it into an absolute position the first time the tree is shown.
     */
    private static final int DEFAULT_BOTTOM_DIVIDER = -130;
    /**
     * Starting position of the divider below the reference detail pane. showReferenceDetail
     * overwrites it with the last positive location it reads.
     */
    private static final int DEFAULT_TOP_DIVIDER = 200;
    /**
     * The shown and hidden two-pane arrays hold the same value, so with two panes the first pane
     * gets three quarters either way.
     */
    private static final double[] PROPORTIONS_TWO_PANES_SHOWN = new double[]{0.75};
    private static final double[] PROPORTIONS_TWO_PANES_HIDDEN = new double[]{0.75};
    /**
     * With three panes the top pane gets 20 percent and the middle pane 60 percent; under
     * JideSplitPane proportional layout the last pane takes the rest, here 20 percent.
     */
    private static final double[] PROPORTIONS_THREE_PANES = new double[]{0.2,0.6};


    private ClassesView classesView;
    private AllocationsView allocationsView;
    private BiggestObjectsView biggestObjectsView;
    private ReferencesView referencesView;
    private ChronoView chronoView;
    private InspectionsView inspectionsView;
    private GraphView graphView;
    private GraphNoticeView graphNoticeView;
    private SelectionNoticeView referencesSelectionNotice;
    private SelectionNoticeView chronoSelectionNotice;
    private NoChronoNoticeView noChronoNotice;
    private HprofNoticeView allocationsHprofNotice;
    private HprofNoticeView chronoHprofNotice;
    private RetainedSizeNoticeView biggestObjectsRetainedSizeNotice;

    private ClassesAction objectSummaryItem;
    private AllocationsAction chronoItem;
    private BiggestObjectsAction histogramItem;
    private ReferencesAction outgoingReferencesItem;
    private TimeAction hprofItem;
    private InspectionsAction inspectionsItem;
    private GraphAction classFilterItem;
    /**
     * The same seven actions as the fields above, in this order. showView scans them in this order
     * and highlights the first one that matches.
     */
    private HeapAction selectableItems[];

    private JPanel cardPanel;
    private CardLayout cardLayout;
    private SelectionPanel selectionPanel;
    private SelectionStepsPanel profileTree;
    private JScrollPane profileTreeScrollPane;
    private JideSplitPane splitPane;
    private ObjectGroupsPanel referenceDetail;
    /**
     * Remembered position of the divider above the steps tree. It persists across hide/show cycles
     * of the tree.
     */
    private int bottomDividerLocation = DEFAULT_BOTTOM_DIVIDER;
    private int topDividerLocation = DEFAULT_TOP_DIVIDER;
    /**
     * "home" is never a key of viewsByName, so getCurrentView returns null until showView runs for
     * the first time. The null checks in many methods below rely on this.
     */
    private String currentViewName = HOME;
    /**
     * Maps each card name to its panel. The same strings are the CardLayout card names, so
     * showView can pass the key straight to cardLayout.show.
     */
    private Map<Object,AbstractSelectionPanel> viewsByName;


    public ProfileViewPanel(HeapWalkerView monitor) {
        super(monitor);
        viewsByName = new HashMap<Object, AbstractSelectionPanel>();
        // The actions must exist before createViews, because SelectionPanel and every view are
        // built with this panel as an argument. layoutViews reads the view fields that createViews
        // sets.
        createItems();
        createViews();
        layoutViews();
    }

    
    /**
     * Returns the title of the shown view, or null before any view was shown. getViewName returns
     * the raw card key instead, which can be "home".
     */
    public String getCurrentViewName() {
        AbstractSelectionPanel currentView = getCurrentView();
        return currentView != null ? currentView.getTitle() : null;
    }

    
    public AbstractSelectionPanel getCurrentView() {
        return viewsByName.get(currentViewName);
    }

    /**
     * There is no null check, so this is only valid after showView has set a real card name.
     * Before that it throws a NullPointerException.
     */
    public void resetCurrentView() {
        getCurrentView().refreshObjectSetPanel();
    }


    @Override
    public JMenuItem[] getMenuItems() {
        // No view has been shown yet, so there are no menu items to offer.
        AbstractSelectionPanel currentView = getCurrentView();
        if (currentView == null) {
            return null;
        }
        return currentView.getResultView().getMenuItems();
    }


    /**
     * Enables or disables all seven bottom-bar actions at once.
     */
    public void setItemsEnabled(boolean enabled) {
        for (HeapAction item : selectableItems) {
            item.setEnabled(enabled);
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

    
    public InspectionsView getInspectionsView() {
        return inspectionsView;
    }

    
    public GraphView getGraphView() {
        return graphView;
    }


    public SelectionPanel getSelectionPanel() {
        return selectionPanel;
    }

    
    public SelectionStepsPanel getProfileTree() {
        return profileTree;
    }


    public ClassesAction getObjectSummaryItem() {
        return objectSummaryItem;
    }

    
    public AllocationsAction getChronoItem() {
        return chronoItem;
    }

    
    public BiggestObjectsAction getHistogramItem() {
        return histogramItem;
    }

    
    public HeapAction getHprofItem() {
        return hprofItem;
    }

    
    public ReferencesAction getOutgoingReferencesItem() {
        return outgoingReferencesItem;
    }

    
    /**
     * The name speaks of retained size, but the method returns the inspections action.
     */
    public InspectionsAction getRetainedSizeItem() {
        return inspectionsItem;
    }

    
    public GraphAction getClassFilterItem() {
        return classFilterItem;
    }


    /**
     * Each show* forwarder below passes one response to one view. The called method can differ
     * from the forwarder's name: this one calls showAllocationsSelection on the classes view, and
     * the next one calls showHotspots on the allocations view.
     */
    public void showClassesSelection(InstanceMessage message) {
        classesView.showAllocationsSelection(message);
    }

    public void showAllocationsSelection(ArrayMessage message) {
        allocationsView.showHotspots(message);
    }

    public void showAllocationsFilter(FieldsMessage message) {
        allocationsView.showAllocationInfo(message);
    }

    
    public void showReferenceList(final List<HeapItemDump> objects) {
        referencesView.showObjects(objects);
    }

    
    public void showReferencesSelection(final ReferenceListResponse response) {
        referencesView.updateCumulatedIn(response);
    }

    public void showGraphSelection(ObjectSetMessage message) {
        graphView.showObjectSet(message);
    }

    public void showReferences(final ObjectListResponse response) {
        referencesView.updateCumulatedOut(response);
    }

    public void showChronoSelection(ReferrersMessage message) {
        chronoView.showReferrers(message);
    }

    public void showNoticeSelection(ObjectListGroup step) {
        biggestObjectsView.showGroup(step);
    }

    /**
     * Puts every view into its initial state, resets the selection steps tree and removes the reference detail.
     */
    public void showDefaultView() {
        // true here, while showView passes false when asked to reset.
        setAllViewsSelected (true);
        profileTree.reset();
        // Despite its name, this call removes the reference detail pane from the split pane if it
        // is there.
        showReferenceDetail();
    }


    public void setAllViewsSelected(boolean selected) {
        classesView.setInitialState(selected);
        allocationsView.setInitialState(selected);
        biggestObjectsView.setInitialState(selected);
        referencesView.setInitialState(selected);
        chronoView.setInitialState(selected);
        inspectionsView.setInitialState(selected);
        graphView.setInitialState(selected);
    }

    /**
     * Disables the actions of all views and clears the references view.
     */
    public void hideTreeAndReferences() {
        setViewsVisible (false);
        referencesView.clear();
    }

    /**
     * Enables the actions of all views.
     */
    public void showTree() {
        setViewsVisible (true);
    }


    /**
     * Synchronized, so two snapshot events cannot interleave while being dispatched. The event
     * reaches the seven result views in a fixed order, and the notice cards do not receive it.
     * Tree visibility is then matched to the walker's toggle state.
     */
    public synchronized void updateAllViews(SnapshotEvent event) {
        classesView.onSnapshotEvent(event);
        allocationsView.onSnapshotEvent(event);
        biggestObjectsView.onSnapshotEvent(event);
        referencesView.onSnapshotEvent(event);
        chronoView.onSnapshotEvent(event);
        inspectionsView.onSnapshotEvent(event);
        graphView.onSnapshotEvent(event);
        updateTreeVisibility();
    }


    public String getViewName() {
        return currentViewName;
    }


    /**
     * Returns the selection context of the currently active view.
     *
     * @return the selection context, or null if there is no active view
     */
    public SelectionContext getSelectedViewState() {
        // Null before any view has been shown.
        AbstractSelectionPanel panel = getCurrentView();
        if (panel == null) {
            return null;
        }
        SelectionContext selectionFilter = panel.getSelectionFilter();
        // Has a side effect: the view re-applies its own current filter before the context is
        // returned. showView relies on this to capture the outgoing view's state in the history
        // entry.
        panel.applyFilter(selectionFilter);
        return selectionFilter;
    }


    /**
     * Selection queries and additions are handled only by the classes view.
     */
    public boolean hasSelection(final TypedRef[] typedRefs) {
        return classesView.hasSelection(typedRefs);
    }


    public void addSelection(final ClassHeapStats[] objectRefs) {
        classesView.addSelection(objectRefs);
    }


    /**
     * The reference, allocation and chrono requests for a call tree node all go to the allocations
     * view, with the node and aggregation level passed unchanged.
     */
    public void showReferencesFor(CallTreeNode node, AggregationLevel level, boolean incoming) {
        allocationsView.showReferencesForNode(node, level, incoming);
    }

    public void showAllocationsFor(CallTreeNode node, AggregationLevel level) {
        allocationsView.showAllocationsForNode(node, level);
    }

    public void showChronoFor(CallTreeNode node, AggregationLevel level) {
        allocationsView.showChronoForNode(node, level);
    }

    
    public void selectFromMonitorView(final long packSize, final long dataLength) {
        final HeapWalkerView monitor = getWalker();
        // The context refers to the walker's current object set and holds a one-element set built
        // from packSize. dataLength only appears in the label of the instance node.
        ItemContext context = new ItemContext(monitor.getCurrentSet().getSetId(), Collections.singleton(packSize), false, false, true);
        // The classes action becomes the current action before the instance set is shown.
        monitor.setCurrentAction(objectSummaryItem);
        monitor.showInstanceSet(context,
                new InstanceNode("External selection from monitor views, ID {" + dataLength + ":b}", monitor));
    }

    
    public boolean selectOutgoingReferences(final long exampleValue) {
        // A linear scan that casts each stored object to ClassHeapStats and compares its id. For
        // example, if no id equals exampleValue, the method returns false and fires nothing.
        ArrayList list = getWalker().getCurrentModel().getStore().getObjects();
        // only objects of the current model can be selected
        boolean found = false;
        for (Object aList : list) {
            if (((ClassHeapStats) aList).getId() == exampleValue) {
                found = true;
                break;
            }
        }
        if (!found) {
            return false;
        }
        outgoingReferencesItem.setReferenceSet(ReferenceSet.OUTGOING);
        // Runs the references action directly with a synthetic event of id 0 and no command, as if
        // the user had clicked it.
        outgoingReferencesItem.actionPerformed(new ActionEvent(this, 0, null));
        return true;
    }

    /**
     * Show a view in the ProfileViewPanel.
     *
     * @param viewName the name of the panel to show
     * @param reset    true if all views should be put into their initial state first
     */
    public void showView(String viewName, boolean pushHistory, boolean reset, SelectionContext selectionParams) {


        // The outgoing view is closed before anything else. Its state is read afterwards by
        // getSelectedViewState when history is recorded.
        AbstractSelectionPanel currentView = viewsByName.get(currentViewName);
        if (currentView != null) {
            currentView.onClose();
        }



        final HeapWalkerView walker = getWalker();
        // Read before the card switch, so the walker is asked to show its view card only when this
        // panel was hidden beforehand.
        final boolean wasVisible = isVisible();

        
        // The history entry is written when pushHistory is false. It stores the previous card
        // name, or "home" when the action history is empty, plus the outgoing view's selection
        // context and the target name.
        if (!pushHistory) {
            SelectionActions actions = walker.getActions();
            String previousViewName = actions.isEmpty() ? HOME : currentViewName;
            walker.getActions().addHistoryEntry(previousViewName, getSelectedViewState(), viewName);
            walker.getActionBar().setEnabled(true);
        }

        if (reset) {
            setAllViewsSelected(false);
        }

        // viewName must be one of the keys registered in layoutViews. Any other name yields null
        // here and a NullPointerException on beforeShow.
        final AbstractSelectionPanel viewPanel = viewsByName.get(viewName);



        // Set before beforeShow and refreshView, so getCurrentView already returns the new panel
        // inside those calls.
        currentViewName = viewName;

        viewPanel.beforeShow();
        viewPanel.onSelectionChanged(selectionParams);

        refreshView();
        cardLayout.show(cardPanel, viewName);
        if (!wasVisible) {
            walker.showViewCardIfEmpty();
        }


        for (HeapAction item : selectableItems) {
            String namePrefix = item.getNamePrefix();
            // The notice card keys are built as a base name plus a suffix. For example, an action
            // whose prefix is "chrono" matches "chrono", "chronoselectionNotice" and
            // "chronohprofNotice", so a notice card highlights its base view's action. If no
            // action matches, the bottom bar selection stays as it was.
            if (viewName.equals(namePrefix) ||
                    viewName.equals(namePrefix + "selectionNotice") ||
                    viewName.equals(namePrefix + "retainedSizeNotice") ||
                    viewName.equals(namePrefix + "hprofNotice") ||
                    viewName.equals(item.getNotice())) {
                selectionPanel.setSelectedItem(item);
                return;
            }
        }
    }


    public void refreshView() {
        AbstractSelectionPanel view = getCurrentView();
        // Selection help is skipped in no-GUI mode and before any view has been shown.
        if (view != null && isViewRefreshable()) {
            view.showSelectionHelp();
        }
    }


    protected boolean isViewRefreshable() {
        return !FrontendApplication.getInstance().isNoGui();
    }


    /**
     * Unlike updateTreeVisibility, this also syncs the toolbar's tree toggle button and asks the
     * config manager to update. It does nothing at all while no view is current.
     */
    public void updateTreeLayout() {
        if (getCurrentView() != null) {
            boolean toggleSelected = getWalker().isToggleSelected();
            if (toggleSelected) {
                showProfileTree();
            }
            else {
                hideProfileTree();
            }
            getWalker().getWindow().getToolBar().getTreeToggleButton().setSelected(toggleSelected);
            ConfigManager.getInstance().update();
        }
    }


    @Override
    public void onHide() {
        super.onHide();
        updateTreeVisibility();
        AbstractSelectionPanel view = getCurrentView();
        if (view != null) {
            // Passing null clears the current view's selection while the panel is hidden.
            view.onSelectionChanged(null);
        }
        getWalker().refreshHelp();
    }


    @Override
    protected void onShow() {
        getWalker().onViewShown();
        getWalker().refreshHelp();
    }



    private void createItems() {
        objectSummaryItem = new ClassesAction(this);
        chronoItem = new AllocationsAction(this);
        histogramItem = new BiggestObjectsAction(this);
        outgoingReferencesItem = new ReferencesAction(this);
        hprofItem = new TimeAction(this);
        inspectionsItem = new InspectionsAction(this);
        classFilterItem = new GraphAction(this);

        selectableItems = new HeapAction[]{
                objectSummaryItem,
                chronoItem,
                histogramItem,
                outgoingReferencesItem,
                hprofItem,
                inspectionsItem,
                classFilterItem};

    }

    private void createViews() {
        // The CardLayout is kept in a field because showView switches cards through it by name.
        this.cardPanel = new JPanel(this.cardLayout = new CardLayout());
        cardPanel.setMinimumSize(CommonIcons.MINIMUM_SIZE);
        selectionPanel = new SelectionPanel(this);


        classesView = new ClassesView(this);
        allocationsView = new AllocationsView(this);
        biggestObjectsView = new BiggestObjectsView(this);
        referencesView = new ReferencesView(this);
        chronoView = new ChronoView(this);
        inspectionsView = new InspectionsView(this);
        graphView = new GraphView(this);

        // Each notice view is built with the header component of its base view. The string
        // arguments match that view's key in viewsByName.
        graphNoticeView = new GraphNoticeView(this, graphView.getHeaderComponent(), graphView.getTitle());
        referencesSelectionNotice = new SelectionNoticeView(this, referencesView.getHeaderComponent(),
                "references");
        chronoSelectionNotice = new SelectionNoticeView(this, chronoView.getHeaderComponent(),
                "chrono");
        noChronoNotice = new NoChronoNoticeView(this);
        allocationsHprofNotice = new HprofNoticeView(this, allocationsView.getHeaderComponent());
        chronoHprofNotice = new HprofNoticeView(this, chronoView.getHeaderComponent());
        biggestObjectsRetainedSizeNotice = new RetainedSizeNoticeView(this,
                biggestObjectsView.getHeaderComponent(), "biggestObjects");


        this.profileTree = new SelectionStepsPanel(getWalker());
        profileTreeScrollPane = new JScrollPane(profileTree);
        profileTreeScrollPane.setBackground(Color.WHITE);
        // Adds 5 pixels of empty space left and right, outside the scroll pane's existing border.
        profileTreeScrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0,5,0,5),
                profileTreeScrollPane.getBorder()));
        // The scroll pane itself is white, while the viewport behind the tree takes this panel's
        // background.
        profileTreeScrollPane.getViewport().setBackground(getBackground());
        this.referenceDetail = new ObjectGroupsPanel(getWalker());


        // At first the split pane holds only the card panel. The steps tree and the reference
        // detail pane are added and removed later by the show/hide methods.
        this.splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.addPane(cardPanel);
        splitPane.setContinuousLayout(true);
        splitPane.setOpaque(true);
        splitPane.setBackground(Color.WHITE);

    }





    private void layoutViews() {
        setLayout(new BorderLayout());
        viewsByName.put("classes", classesView);
        viewsByName.put("allocations", allocationsView);
        viewsByName.put("biggestObjects", biggestObjectsView);
        viewsByName.put("references", referencesView);
        viewsByName.put("chrono", chronoView);
        viewsByName.put("inspections", inspectionsView);
        viewsByName.put("graph", graphView);
        viewsByName.put("graphNotice", graphNoticeView);
        // Notice keys are the base view key joined directly with a suffix, which is the same
        // concatenation showView uses to match actions.
        viewsByName.put("referencesselectionNotice", referencesSelectionNotice);
        viewsByName.put("chronoselectionNotice", chronoSelectionNotice);
        viewsByName.put("noChronoNotice", noChronoNotice);
        viewsByName.put("allocationshprofNotice", allocationsHprofNotice);
        viewsByName.put("chronohprofNotice", chronoHprofNotice);
        viewsByName.put("biggestObjectsretainedSizeNotice", biggestObjectsRetainedSizeNotice);
        // HashMap iteration order is unspecified, so the order in which cards are added is too.
        // showView always selects cards by name.
        for (Map.Entry<Object, AbstractSelectionPanel> entry : viewsByName.entrySet()) {
            cardPanel.add(entry.getValue(), entry.getKey());
        }
        add(splitPane, BorderLayout.CENTER);


        SimpleScrollPane pane = new SimpleScrollPane(selectionPanel);
        // The action bar stays one row high and scrolls sideways when the actions do not fit.
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        pane.setBorder(null);
        add(pane, BorderLayout.SOUTH);
    }


    /**
     * Enables or disables the actions of all views.
     *
     * @param visible true if the actions should be enabled
     */
    private void setViewsVisible(boolean visible) {
        classesView.setActionsEnabled(visible);
        allocationsView.setActionsEnabled(visible);
        biggestObjectsView.setActionsEnabled(visible);
        referencesView.setActionsEnabled(visible);
        chronoView.setActionsEnabled(visible);
        inspectionsView.setActionsEnabled(visible);
        graphView.setActionsEnabled(visible);
    }

    /**
     * Adds or removes the steps tree to match the walker's toggle, without touching the toolbar
     * button or the config.
     */
    public void updateTreeVisibility() {
        boolean toggleSelected = getWalker().isToggleSelected();
        if (toggleSelected) {
            showProfileTree();
        } else {
            hideProfileTree();
        }
    }

    public void clearCurrentView() {
        AbstractSelectionPanel selectionPanel = getCurrentView();
        if (selectionPanel != null) {
            // Each of the current-view helpers below does nothing, or returns false, while no view
            // has been shown.
            selectionPanel.clearPending();
        }
    }

    public void refreshCurrentView() {
        AbstractSelectionPanel selectionPanel = getCurrentView();
        if (selectionPanel != null) {
            selectionPanel.startShowTimer();
        }
    }

    public void reloadCurrentView() {
        AbstractSelectionPanel selectionPanel = getCurrentView();
        if (selectionPanel != null) {
            // Disposes the current view's content and then re-enables its actions, leaving the
            // same card in place.
            selectionPanel.onDisposed();
            selectionPanel.setActionsEnabled(true);
        }
    }


    public boolean isCurrentViewVisible() {
        AbstractSelectionPanel selectionPanel = getCurrentView();
        if (selectionPanel != null) {
            return selectionPanel.getResultComponent().isVisible();
        }
        return false;
    }

    public void setCurrentViewData(RequestEvent message) {
        AbstractSelectionPanel panel = getCurrentView();
        if (panel != null) {
            panel.onStepEvent(message);
        }
    }




    public void showReferenceDetail() {
        // Nothing to do unless the detail pane is currently a child of the split pane.
        if (referenceDetail.getParent() != splitPane) {
            return;
        }
        int dividerLocation = 0;
        // With three panes (detail, cards, tree), divider 1 sits above the tree. After the detail
        // pane is removed, that divider becomes divider 0, so its position is saved here and
        // restored below.
        if (splitPane.getPaneCount() == 3) {
            dividerLocation = splitPane.getDividerLocation(1);
        }
        int location = splitPane.getDividerLocation(0);
        // Only a positive location is kept, so the last usable position survives for the next
        // showReferenceDetailFor.
        if (location > 0) {
            topDividerLocation = location;
        }
        splitPane.setProportionalLayout(false);
        splitPane.removePane(referenceDetail);
        updateSplitProportions();
        if (dividerLocation != 0) {
            splitPane.setDividerLocation(0, dividerLocation);
        }
    }


    public void showReferenceDetailFor(InspectionResult inspection, HeapAction action) {
        // New data is applied even when the pane is already shown. A null inspection keeps the
        // previous content.
        if (inspection != null) {
            referenceDetail.setData(inspection, action);
        }
        if (referenceDetail.getParent() == splitPane) {
            return;
        }
        int dividerLocation = 0;
        // With two panes (cards and tree), divider 0 sits above the tree. Inserting the detail
        // pane at the top shifts it to index 1, where it is restored at the end.
        if (splitPane.getPaneCount() == 2) {
            dividerLocation = splitPane.getDividerLocation(0);
        }
        splitPane.setProportionalLayout(false);
        splitPane.insertPane(referenceDetail, 0);
        updateSplitProportions();
        // The top divider goes back to its remembered position (200 at first), then preferred
        // sizes are reset, and only after that is the tree divider restored.
        splitPane.setDividerLocation(0, topDividerLocation);
        splitPane.resetToPreferredSizes();
        if (dividerLocation != 0) {
            splitPane.setDividerLocation(1, dividerLocation);
        }
    }


    private void hideProfileTree() {
        if (profileTreeScrollPane.getParent() != splitPane) {
            return;
        }
        int dividerLocation = 0;
        // With three panes, divider 0 sits below the detail pane and keeps index 0 after the tree
        // is removed. Its position is saved so the removal does not move it.
        if (splitPane.getPaneCount() == 3) {
            dividerLocation = splitPane.getDividerLocation(0);
        }
        // The tree is always the last pane, so paneCount - 2 is the divider just above it: index 0
        // with two panes, index 1 with three.
        int location = splitPane.getDividerLocation(splitPane.getPaneCount() - 2);
        if (location > 0) {
            bottomDividerLocation = location;
        }
        // Proportional layout is switched off while the pane list changes. updateSplitProportions
        // then chooses the setting for the new pane count.
        splitPane.setProportionalLayout(false);
        splitPane.removePane(profileTreeScrollPane);
        updateSplitProportions();
        if (dividerLocation != 0) {
            splitPane.setDividerLocation(0, dividerLocation);
        }
    }


    private void showProfileTree() {
        if (profileTreeScrollPane.getParent() == splitPane) {
            return;
        }
        int dividerLocation = 0;
        // With two panes (detail and cards), divider 0 sits below the detail pane. It is saved
        // because adding the tree can move it.
        if (splitPane.getPaneCount() == 2) {
            dividerLocation = splitPane.getDividerLocation(0);
        }
        splitPane.setProportionalLayout(false);
        splitPane.addPane(profileTreeScrollPane);
        updateSplitProportions();
        // a negative location is measured from the bottom of the split pane
        if (bottomDividerLocation < 0) {
            // Worked example: a 600-pixel-high split pane and the default -130 give 470. A
            // 200-pixel pane would give 70, which is raised to 100. The absolute result is stored,
            // so later calls skip this step.
            bottomDividerLocation = Math.max(100, splitPane.getSize().height + bottomDividerLocation);
        }
        splitPane.setDividerLocation(splitPane.getPaneCount() - 2, bottomDividerLocation);
        if (dividerLocation != 0) {
            splitPane.setDividerLocation(0, dividerLocation);
        }
    }


    private void updateSplitProportions() {
        int panes = splitPane.getPaneCount();
        // A single pane has no divider, so proportional layout is turned off.
        if (panes == 1) {
            splitPane.setProportionalLayout(false);
        }
        else {
            splitPane.setProportionalLayout(true);
            if (panes == 2) {
                // isShowing is true only when the detail pane is in a displayed hierarchy, which
                // with two panes means the tree is hidden.
                if (referenceDetail.isShowing()) {
                    splitPane.setProportions(PROPORTIONS_TWO_PANES_SHOWN);
                }
                else {
                    splitPane.setProportions(PROPORTIONS_TWO_PANES_HIDDEN);
                }
            }
            else {
                splitPane.setProportions(PROPORTIONS_THREE_PANES);
            }
        }
    }


    public void refreshReferenceDetail() {
        // Only a visible detail pane reselects its current group; when it is hidden, this does
        // nothing.
        if (referenceDetail.isShowing()) {
            referenceDetail.selectCurrentGroup();
        }
    }
}
