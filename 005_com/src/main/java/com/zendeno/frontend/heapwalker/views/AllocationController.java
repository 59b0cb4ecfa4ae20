/*
 * Swing panel that shows recorded allocation data from a heap snapshot in one of two lazily built
 * views, stacked as cards: an allocation tree (plain or cumulated, the same view with stack
 * grouping toggled) and a hot spots view. A mode combo picks the view, while the aggregation and
 * filter combos trigger refreshes; the updating flag mutes those listeners while code sets the
 * combos itself. The show* entry points set the combos, switch views through applyTreeModel,
 * record the chosen node and run the use action. ListMessage and LongMessage results fill the two
 * views, and state round-trips through ViewSettings markers.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.LayoutDefaults;
import com.welneria.framework.gui.ValueFieldWrapper;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.listener.LazyValue;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.base.request.AggregationLevel;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.snapshot.ListMessage;
import com.zendeno.core.snapshot.LongMessage;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.allocation.AllocationClassResolver;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.allocation2.AttachModeWarningPanel;
import com.zendeno.frontend.allocation2.RecordingView;
import com.zendeno.frontend.allocation3.AllocationSelectionPanel;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreeView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.nested.view.actions.BaseViewAction;
import com.zendeno.frontend.allocation.view.AllocationHotSpotsView;
import com.zendeno.frontend.allocation.view.AllocationTreeView;
import com.zendeno.frontend.allocation.view.AllocationView;
import com.zendeno.frontend.allocation.view.AllocationViewType;
import com.zendeno.frontend.views.heapwalker.state.ViewSettings;
import com.zendeno.settings.SettingsChangeEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationController extends BaseViewPanel {
    public static final String ALLOCATIONS_NAME = "allocations";
    /**
     * Given to modeCombo through setName, so the combo can be looked up by that name.
     */
    public static final String ALLOCATION_MODES_NAME = "allocationModes";
    private CardLayout cardLayout;
    private JComboBox<AllocationViewType> modeCombo;
    private AggregationLevelComboBox aggregationSelector;
    private JComboBox<String> filterModeCombo;
    private JPanel cardPanel;
    /**
     * Lazy holders: each view is built on its first getValue call, and the onCreated hook
     * registered in initButtons initializes it and adds it to cardPanel under its view id.
     */
    private ValueFieldWrapper<AllocationTreeView> treeView;
    private ValueFieldWrapper<AllocationHotSpotsView> hotspotsView;
    /**
     * Holds both lazy holders, tree view first, then hot spots; forEachView visits only the ones
     * already created.
     */
    private List<ValueFieldWrapper<? extends AllocationView>> views;
    private AttachModeWarningPanel summaryPanel;
    private JLabel infoLabel;
    /**
     * The view whose card is shown; it starts as the tree view in initButtons and is switched only
     * by applyTreeModel.
     */
    private AllocationView currentView;
    private NavigationAction navigationAction;
    /**
     * Nodes picked in the current view; null means there is nothing to navigate to, and
     * NavigationAction then returns early.
     */
    private AllocationTreeNode[] selectedTrees;
    /**
     * True while code changes the combos itself, so the combo listeners skip their view switch or
     * reload.
     */
    private boolean updating;
    /**
     * Settings of the last non-null ListMessage; addParameters reads them to append the recording
     * parameters.
     */
    private AllocationSettings currentObjectSet;

    public AllocationController(ProfileView settings) {
        super(settings, true);
    }

    @Override
    public void updateEnabled(boolean enabled) {
        super.updateEnabled(enabled);

        modeCombo.setEnabled(enabled);
        aggregationSelector.setEnabled(enabled);
        filterModeCombo.setEnabled(enabled);

        if (currentView != null) {
            currentView.setActionEnabled(enabled);
        }
    }

    /**
     * Default action of the panel: it turns the current view's selection into a selection step and
     * a query and hands both to the enclosing controller's setSelection.
     */
    private class NavigationAction extends BaseViewAction {
        public NavigationAction(AllocationController view) {
            super(view);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // No selection yet, or one cleared by onDataChanged, so the superclass action is not
            // run either.
            if (selectedTrees == null) return;

            super.actionPerformed(e);
            SelectionStep selectionStep = currentView.createSelectionStep();
            Query query = currentView.createQuery();
            AllocationController.this.setSelection(query, selectionStep);
        }
    }

    public AllocationTreeNode[] getSelectedTrees() {
        return selectedTrees;
    }

    /**
     * Stores the selection and chooses the use callback, enabling use only when a snapshot exists
     * and at least one node is given.
     */
    public void setSelectedTrees(AllocationTreeNode[] allocationTreeNodes) {
        selectedTrees = allocationTreeNodes;

        boolean enabled = false;

        if (getHeapWalker().getContext().getSnapshot() != null && allocationTreeNodes != null && allocationTreeNodes.length > 0) {

            // A single node whose class selection counts exactly one object counts as a one-item
            // selection.
            boolean oneSelected = allocationTreeNodes.length == 1 &&
                    allocationTreeNodes[0].getClassSelection() != null &&
                    allocationTreeNodes[0].getClassSelection().getCount() == 1;

            // Single-use action when one item is selected or the snapshot has at most one set;
            // otherwise multi-use. For example, two nodes in a snapshot with three sets get the
            // multi-use action.
            ViewAction action = oneSelected || getHeapWalker().getContext().getSnapshot().getSetCount() <= 1 ? getHeapWalker().getSingleUseAction() :
                    getHeapWalker().getMultiUseAction();
            setCallback(action);
            enabled = true;
        } else {
            // No snapshot, or a null or empty array: the callback is cleared and use is disabled
            // below.
            setCallback((ViewAction) null);
        }

        setUseEnabled(enabled);
    }

    /**
     * Index 1 is the entry that adds filtered classes to the calling ones; index 0 shows them
     * separately.
     */
    public boolean isAddFilteredToCalling() {
        return filterModeCombo.getSelectedIndex() == 1;
    }

    public AggregationLevel getAggregationLevel() {
        return aggregationSelector.getSelectedLevel();
    }

    /**
     * Sets the level with listeners muted, so no refresh or reload follows.
     */
    public void setAggregationLevel(AggregationLevel level) {
        updating = true;

        aggregationSelector.setSelectedItem(level);

        updating = false;
    }

    public void useSelection() {
        triggerUse();
    }

    /**
     * Turns stack grouping on before showing the tree view; showTree below is the same with
     * grouping off.
     */
    public void showCumulatedTree(AllocationTreeNode allocationTreeNode,
                                  AggregationLevel sort, TrackingSet settings) {

        treeView.getValue().setGroupByStack(true);
        showView(allocationTreeNode, AllocationViewType.CUMULATED_TREE, sort, settings,
                treeView.getValue());
    }

    public void showTree(AllocationTreeNode allocationTreeNode, AggregationLevel sort,
                         TrackingSet settings) {

        treeView.getValue().setGroupByStack(false);
        showView(allocationTreeNode, AllocationViewType.TREE, sort, settings,
                treeView.getValue());
    }

    public void showHotSpots(AllocationTreeNode allocationTreeNode, AggregationLevel sort,
                             TrackingSet settings, boolean includeFiltered) {

        // The filter combo is set silently to match includeFiltered, so its refresh listener does
        // not reload before the hot spots view is shown.
        updating = true;

        filterModeCombo.setSelectedIndex(includeFiltered ? 1 : 0);

        updating = false;
        showView(allocationTreeNode, AllocationViewType.HOTSPOTS, sort, settings,
                hotspotsView.getValue());
    }

    /**
     * Copies the tracking settings into the section, then sets the mode and aggregation combos
     * silently. They must be set before applyTreeModel, which reads the view type from modeCombo
     * to choose currentView.
     */
    private void showView(AllocationTreeNode allocationTreeNode, AllocationViewType viewType,
                          AggregationLevel aggregationLevel, TrackingSet settings, AllocationView allocationView) {

        HeapWalkerSection section = getSection();
        section.getTrackingSet().addAllFrom(settings);
        updating = true;
        {
            modeCombo.setSelectedItem(viewType);
            aggregationSelector.setSelectedItem(aggregationLevel);
        }
        updating = false;
        // A non-null model makes applyTreeModel install it directly instead of reloading.
        applyTreeModel(new ThreadTreeModel(allocationView));
        // The given node becomes the only selection, which the use action below works on.
        selectedTrees = new AllocationTreeNode[]{allocationTreeNode};
        // Installs the default use action as callback before performUse runs it.
        setCallback(createAction());
        performUse();
    }

    @Override
    public synchronized void reload() {
        currentView.reload(false);
    }

    @Override
    public void addParameters(List<ItemDescriptor> result) {
        super.addParameters(result);
        // Recording parameters are added only after a ListMessage has set currentObjectSet.
        if (currentObjectSet != null) {
            RecordingView.addRecordingParameters(currentObjectSet, result);
        }
    }

    public void resetViews() {
        forEachView(AllocationView::resetState);
    }

    /**
     * Fills the tree view with the message's call tree and items and shows its recording
     * parameters in the info label; a null message clears the tree but leaves the label and
     * currentObjectSet as they were.
     */
    public synchronized void showListMessage(ListMessage listMessage) {
        if (listMessage != null) {
            treeView.getValue().setCallTree(listMessage.getCallTree(),
                    listMessage.getItems());

            StringBuilder buf = new StringBuilder();
            currentObjectSet = listMessage.getSettings();
            AllocationClassResolver.appendRecordingLabel(buf, currentObjectSet.getParameters());
            infoLabel.setText(buf.toString());
        } else {
            treeView.getValue().setCallTree((CallTreeNode) null);
        }
    }

    /**
     * Before handing the call tree to the hot spots view, each top-level child whose id equals the
     * selected thread id loses its children. A null message clears the hot spots tree instead.
     */
    public synchronized void showLongMessage(LongMessage message) {
        if (message != null) {
            long threadId = getProfileSession().getThreadSelection().getThreadId();
            CallTreeNode root = message.getCallTree();
            for (final Iterator iterator = root.childIterator(); iterator.hasNext();) {
                CallTreeNode child = (CallTreeNode) iterator.next();
                if (child.getId() == threadId) {
                    child.clearChildren();
                }
            }
            hotspotsView.getValue().setCallTree(root, message.getValue());
        } else {
            hotspotsView.getValue().setCallTree((CallTreeNode) null);
        }
    }

    @Override
    public StepMarker createState() {
        return new ViewSettings();
    }

    @Override
    public void saveState(StepMarker newSelection) {
        super.saveState(newSelection);
        ViewSettings selection = (ViewSettings) newSelection;
        // Records the current view's tree model and selected paths, the indices of the three
        // combos in the order mode, aggregation, filter, and the section's tracking set added into
        // the marker's own set.
        ThreadTreeView threadView = currentView.getTreeViewHolder().getTreeView();
        selection.setSelection(threadView.getModel());
        selection.setPaths(threadView.getTree().getSelectionPaths());
        selection.setFirstIndex(modeCombo.getSelectedIndex());
        selection.setSecondIndex(aggregationSelector.getSelectedIndex());
        selection.setThirdIndex(filterModeCombo.getSelectedIndex());

        selection.getSettings().addAllFrom(getSection().getTrackingSet());
    }

    @Override
    public void restoreState(StepMarker state) {
        super.restoreState(state);
        if (state != null) {
            // Restores the combos and tracking set with listeners muted, then applies the saved
            // model. The combos must come first, since applyTreeModel picks the view from
            // modeCombo.
            ViewSettings selection = (ViewSettings) state;
            updating = true;
            modeCombo.setSelectedIndex(selection.getFirstIndex());
            aggregationSelector.setSelectedIndex(selection.getSecondIndex());
            filterModeCombo.setSelectedIndex(selection.getThirdIndex());
            getSection().getTrackingSet().addAllFrom(selection.getSettings());
            updating = false;
            applyTreeModel(selection.getSelection());
            // Saved paths are selected later on the event thread, after which the current view's
            // valueChanged is called.
            selection.selectPaths(currentView.getTreeViewHolder().getTreeView().getTree(), () -> currentView.valueChanged(null));
        }
        applyTreeModel((ThreadTreeModel) null);
    }

    @Override
    protected ViewAction createAction() {
        return getHeapWalker().getDefaultUseAction();
    }

    @Override
    public void onDataChanged(boolean isView) {
        super.onDataChanged(isView);

        forEachView(view -> view.setCallTree((CallTreeNode) null));

        selectedTrees = null;
        setUseEnabled(false);
    }

    @Override
    public void onBuilt() {
        super.onBuilt();

        summaryPanel.clear();
        summaryPanel.updateWarnings((FrontendContext) getHeapWalker().getContext().getFrontendContext());
    }

    @Override
    public void showGeneralSettings() {
        getHeapWalker().showSettings(HeapWalkerSettingsPanel.SettingsTab.ALLOCATIONS);
    }

    @Override
    public void onEvent(SettingsChangeEvent event) {
        super.onEvent(event);

        forEachView(view -> onEvent(event));
    }

    public AllocationViewType getViewType() {
        return (AllocationViewType) modeCombo.getSelectedItem();
    }

    public void setViewType(AllocationViewType type) {
        modeCombo.setSelectedItem(type);
    }

    @Override
    public void cleanUp() {
        currentView.cleanUp();
    }

    @Override
    protected MenuBuilder createPrimaryModel() {
        return currentView.createPrimaryModel();
    }

    @Override
    protected MenuBuilder createSecondaryModel() {
        return currentView.createSecondaryModel();
    }

    @Override
    protected JPanel createContentPanel() {
        return cardPanel;
    }

    @Override
    protected Action getDefaultAction() {
        return navigationAction;
    }

    @Override
    public BasePanel getCurrentView() {
        return currentView;
    }

    @Override
    protected void addButtons(Box buttons) {
        if (currentView != null) {
            buttons.add(modeCombo);
            buttons.add(ToolbarSpacer.create());
            buttons.add(new JLabel(HeapWalkerMessages.getString("view.type.of.aggregation.label")));
            buttons.add(ToolbarSpacer.create());
            buttons.add(aggregationSelector);
            buttons.add(filterModeCombo);
            currentView.addToolbarButton(buttons);
            super.addButtons(buttons);
        }
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        JPanel outer = getCenterPanel();
        outer.add(summaryPanel, BorderLayout.NORTH);
        outer.add(createSouthPanel(), BorderLayout.SOUTH);
    }

    /**
     * Two columns: the fixed label, then infoLabel in the growing column, together with a help
     * text.
     */
    private JPanel createSouthPanel() {
        JPanel result = new JPanel(new MigLayout(LayoutDefaults.getLayoutConstraints(LayoutDefaults.Side.BOTTOM),
                "[][grow]"));
        result.setOpaque(false);

        result.add(new JLabel(AllocationSelectionPanel.RECORDED_ALLOCATIONS_LABEL));
        ComponentFactory.addSingleComponent(infoLabel, result,
                HeapWalkerMessages.getHtml("allocation.parameters.description",
                        "The allocation sampling rate is reported from the time when the heap snapshot was saved."));
        return result;
    }

    @Override
    protected void createUseAction() {
        super.createUseAction();
        // The action later returned by getDefaultAction.
        navigationAction = new NavigationAction(this);
    }

    @Override
    protected void initButtons() {
        super.initButtons();
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(LayoutDefaults.getControlBackgroundColor());

        HeapWalkerSection section = getSection();
        aggregationSelector = new AggregationLevelComboBox(true);
        filterModeCombo = new JComboBox<String>(new String[]{
                HeapWalkerMessages.getString("show.filtered.classes.separately.label"),
                HeapWalkerMessages.getString("add.filtered.classes.to.calling.label")
        });
        filterModeCombo.setRenderer(new DefaultListCellRenderer());
        // Hidden until hot spots becomes the current view; applyTreeModel toggles it.
        filterModeCombo.setVisible(false);
        views = new ArrayList<ValueFieldWrapper<? extends AllocationView>>();
        views.add(treeView = new ValueFieldWrapper<>(() -> new AllocationTreeView(this, section, true)));
        views.add(hotspotsView = new ValueFieldWrapper<>(() -> new AllocationHotSpotsView(this, section)));
        for (ValueFieldWrapper<? extends AllocationView> wrapper : views) {
            wrapper.onCreated(view -> {
                view.initialize();
                String viewId = view.getViewId();
                cardPanel.add(view, viewId);
            });
        }
        modeCombo = new JComboBox<AllocationViewType>(AllocationViewType.values());
        modeCombo.setName(ALLOCATION_MODES_NAME);
        modeCombo.setRenderer(new DefaultListCellRenderer());

        summaryPanel = new AttachModeWarningPanel();
        infoLabel = new JLabel();

        // Only the tree view is built at start; the hot spots view waits until first requested.
        currentView = treeView.getValue();

        getMenuButton().setVisible(false);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // A user change of mode switches the view and reloads through applyTreeModel(null).
        modeCombo.addActionListener(e -> {
            if (!updating) {
                applyTreeModel(null);
            }
        });

        // Shared by the aggregation and filter combos. The current view is flagged for refresh
        // (hot spots also resets its cache), the other view has its call tree cleared, and then
        // the current view reloads.
        ActionListener refreshListener = e -> {
            if (!updating) {
                if (currentView instanceof AllocationTreeView) {
                    treeView.getValue().setRefreshNeeded(true);
                } else {
                    treeView.getValue().setCallTree((CallTreeNode) null);
                }

                if (currentView instanceof AllocationHotSpotsView) {
                    hotspotsView.getValue().resetCache();
                    hotspotsView.getValue().setRefreshNeeded(true);
                } else {
                    hotspotsView.getValue().setCallTree((CallTreeNode) null);
                }

                reload();
            }
        };

        aggregationSelector.addActionListener(refreshListener);
        // The tree view's legend is reset only while the panel is showing and only if the tree
        // view has been created.
        aggregationSelector.addActionListener(e -> {
            if (isShowing()) {
                treeView.ifCreated(AbstractCallTreeView::resetLegend);
            }
        });
        filterModeCombo.addActionListener(refreshListener);
    }

    /**
     * Picks currentView from the mode combo, refreshes the toolbar and shows the filter combo only
     * for hot spots. It then reloads for a null model, or installs the given model and marks no
     * refresh needed, and flips the card. For example, CUMULATED_TREE with a null model gives the
     * tree view, grouped by stack and reloaded.
     */
    private synchronized void applyTreeModel(final ThreadTreeModel model) {
        AllocationViewType viewType = getViewType();
        switch (viewType) {
            case TREE:
                treeView.getValue().setGroupByStack(false);
                currentView = treeView.getValue();
                break;
            case CUMULATED_TREE:
                treeView.getValue().setGroupByStack(true);
                currentView = treeView.getValue();
                break;
            case HOTSPOTS:
                currentView = hotspotsView.getValue();
                break;
        }
        refreshButtons();
        HelpLabel.hideAll();

        filterModeCombo.setVisible(currentView instanceof AllocationHotSpotsView);

        if (model == null) {
            reload();
        } else {
            currentView.getTreeViewHolder().getTreeView().setModel(model);
            currentView.setRefreshNeeded(false);
        }
        // The card is switched only after the content is loaded or set, using the id the view was
        // added under.
        cardLayout.show(cardPanel, currentView.getViewId());
        updateView();
    }

    private void forEachView(Consumer<AllocationView> consumer) {
        // Views not yet built are skipped, so they stay lazy.
        LazyValue.forEachCreated(views, consumer);
    }

    /**
     * Enables method calls on a copy of the section's view availability and returns that copy as a
     * detail column.
     */
    public static DetailColumn<FrontendContext> createDetailColumn(
            HeapWalkerSection section) {

        ViewAvailability result = (ViewAvailability) section.getViewAvailability().createCopy();
        result.setMethodCallsEnabled(true);

        return result;
    }
}
