/*
 * Heap walker card that holds fourteen named object-set views and notice panels, each built
 * lazily, and switches between them with a CardLayout. showView records a history step, refreshes
 * the new panel, adds its component to the card panel on first display, shows its card and selects
 * the matching action in the bar. The update methods pass snapshot results to the view that owns
 * them. A split pane holds the card panel. It can also take an object-groups panel as its first
 * pane and a scrollable selection-steps panel as its last pane, and it keeps their divider
 * positions across hides. The constructor runs initActions first, so the action getters are filled
 * before the action list is built.
 */
package com.zendeno.frontend.objectset.panel;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.gui.chooser.Chooser;
import com.welneria.framework.util.ObservableValue;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.SortOrder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.messages.ReferenceRequest;
import com.zendeno.core.snapshot.results.AllocationResponse;
import com.zendeno.core.snapshot.results.AllocationUpdate;
import com.zendeno.core.snapshot.BnListResponse;
import com.zendeno.core.snapshot.results.ChronoResponse;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ObjectListResponse;
import com.zendeno.core.snapshot.results.trees.AggregateTree;
import com.zendeno.core.snapshot.results.trees.DominatingTree;
import com.zendeno.core.snapshot.results.trees.MergedDominatingTree;
import com.zendeno.core.snapshot.results.trees.MergedOutgoingTree;
import com.zendeno.core.snapshot.updates.SnapshotUpdate;
import com.zendeno.core.util.ids.IdUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.views.heapwalker.BiggestObjectsData;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.heapwalker.HeapWalkerHistory;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStepsPanel;
import com.zendeno.frontend.heapwalker.SnapshotView;
import com.zendeno.frontend.heap.actions2.AllocationsAction;
import com.zendeno.frontend.heap.actions2.BiggestObjectsAction;
import com.zendeno.frontend.heap.actions2.ChronoAction;
import com.zendeno.frontend.heap.actions2.ClassesAction;
import com.zendeno.frontend.heap.actions2.GraphAction;
import com.zendeno.frontend.heap.actions2.InspectionsAction;
import com.zendeno.frontend.heap.actions2.ReferencesAction;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.heap.groups.ObjectGroupsPanel;
import com.zendeno.frontend.views.heapwalker.objectviews.AllocationsView;
import com.zendeno.frontend.views4.BiggestObjectsView;
import com.zendeno.frontend.views4.ChronoView;
import com.zendeno.frontend.views4.ClassesView;
import com.zendeno.frontend.views4.ExternalSnapshotNoticePanel;
import com.zendeno.frontend.views4.GraphNoticePanel;
import com.zendeno.frontend.views4.GraphView;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.views4.ReferencesView;
import com.zendeno.frontend.views4.RetainedSizeNotice;
import com.zendeno.frontend.views4.SelectionNotice;
import com.zendeno.frontend.views.heapwalker.objectviews.allocations.AllocationTreeNode;
import com.zendeno.frontend.views.heapwalker.objectviews.chrono.NoChronoNotice;
import com.zendeno.frontend.pathtogc.ReferenceQuery;
import com.zendeno.frontend.views.details.InstancePanel;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.ProfilerConfig;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class HeapWalkerViewCard extends SnapshotView {
  public static final String HOME_CARD = "home";
  public static final String GROUP_SPLIT_PANE = "groupSplitPane";
  /**
   * Negative values count up from the bottom edge of the split pane; for example, -130 means 130
   * pixels above the bottom. showSideDivider converts the value to an absolute position on its
   * first use.
   */
  private static final int DEFAULT_BOTTOM_DIVIDER = -130;
  /**
   * Position of divider 0 when the groups panel is inserted; hideBottomPane replaces it with the
   * last positive location it reads.
   */
  private static final int DEFAULT_SIDE_DIVIDER = 200;

  private LazyValue<ClassesView> classesView;
  private LazyValue<AllocationsView> allocationsView;
  private LazyValue<BiggestObjectsView> biggestObjectsView;
  private LazyValue<ReferencesView> referencesView;
  private LazyValue<ChronoView> chronoView;
  private LazyValue<InspectionsView> inspectionsView;
  private LazyValue<GraphView> graphView;

  private LazyValue<GraphNoticePanel> graphNoticeView;
  private LazyValue<SelectionNotice> referencesSelectionNoticeView;
  private LazyValue<SelectionNotice> chronoSelectionNoticeView;
  private LazyValue<NoChronoNotice> noChronoNoticeView;
  private LazyValue<ExternalSnapshotNoticePanel> allocationsExternalNoticeView;
  private LazyValue<ExternalSnapshotNoticePanel> chronoExternalNoticeView;
  private LazyValue<RetainedSizeNotice> biggestObjectsRetainedNoticeView;

  private int bottomDivider = DEFAULT_BOTTOM_DIVIDER;
  private int sideDivider = DEFAULT_SIDE_DIVIDER;
  /**
   * Used when there are two panes: SINGLE when the groups panel is showing, HIDDEN otherwise.
   */
  private static final double[] PROPORTIONS_SINGLE = new double[]{0.75D};
  private static final double[] PROPORTIONS_HIDDEN = new double[]{0.75D};
  /**
   * Used when there are three panes: the first two panes get 0.2 and 0.6 of the space.
   */
  private static final double[] PROPORTIONS_THREE = new double[]{0.2D, 0.6D};
  /**
   * Key into viewsByKey. It starts as "home", which has no entry, so currentView returns null
   * until showView sets a real name.
   */
  private String currentViewName;
  /**
   * Keys are the view names. Notice keys are an action's button text followed by a suffix, for
   * example "references" + "selectionNotice"; showView relies on this pattern to find which action
   * to select.
   */
  private Map<Object, LazyValue<? extends ObjectSetPanel>> viewsByKey;
  // views whose components have not been added to the card panel yet; they are added on first display
  private Map<Object, LazyValue<? extends ObjectSetPanel>> unattachedViews;
  private ClassesAction classesAction;
  private AllocationsAction allocationsAction;
  private BiggestObjectsAction biggestObjectsAction;
  private ReferencesAction referencesAction;
  private ChronoAction chronoAction;
  private InspectionsAction inspectionsAction;
  private GraphAction graphAction;
  /**
   * Holds the same seven actions as the fields, in the same order. The array is looped over to
   * enable the actions and to find the action for a shown view.
   */
  private ViewAction[] viewActions;
  private JPanel cardPanel;
  private CardLayout cardLayout;
  private HeapWalkerActionList actionList;
  private SelectionStepsPanel selectionSteps;
  private JScrollPane scrollPane;
  private JideSplitPane splitPane;
  private ObjectGroupsPanel groupsPanel;

  public HeapWalkerViewCard(HeapWalkerView heapWalker) {
    super(heapWalker);
    this.currentViewName = "home";
    this.viewsByKey = new HashMap();
    this.unattachedViews = new HashMap();
    this.initActions();
    this.initViews();
    this.layoutViews();
  }

  /**
   * Returns null for "home" or for any name without an entry; otherwise getValue builds the panel
   * if it does not exist yet.
   */
  public ObjectSetPanel currentView() {
    LazyValue currentViewPanel = this.viewsByKey.get(this.currentViewName);
    return currentViewPanel != null?(ObjectSetPanel)currentViewPanel.getValue():null;
  }

  public void refreshCurrentView() {
    ObjectSetPanel currentView = this.currentView();
    if(currentView != null) {
      currentView.updateSizes();
    }

  }

  @Override
  public Chooser getCurrentPrimaryChooser() {
    ObjectSetPanel currentView = this.currentView();
    return currentView == null?null:currentView.getPrimaryChooser();
  }

  @Override
  public Chooser getCurrentSecondaryChooser() {
    ObjectSetPanel currentView = this.currentView();
    return currentView == null?null:currentView.getSecondaryChooser();
  }

  /**
   * Enables or disables all seven view actions together.
   */
  public void setActionsEnabled(boolean active) {
    for(ViewAction action : this.viewActions) {
      action.setEnabled(active);
    }

  }

  /**
   * Each view getter builds its view through its LazyValue on the first call, even if that view
   * has never been shown.
   */
  public ClassesView getClassesView() {
    return this.classesView.getValue();
  }

  public AllocationsView getAllocationsView() {
    return this.allocationsView.getValue();
  }

  public BiggestObjectsView getBiggestObjectsView() {
    return this.biggestObjectsView.getValue();
  }

  public ReferencesView getReferencesView() {
    return this.referencesView.getValue();
  }

  public InspectionsView getInspectionsView() {
    return this.inspectionsView.getValue();
  }

  public ChronoView getChronoView() {
    return this.chronoView.getValue();
  }

  public GraphView getGraphView() {
    return this.graphView.getValue();
  }

  public HeapWalkerActionList getActionList() {
    return this.actionList;
  }

  public SelectionStepsPanel getSelectionSteps() {
    return this.selectionSteps;
  }

  public ClassesAction getClassesAction() {
    return this.classesAction;
  }

  public AllocationsAction getAllocationsAction() {
    return this.allocationsAction;
  }

  public BiggestObjectsAction getBiggestObjectsAction() {
    return this.biggestObjectsAction;
  }

  public ViewAction getChronoAction() {
    return this.chronoAction;
  }

  public ReferencesAction getReferencesAction() {
    return this.referencesAction;
  }

  public InspectionsAction getInspectionsAction() {
    return this.inspectionsAction;
  }

  public GraphAction getGraphAction() {
    return this.graphAction;
  }

  /**
   * Each update method passes a snapshot result to exactly one view, building that view first if
   * needed.
   */
  public void updateClasses(ObjectListResponse v) {
    this.getClassesView().updateFromResult(v);
  }

  public void updateAllocations(AllocationResponse response) {
    this.getAllocationsView().applyResponse(response);
  }

  public void updateAllocations(AllocationUpdate response) {
    this.getAllocationsView().applyUpdate(response);
  }

  public void updateReferences(AggregateTree mergedIncomingTree) {
    this.getReferencesView().applyMergedIncoming(mergedIncomingTree);
  }

  public void updateReferences(DominatingTree dominatingTree) {
    this.getReferencesView().applyDominating(dominatingTree);
  }

  public void updateReferences(MergedOutgoingTree mergedOutgoingTree) {
    this.getReferencesView().applyMergedOutgoing(mergedOutgoingTree);
  }

  public void updateReferences(MergedDominatingTree mergedDominatingTree) {
    this.getReferencesView().applyMergedDominating(mergedDominatingTree);
  }

  public void updateGraph(BnListResponse response) {
    this.getGraphView().addGraphObject(response);
  }

  public void updateChrono(ChronoResponse result) {
    this.getChronoView().onUpdate(result);
  }

  public void updateBiggestObjects(BiggestObjectsData.Result response) {
    this.getBiggestObjectsView().applyResult(response);
  }

  /**
   * These sorted tree results always go to the references view.
   */
  public void updateResults(List<BaseTreeModel> results, SortOrder sortOrder, boolean index) {
    this.getReferencesView().updateResults(results, sortOrder, index);
  }

  public boolean selectObjects(ClassItem[] selection) {
    return this.getClassesView().selectObjects(selection);
  }

  public void setSelectedObjects(ClassRef[] selection) {
    this.getClassesView().setSelectedObjects(selection);
  }

  public void updateAllocationPath(SelectionPath selectionPath, AggregationLevel aggregation, ProbeSelection probes, boolean trigger) {
    this.getAllocationsView().updatePath(selectionPath, aggregation, probes, trigger);
  }

  public void setAllocationPath(SelectionPath selectionPath, AggregationLevel aggregation, ProbeSelection probes) {
    this.getAllocationsView().setPath(selectionPath, aggregation, probes);
  }

  public void applyAllocationPath(SelectionPath selectionPath, AggregationLevel aggregation, ProbeSelection probes) {
    this.getAllocationsView().applyPath(selectionPath, aggregation, probes);
  }

  /**
   * Builds a TAG reference request for the current object set and the given object, then switches
   * the heap walker to the references action. It puts the references view in OUTGOING pending mode
   * and then applies the selection.
   */
  public void showReferencesTo(long objectId, long rawId, String tag) {
    HeapWalkerView heapWalker = this.getSnapshotModel();
    ReferenceRequest request = new ReferenceRequest(heapWalker.getCurrentObjectSet().getId(), IdUtils.toId(objectId), ReferenceRequest.ReferenceType.TAG);
    heapWalker.selectViewAction(this.referencesAction);
    this.getReferencesView().setPendingMode(ReferenceQuery.OUTGOING);
    // For example, tag "Foo" and rawId 42 give the label "Foo, ID {42:b}".
    heapWalker.applySelection(request, new InstancePanel(tag + ", ID {" + rawId + ":b}", heapWalker));
  }

  public void showView(String viewName, boolean historyStep, boolean validate, HeapSelection selection) {
    // The bar is hidden while the current view is waiting; in that case only the bar's selection
    // is refreshed and the view does not switch.
    if(!this.actionList.isBarVisible()) {
      this.actionList.refreshSelection();
    } else {
      // onOpen is called on the view being left, before the switch happens.
      ObjectSetPanel oldView = this.currentView();
      if(oldView != null) {
        (oldView).onOpen();
      }

      HeapWalkerView heapWalker = this.getSnapshotModel();
      // Read before showViewCard runs, so the card is shown only if it was not already shown.
      boolean fixedHelpPanel = heapWalker.isViewCardShown();
      // History replays pass historyStep true, so they do not record a new step.
      if(!historyStep) {
        HeapWalkerHistory history = heapWalker.getSelectionTools();
        // Records the screen being left (HOME_CARD when the history is at its overview, otherwise
        // the current name), the leaving view's captured selection, and the target name.
        heapWalker.getSelectionTools().changeScreen(history.isAtOverview()?HOME_CARD:this.currentViewName, this.captureSelection(), viewName);
        heapWalker.getAnalysisAction().setEnabled(true);
      }

      if(validate) {
        // Resets every view's action but keeps their selections.
        this.resetCurrentAction(false);
      }

      // viewName must be a key of viewsByKey; for "home" or an unknown name, get returns null and
      // this line fails.
      ObjectSetPanel newView = this.viewsByKey.get(viewName).getValue();
      // Set before updateCurrentViewState, which finds the panel through this name.
      this.currentViewName = viewName;
      (newView).initListeners();
      (newView).refreshState(selection);
      this.updateCurrentViewState();
      // On first display, the component is added to the card panel under its name; CardLayout.show
      // only switches to names that were added.
      LazyValue viewHolder = this.unattachedViews.get(viewName);
      if(viewHolder != null) {
        this.unattachedViews.remove(viewName);
        this.cardPanel.add((Component)viewHolder.getValue(), viewName);
      }

      this.cardLayout.show(this.cardPanel, viewName);
      if(!fixedHelpPanel) {
        heapWalker.showViewCard();
      }

      // Selects the first action whose button text equals viewName, or equals viewName without a
      // notice suffix, or whose disabled notice equals viewName. For example, an action with
      // button text "chrono" matches both "chrono" and "chronoselectionNotice".
      for(ViewAction action : this.viewActions) {
        String name = action.getButtonText();
        if(viewName.equals(name) || viewName.equals(name + "selectionNotice") || viewName.equals(name + "retainedSizeNotice") || viewName.equals(name + "externalSnapshotNotice") || viewName.equals(action.getDisabledNotice())) {
          this.actionList.selectAction(action);
          break;
        }
      }
    }

  }

  public void updateCurrentViewState() {
    ObjectSetPanel panel = this.currentView();
    // Skipped in headless mode, where isDetailViewAllowed returns false.
    if(panel != null && this.isDetailViewAllowed()) {
      (panel).showGeneralPage();
    }

  }

  protected boolean isDetailViewAllowed() {
    return !FrontendApplication.getInstance().isHeadless();
  }

  /**
   * Does not flip a state itself. It reads isFilterSelected, lays out the panes to match
   * (selection-steps pane present when true), stores that value in the session's heap walker
   * settings and saves the config asynchronously. Does nothing while no view is current.
   */
  public void toggleBottomPane() {
    if(this.currentView() != null) {
      boolean divide = this.getSnapshotModel().isFilterSelected();
      if(divide) {
        this.showSideDivider();
      } else {
        this.showBottomDivider();
      }

      ((SessionFrame)this.getSnapshotModel().getFrame()).getSessionConf().getHeapWalkerSettings().setFilterSelected(divide);
      ProfilerConfig.getInstance().saveAsync();
    }

  }

  /**
   * Re-applies the pane layout from the filter state and refreshes the current panel with a null
   * selection.
   */
  @Override
  public void activate() {
    super.activate();
    this.updatePaneLayout();
    ObjectSetPanel panel = this.currentView();
    if(panel != null) {
      (panel).refreshState((HeapSelection)null);
    }

    this.getSnapshotModel().showHelpPanel();
  }

  /**
   * Resets the heap walker view before showing its help panel.
   */
  @Override
  protected void deactivate() {
    this.getSnapshotModel().resetView();
    this.getSnapshotModel().showHelpPanel();
  }

  private void initActions() {
    this.classesAction = new ClassesAction(this);
    this.allocationsAction = new AllocationsAction(this);
    this.biggestObjectsAction = new BiggestObjectsAction(this);
    this.referencesAction = new ReferencesAction(this);
    this.chronoAction = new ChronoAction(this);
    this.inspectionsAction = new InspectionsAction(this);
    this.graphAction = new GraphAction(this);
    this.viewActions = new ViewAction[]{this.classesAction, this.allocationsAction, this.biggestObjectsAction, this.referencesAction, this.chronoAction, this.inspectionsAction, this.graphAction};
  }

  private void initViews() {
    // cardLayout is assigned inside the constructor argument, so the field and the panel share one
    // layout.
    this.cardPanel = new JPanel(this.cardLayout = new CardLayout());
    // A zero minimum size lets the split pane shrink the card panel all the way.
    this.cardPanel.setMinimumSize(SwingLafUtils.zeroDimension);
    this.actionList = new HeapWalkerActionList(this);
    // Each view is built on first access through its LazyValue and not in the constructor.
    this.classesView = new LazyValue(() -> {
      return new ClassesView(this);
    });
    this.allocationsView = new LazyValue(() -> {
      return new AllocationsView(this);
    });
    this.biggestObjectsView = new LazyValue(() -> {
      return new BiggestObjectsView(this);
    });
    this.referencesView = new LazyValue(() -> {
      return new ReferencesView(this);
    });
    this.chronoView = new LazyValue(() -> {
      return new ChronoView(this);
    });
    this.inspectionsView = new LazyValue(() -> {
      return new InspectionsView(this);
    });
    this.graphView = new LazyValue(() -> {
      return new GraphView(this);
    });
    this.graphNoticeView = new LazyValue(() -> {
      return new GraphNoticePanel(this);
    });
    this.referencesSelectionNoticeView = new LazyValue(() -> {
      return new SelectionNotice(this);
    });
    this.chronoSelectionNoticeView = new LazyValue(() -> {
      return new SelectionNotice(this);
    });
    this.noChronoNoticeView = new LazyValue(() -> {
      return new NoChronoNotice(this);
    });
    this.allocationsExternalNoticeView = new LazyValue(() -> {
      return new ExternalSnapshotNoticePanel(this);
    });
    this.chronoExternalNoticeView = new LazyValue(() -> {
      return new ExternalSnapshotNoticePanel(this);
    });
    this.biggestObjectsRetainedNoticeView = new LazyValue(() -> {
      return new RetainedSizeNotice(this);
    });
    // The selection-steps panel lives inside scrollPane, which is the split pane's last pane while
    // shown.
    this.selectionSteps = new SelectionStepsPanel(this.getSnapshotModel());
    this.scrollPane = new JScrollPane(this.selectionSteps);
    this.scrollPane.setBackground(Color.WHITE);
    // Adds a 2-pixel top gap outside the scroll pane's existing border.
    this.scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), this.scrollPane.getBorder()));
    this.scrollPane.getViewport().setBackground(this.getBackground());
    this.groupsPanel = new ObjectGroupsPanel(this.getSnapshotModel());
    // The split pane starts with only the card panel; the groups and selection-steps panes are
    // inserted and removed later.
    this.splitPane = new JideSplitPane(0);
    this.splitPane.addPane(this.cardPanel);
    this.splitPane.setContinuousLayout(true);
    this.splitPane.setOpaque(true);
    this.splitPane.setBackground(Color.WHITE);
    this.splitPane.setName("groupSplitPane");
  }

  private void layoutViews() {
    // One growing column and three rows: the action list, then the separator after a 5-pixel gap,
    // then the split pane, which takes the remaining height.
    this.setLayout(new MigLayout(SwingLafUtils.getDefaultInsets(SwingLafUtils.Edge.CENTER) + ", wrap", "[grow]", "[]5[][grow]"));
    this.viewsByKey.put("classes", this.classesView);
    this.viewsByKey.put("allocations", this.allocationsView);
    this.viewsByKey.put("biggestObjects", this.biggestObjectsView);
    this.viewsByKey.put("references", this.referencesView);
    this.viewsByKey.put("chrono", this.chronoView);
    this.viewsByKey.put("inspections", this.inspectionsView);
    this.viewsByKey.put("graph", this.graphView);
    this.viewsByKey.put("graphNotice", this.graphNoticeView);
    this.viewsByKey.put("referencesselectionNotice", this.referencesSelectionNoticeView);
    this.viewsByKey.put("chronoselectionNotice", this.chronoSelectionNoticeView);
    this.viewsByKey.put("noChronoNotice", this.noChronoNoticeView);
    this.viewsByKey.put("allocationsexternalSnapshotNotice", this.allocationsExternalNoticeView);
    this.viewsByKey.put("chronoexternalSnapshotNotice", this.chronoExternalNoticeView);
    this.viewsByKey.put("biggestObjectsretainedSizeNotice", this.biggestObjectsRetainedNoticeView);
    // Every key starts unattached; both maps share the same LazyValue holders.
    this.unattachedViews.putAll(this.viewsByKey);
    this.add(this.actionList);
    this.add(SwingLafUtils.newSeparator(), "growx");
    this.add(this.splitPane, "grow");
  }

  /**
   * Passes the flag to every view through forEachView.
   */
  private void setControlsEnabled(boolean enabled) {
    this.forEachView((view) -> {
      view.setControlsEnabled(enabled);
    });
  }

  /**
   * When a filter is selected, the selection-steps pane is added; otherwise it is removed.
   */
  public void updatePaneLayout() {
    if(this.getSnapshotModel().isFilterSelected()) {
      this.showSideDivider();
    } else {
      this.showBottomDivider();
    }

  }

  public void refreshCurrentViewData() {
    ObjectSetPanel panel = this.currentView();
    if(panel != null) {
      (panel).reset();
    }

  }

  public void expandCurrentView() {
    ObjectSetPanel panel = this.currentView();
    if(panel != null) {
      (panel).beginWaiting();
    }

  }

  public void resetCurrentView() {
    ObjectSetPanel panel = this.currentView();
    if(panel != null) {
      (panel).onClose();
      panel.setControlsEnabled(true);
    }

  }

  /**
   * Returns the current panel's waiting flag, or false when there is no current view;
   * HeapWalkerActionList hides itself while this is true.
   */
  public boolean isCurrentViewLoaded() {
    ObjectSetPanel panel = this.currentView();
    return panel != null?panel.isWaiting():false;
  }

  public void updateSnapshot(SnapshotUpdate update) {
    ObjectSetPanel panel = this.currentView();
    if(panel != null) {
      panel.updateSnapshot(update);
    }

  }

  /**
   * Acts only while the groups panel is inside the split pane.
   */
  public void hideBottomPane() {
    if(this.groupsPanel.getParent() == this.splitPane) {
      int divide = 0;
      // With three panes, divider 1 sits between the card panel and the selection steps. After the
      // groups panel is removed, that divider moves to index 0, so its position is saved here and
      // restored below.
      if(this.splitPane.getPaneCount() == 3) {
        divide = this.splitPane.getDividerLocation(1);
      }

      int oldSideDivider = this.splitPane.getDividerLocation(0);
      // A positive divider 0 is saved in sideDivider for the next showGroups call.
      if(oldSideDivider > 0) {
        this.sideDivider = oldSideDivider;
      }

      // Proportional layout is turned off during removal; updateDividerProportions sets it again
      // from the new pane count.
      this.splitPane.setProportionalLayout(false);
      this.splitPane.removePane(this.groupsPanel);
      this.updateDividerProportions();
      if(divide != 0) {
        this.splitPane.setDividerLocation(0, divide);
      }

    }
  }

  public void showGroups(HeapDumpSetCollection group, ViewAction operation) {
    // A null group keeps the panel's current data and only makes sure the panel is shown.
    if(group != null) {
      this.groupsPanel.showDataSet(group, operation);
    }

    if(this.groupsPanel.getParent() != this.splitPane) {
      int divide = 0;
      // With two panes (card and selection steps), the divider at index 0 moves to index 1 once
      // the groups panel is inserted first, so its position is read now and applied to index 1
      // below.
      if(this.splitPane.getPaneCount() == 2) {
        divide = this.splitPane.getDividerLocation(0);
      }

      this.splitPane.setProportionalLayout(false);
      this.splitPane.insertPane(this.groupsPanel, 0);
      this.updateDividerProportions();
      // The groups divider is restored from sideDivider, which starts at DEFAULT_SIDE_DIVIDER.
      this.splitPane.setDividerLocation(0, this.sideDivider);
      this.splitPane.resetToPreferredSizes();
      if(divide != 0) {
        this.splitPane.setDividerLocation(1, divide);
      }

    }
  }

  private void showBottomDivider() {
    // Acts only while the selection-steps pane is inside the split pane.
    if(this.scrollPane.getParent() == this.splitPane) {
      int divide = 0;
      // With three panes, divider 0 (groups to card) is saved so removing the last pane does not
      // move it.
      if(this.splitPane.getPaneCount() == 3) {
        divide = this.splitPane.getDividerLocation(0);
      }

      // The divider before the last pane has index paneCount - 2, for example 1 with three panes;
      // a positive value is kept as bottomDivider.
      int oldDivider = this.splitPane.getDividerLocation(this.splitPane.getPaneCount() - 2);
      if(oldDivider > 0) {
        this.bottomDivider = oldDivider;
      }

      this.splitPane.setProportionalLayout(false);
      this.splitPane.removePane(this.scrollPane);
      this.updateDividerProportions();
      if(divide != 0) {
        this.splitPane.setDividerLocation(0, divide);
      }

    }
  }

  private void showSideDivider() {
    // Acts only while the selection-steps pane is absent from the split pane.
    if(this.scrollPane.getParent() != this.splitPane) {
      int divide = 0;
      if(this.splitPane.getPaneCount() == 2) {
        divide = this.splitPane.getDividerLocation(0);
      }

      this.splitPane.setProportionalLayout(false);
      this.splitPane.addPane(this.scrollPane);
      this.updateDividerProportions();
      // a negative divider location is an offset from the bottom of the split pane
      if(this.bottomDivider < 0) {
        // For example, a height of 600 with -130 gives 470, and a height of 200 gives max(100, 70)
        // = 100. After this conversion, bottomDivider stays absolute.
        this.bottomDivider = Math.max(100, this.splitPane.getSize().height + this.bottomDivider);
      }

      // Sets the divider just above the newly added last pane.
      this.splitPane.setDividerLocation(this.splitPane.getPaneCount() - 2, this.bottomDivider);
      if(divide != 0) {
        this.splitPane.setDividerLocation(0, divide);
      }

    }
  }

  /**
   * The split pane gets one proportion fewer than its pane count: none for one pane (proportional
   * layout off), one for two panes, two for three.
   */
  private void updateDividerProportions() {
    int paneCount = this.splitPane.getPaneCount();
    if(paneCount == 1) {
      this.splitPane.setProportionalLayout(false);
    } else {
      this.splitPane.setProportionalLayout(true);
      if(paneCount == 2) {
        if(this.groupsPanel.isShowing()) {
          this.splitPane.setProportions(PROPORTIONS_SINGLE);
        } else {
          this.splitPane.setProportions(PROPORTIONS_HIDDEN);
        }
      } else {
        this.splitPane.setProportions(PROPORTIONS_THREE);
      }

    }
  }

  public void refreshBottomPane() {
    // Only the groups panel is refreshed, and only while it is showing.
    if(this.groupsPanel.isShowing()) {
      this.groupsPanel.refreshGroups();
    }

  }

  @Override
  public JComponent getFocusComponent() {
    ObjectSetPanel currentView = this.currentView();
    // Focus goes to the current view's own selection-steps component, or to null when no view is
    // current.
    return currentView != null?currentView.getSelectionSteps().getFocusComponent():null;
  }

  public ReferenceQuery getReferenceQuery() {
    // ReferenceQuery.values()[0] is passed as the default to mapValue, and createBox maps the
    // references view's value.
    return this.referencesView.mapValue(ReferenceQuery.values()[0], ReferencesView::createBox);
  }

  public AllocationTreeNode getChronoProperty() {
    // AllocationTreeNode.values()[0] is passed as the default to mapValue on the allocations view
    // holder.
    return this.allocationsView.mapValue(AllocationTreeNode.values()[0], AllocationsView::getAllocationTreeNode);
  }

  /**
   * Passes the event to every view and then re-applies the pane layout, because the filter state
   * decides whether the selection-steps pane is shown.
   */
  public synchronized void onFilterEvent(FilterEvent event) {
    this.forEachView((view) -> {
      view.onUpdate(event);
    });
    this.updatePaneLayout();
  }

  public String getCurrentViewName() {
    return this.currentViewName;
  }

  /**
   * Not a pure read: it calls onDetailChanged on the current panel with the captured detail before
   * returning it. Returns null when no view is current.
   */
  public HeapSelection captureSelection() {
    ObjectSetPanel currentPanel = this.currentView();
    if(currentPanel == null) {
      return null;
    } else {
      HeapSelection state = currentPanel.getDetail();
      currentPanel.onDetailChanged(state);
      return state;
    }
  }

  /**
   * Runs resetAction on all fourteen views; true also clears their selections.
   */
  public void resetCurrentAction(boolean clearSelection) {
    this.forEachView((view) -> {
      view.resetAction(clearSelection);
    });
  }

  /**
   * Clears every view's selection, clears the steps panel and removes the groups panel; the
   * selection-steps pane stays as it is.
   */
  public void showHomeView() {
    this.resetCurrentAction(true);
    (this.selectionSteps).clearSteps();
    this.hideBottomPane();
  }

  /**
   * Disables every view's controls, then calls createBoxPanel on the references view through
   * withValue.
   */
  public void hideSelectionView() {
    this.setControlsEnabled(false);
    this.referencesView.withValue(ReferencesView::createBoxPanel);
  }

  public void showSelectionView() {
    this.setControlsEnabled(true);
  }

  /**
   * Covers the LazyValue holders of all fourteen keys, including notice panels, through
   * ObservableValue.forEachValue.
   */
  private void forEachView(Consumer<ObjectSetPanel> action) {
    ObservableValue.forEachValue(this.viewsByKey.values(), action);
  }
}
