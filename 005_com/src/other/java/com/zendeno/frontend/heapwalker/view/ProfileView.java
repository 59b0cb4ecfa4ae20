/*
 * Hosts the heap walker's view area: seven tab actions, a navigation bar over them, and fourteen
 * lazily created panels keyed by page string, shown one at a time by a CardLayout inside a
 * vertical JideSplitPane. showPage closes the old panel, may record an undo step, attaches the new
 * panel on its first showing, flips the card and selects the matching tab. The group panel on the
 * left and the selection-steps pane at the bottom are inserted and removed on demand, with divider
 * positions saved and restored around each change. Most public setters forward results to the
 * panel that owns them.
 */
package com.zendeno.frontend.heapwalker.view;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.LazyHolder;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.welneria.framework.gui.popup.ContextMenu;
import com.welneria.framework.listener.ListenerUtils;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.SortType;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.protocol.request.params.ObjectTagParams;
import com.zendeno.core.snapshot.BooleanListResult;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ItemListResult;
import com.zendeno.core.snapshot.ListMessage;
import com.zendeno.core.snapshot.LongMessage;
import com.zendeno.core.snapshot.PagedList;
import com.zendeno.core.protocol.snapshot.failure.FailureDetail;
import com.zendeno.core.protocol.snapshot.failure.FailureResponse;
import com.zendeno.core.protocol.snapshot.failure.NodeBatch;
import com.zendeno.core.response.failure.NodeCollection;
import com.zendeno.core.util.collections.primitive.SampleCounterImpl;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.memory.heapwalker.BiggestObjectsData;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerUndoManager;
import com.zendeno.frontend.heap.selection.HeapWalkerView;
import com.zendeno.frontend.heap.selection.SelectionStepsPanel;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.memory.heapwalker.steps.DescriptionStep;
import com.zendeno.frontend.k.c.b.views.AllocationsViewAction;
import com.zendeno.frontend.k.c.b.views.BiggestObjectsViewAction;
import com.zendeno.frontend.k.c.b.views.ChronoViewAction;
import com.zendeno.frontend.k.c.b.views.ClassesViewAction;
import com.zendeno.frontend.k.c.b.views.GraphViewAction;
import com.zendeno.frontend.k.c.b.views.InspectionsViewAction;
import com.zendeno.frontend.k.c.b.views.ReferencesViewAction;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.k.c.b.groups.InspectionGroupsPanel;
import com.zendeno.frontend.heapwalker.views.AllocationController;
import com.zendeno.frontend.heapwalker.views.BiggestObjectsView;
import com.zendeno.frontend.heapwalker.views.ChronoView;
import com.zendeno.frontend.memory.heapwalker.views.ClassesView;
import com.zendeno.frontend.memory.heapwalker.views.ExternalSnapshotNoticeTab;
import com.zendeno.frontend.memory.heapwalker.views.GraphNoticeTab;
import com.zendeno.frontend.memory.heapwalker.views.GraphTab;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.heapwalker.views.RetainedSizeNoticeTab;
import com.zendeno.frontend.heapwalker.views.SelectionNoticeTab;
import com.zendeno.frontend.allocation.view.AllocationViewType;
import com.zendeno.frontend.memory.heapwalker.views.chrono.NoChronoNoticeTab;
import com.zendeno.frontend.references.view.ReferenceViewType;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;

import java.awt.CardLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that encapsulates the whole view specific interface elements, containing the selection bar and
 * the view panel.
 */
public class ProfileView extends HeapWalkerView {
  /**
   * Key of the home page.
   */
  public static final String HOME_PAGE_KEY = "home";

  /**
   * Component name of the split pane.
   */
  public static final String GROUP_SPLIT_PANE_NAME = "groupSplitPane";

  /**
   * A negative value is an offset from the split pane's bottom edge, which showBottomPane turns
   * into an absolute position. For example, a height of 600 gives 470, and a height of 200 gives
   * max(100, 70) = 100.
   */
  private static final int DEFAULT_BOTTOM_DIVIDER = -130;
  /**
   * Pixel position of the group panel's divider, used by showGroups until hideLeftPane saves a
   * positive location of its own.
   */
  private static final int DEFAULT_LEFT_DIVIDER = 200;

  /**
   * Holds one proportion for the single divider of a two-pane layout; updateSplitProportions picks
   * between this and the next array by leftPane.isShowing().
   */
  private static final double[] PROPORTIONS_LEFT_SHOWN = new double[] { 3 / 4d };
  private static final double[] PROPORTIONS_LEFT_HIDDEN = new double[] { 3 / 4d };
  /**
   * Three panes have two dividers, so two proportions: the left group panel gets one fifth and the
   * content three fifths, leaving one fifth for the selection steps.
   */
  private static final double[] PROPORTIONS_THREE_PANES = new double[] { 1 / 5d, 3 / 5d };

  /**
   * Main panels, one per tab; each holder is given a supplier that constructs its panel with this
   * ProfileView, and the getters below return holder.get().
   */
  private LazyHolder<ClassesView> classesView;
  private LazyHolder<AllocationController> allocationsView;
  private LazyHolder<BiggestObjectsView> biggestObjectsView;
  private LazyHolder<ReferencesTab> referencesView;
  private LazyHolder<ChronoView> chronoView;
  private LazyHolder<InspectionsTab> inspectionsView;
  private LazyHolder<GraphTab> graphView;

  /**
   * Notice panels shown in place of a main panel. The two SelectionNoticeTab holders and the two
   * ExternalSnapshotNoticeTab holders are separate because each is a distinct card with its own
   * key, and a Swing component can sit in only one container.
   */
  private LazyHolder<GraphNoticeTab> graphNoticeView;
  private LazyHolder<SelectionNoticeTab> referencesSelectionNoticeView;
  private LazyHolder<SelectionNoticeTab> chronoSelectionNoticeView;
  private LazyHolder<NoChronoNoticeTab> noChronoNoticeView;
  private LazyHolder<ExternalSnapshotNoticeTab> allocationsExternalSnapshotNoticeView;
  private LazyHolder<ExternalSnapshotNoticeTab> chronoExternalSnapshotNoticeView;
  private LazyHolder<RetainedSizeNoticeTab> biggestObjectsRetainedSizeNoticeView;

  /**
   * Tab actions created in initTabs; NavigationBar lists them through the getFirstTab to
   * getSeventhTab getters, and showPage matches page keys against their keys.
   */
  private ClassesViewAction firstTab;
  private AllocationsViewAction secondTab;
  private BiggestObjectsViewAction thirdTab;
  private ReferencesViewAction fourthTab;
  private ChronoViewAction fifthTab;
  private InspectionsViewAction sixthTab;
  private GraphViewAction seventhTab;
  /**
   * The same seven actions as an array in tab order, used by setTabsEnabled and by the tab lookup
   * in showPage.
   */
  private ViewAction[] tabs;

  /**
   * The split pane holding the group panel, the view panels and the selection steps.
   */
  private JideSplitPane splitPane;

  /**
   * The panel actually managing the detail panels for each view.
   */
  private JPanel contentPanel;
  /**
   * Layout of contentPanel; showPage adds each card under its page key and shows it by that key.
   */
  private CardLayout cardLayout;

  /**
   * A left pane holding the view groups.
   */
  private InspectionGroupsPanel leftPane;

  /**
   * The horizontal navigation bar.
   */
  private NavigationBar navigationBar;

  /**
   * The session model displayed in the split layout.
   */
  private SelectionStepsPanel sessionModel;

  /**
   * A scroll pane wrapped around the session model.
   */
  private ScrollPane bottomScrollPane;

  /**
   * Last positive divider positions, saved when a pane is removed and reapplied when it is added
   * back.
   */
  private int bottomDividerLocation = DEFAULT_BOTTOM_DIVIDER;
  private int leftDividerLocation = DEFAULT_LEFT_DIVIDER;

  /**
   * The current panel key displayed in the contentPanel.
   */
  private String currentPageKey = HOME_PAGE_KEY;

  /**
   * A map mapping view page keys to the corresponding views.
   */
  private Map<Object, LazyHolder<? extends BaseViewPanel>> viewsByKey = new HashMap<Object, LazyHolder<? extends BaseViewPanel>>();

  /**
   * Views that have not been added to the content panel yet.
   */
  private Map<Object, LazyHolder<? extends BaseViewPanel>> detachedViews = new HashMap<Object, LazyHolder<? extends BaseViewPanel>>();

  /**
   * initTabs must run before initViews, because the NavigationBar constructed there reads the tab
   * fields. initViews must run before initLayout, which registers the holders it creates under
   * their page keys.
   */
  public ProfileView(DescriptionContext walker) {
    super(walker);
    initTabs();
    initViews();
    initLayout();
  }

  /**
   * @return the currently visible view.
   */
  public BaseViewPanel currentView() {
    // currentPageKey starts as HOME_PAGE_KEY, which is never registered in viewsByKey, so this
    // returns null until showPage has switched to a registered key.
    LazyHolder<? extends BaseViewPanel> holder = viewsByKey.get(currentPageKey);
    if(holder != null) {
      return holder.get();
    } else {
      return null;
    }
  }

  public void refreshCurrentView() {
    BaseViewPanel view = currentView();
    if(view != null) {
      view.updateSettings();
    }
  }

  @Override
  public MenuItemSource getPrimaryMenuSource() {
    BaseViewPanel view = currentView();
    if(view == null) {
      return null;
    } else {
      return view.getPrimaryBar();
    }
  }

  @Override
  public MenuItemSource getSecondaryMenuSource() {
    BaseViewPanel view = currentView();
    if(view == null) {
      return null;
    } else {
      return view.getSecondaryBar();
    }
  }

  /**
   * Enables or disables the tabs.
   */
  public void setTabsEnabled(boolean enabled) {
    // Covers all seven tab actions; the panels themselves are enabled separately through
    // updateEnabled.
    for (ViewAction tab : tabs) {
      tab.setEnabled(enabled);
    }
  }

  public ClassesView getClassesView() {
    return classesView.get();
  }

  public AllocationController getAllocationsView() {
    return allocationsView.get();
  }

  public BiggestObjectsView getBiggestObjectsView() {
    return biggestObjectsView.get();
  }

  public ReferencesTab getReferencesView() {
    return referencesView.get();
  }

  public InspectionsTab getInspectionsView() {
    return inspectionsView.get();
  }

  public ChronoView getChronoView() {
    return chronoView.get();
  }

  public GraphTab getGraphView() {
    return graphView.get();
  }

  public NavigationBar getNavigationBar() {
    return navigationBar;
  }

  public SelectionStepsPanel getSessionModel() {
    return sessionModel;
  }

  public ClassesViewAction getFirstTab() {
    return firstTab;
  }

  public AllocationsViewAction getSecondTab() {
    return secondTab;
  }

  public BiggestObjectsViewAction getThirdTab() {
    return thirdTab;
  }

  public ReferencesViewAction getFourthTab() {
    return fourthTab;
  }

  public ViewAction getFifthTab() {
    return fifthTab;
  }

  public InspectionsViewAction getSixthTab() {
    return sixthTab;
  }

  public GraphViewAction getSeventhTab() {
    return seventhTab;
  }

  /**
   * @see ClassesView#setClassData
   */
  public void setClassData(ClassData[] classData) {
    // The setters from here to showAllocationOverview hand server results unchanged to the panel
    // that handles them, obtained through its holder; none of them switches the visible page.
    getClassesView().setClassData(classData);
  }

  /**
   * @see ClassesView#setItemList
   */
  public void setItemList(ItemListResult list) {
    getClassesView().setItemList(list);
  }

  /**
   * @see AllocationController#setList
   */
  public void setAllocationList(ListMessage list) {
    getAllocationsView().setList(list);
  }

  /**
   * @see AllocationController#setLongValue
   */
  public void setAllocationValue(LongMessage value) {
    getAllocationsView().setLongValue(value);
  }

  /**
   * @see GraphTab#setBooleanList
   */
  public void setBooleanList(BooleanListResult result) {
    getGraphView().setBooleanList(result);
  }

  /**
   * @see ReferencesTab#setNodes
   */
  public void setNodes(NodeCollection nodes) {
    getReferencesView().setNodes(nodes);
  }

  /**
   * @see ReferencesTab#setNodeBatch
   */
  public void setNodeBatch(NodeBatch result) {
    getReferencesView().setNodeBatch(result);
  }

  /**
   * @see ReferencesTab#setFailure
   */
  public void setFailure(FailureResponse response) {
    getReferencesView().setFailure(response);
  }

  /**
   * @see ReferencesTab#setFailureDetail
   */
  public void setFailureDetail(FailureDetail detail) {
    getReferencesView().setFailureDetail(detail);
  }

  /**
   * @see ReferencesTab#showHeapItems
   */
  public void showHeapItems(List<HeapItem> items, SortType sortType, boolean sortDescending) {
    getReferencesView().showHeapItems(items, sortType, sortDescending);
  }

  /**
   * @see ChronoView#setPagedList
   */
  public void setPagedList(PagedList result) {
    getChronoView().setPagedList(result);
  }

  /**
   * @see BiggestObjectsView#setListing
   */
  public void setListing(BiggestObjectsData.Listing listing) {
    getBiggestObjectsView().setListing(listing);
  }

  /**
   * @see AllocationController#showAllocation
   */
  public void showAllocation(AllocationTreeNode allocationNode, AggregationLevel aggregationLevel, TrackingSet selectedTrackingSet, boolean recompute) {
    getAllocationsView().showAllocation(allocationNode, aggregationLevel, selectedTrackingSet, recompute);
  }

  /**
   * @see AllocationController#showAllocationDetail
   */
  public void showAllocationDetail(AllocationTreeNode allocationNode, AggregationLevel aggregationLevel, TrackingSet selectedTrackingSet) {
    getAllocationsView().showAllocationDetail(allocationNode, aggregationLevel, selectedTrackingSet);
  }

  /**
   * @see AllocationController#showAllocationOverview
   */
  public void showAllocationOverview(AllocationTreeNode allocationNode, AggregationLevel aggregationLevel, TrackingSet selectedTrackingSet) {
    getAllocationsView().showAllocationOverview(allocationNode, aggregationLevel, selectedTrackingSet);
  }

  /**
   * Resets the views and the selection steps and hides the group pane.
   */
  public void reloadSession() {
    // notifyDataChanged(true) reaches every registered panel, not only the one on screen, before
    // the selection steps are cleared.
    notifyDataChanged(true);
    sessionModel.clearSteps();
    hideLeftPane();
  }

  public void notifyDataChanged(boolean changed) {
    // Broadcasts to each holder registered in viewsByKey, visible or not, including the notice
    // panels.
    forEachView(view -> view.onDataChanged(changed));
  }

  public void showAllocationsNotice() {
    // Disables every panel before calling onStart on each; showChronoNotice does the reverse,
    // enabling them and calling onBuilt.
    updateEnabled(false);
    forEachView(BaseViewPanel::onStart);
  }

  public void showChronoNotice() {
    updateEnabled(true);
    forEachView(BaseViewPanel::onBuilt);
  }

  /**
   * Updates the view based on the profile state.
   */
  public synchronized void onSettingsChanged(SettingsChangeEvent event) {
    // Every panel sees the event before the bottom pane is shown or hidden to match the walker's
    // split-layout flag; synchronized keeps concurrent settings events on this view from
    // interleaving.
    forEachView(component -> component.onEvent(event));
    updateSplitLayout();
  }

  public String getCurrentPageKey() {
    return currentPageKey;
  }

  public StepMarker takeCurrentViewState() {
    BaseViewPanel view = currentView();
    if(view == null) {
      return null;
    } else {
      // The selection is read and passed back to the same view's onSelectionChanged before being
      // returned; null is returned when no page is shown yet.
      StepMarker step = view.getCurrentSelection();
      view.onSelectionChanged(step);
      return step;
    }
  }

  public boolean setClassKeysAndCheck(ClassOrArrayKey[] classKeys) {
    return getClassesView().setClassKeys(classKeys);
  }

  /**
   * Tags the given objects, switches to the outgoing references and adds a selection step for them.
   */
  public void showTaggedObjects(DescriptionContext.TaggedObject[] objects, String description) {
    // Collects the objects' indexes for the tag request and their IDs for the step description.
    SampleCounterImpl objectSet = new SampleCounterImpl();
    List<String> ids = new ArrayList<>();
    for (DescriptionContext.TaggedObject object : objects) {
      objectSet.add(object.getIndex());
      ids.add(String.valueOf(object.getId()));
    }
    DescriptionContext walker = getWalker();
    // The tag request applies to the walker's current selection set.
    ObjectTagParams params = new ObjectTagParams(walker.getSelectionModel().getCurrentSet(), objectSet, ObjectTagParams.Mode.TAG);
    walker.showView(fourthTab);
    getReferencesView().setViewType(ReferenceViewType.OUTGOING);
    // Appends the ID list to the description. One object with ID 12 gives ", ID {12:b}", IDs 3 and
    // 7 give ", IDs {3,7:b}", and an empty array gives ", IDs {:b}".
    StringBuilder builder = new StringBuilder();
    builder.append(", ");
    builder.append(ids.size() == 1 ? "ID" : "IDs");
    builder.append(" {");
    builder.append(String.join(",", ids));
    builder.append(":b}");
    walker.addSelectionStep(params, new DescriptionStep(description + builder, walker));
  }

  public void showPage(String key, boolean updateStatusLine, boolean openDialog, StepMarker selectedStep) {
    // Navigation is refused while the current panel is waiting; the bar is set back to the tab
    // that is still current instead.
    if(!navigationBar.isNavigationEnabled()) {
      navigationBar.reselectCurrent();
      return;
    }
    BaseViewPanel oldView = currentView();
    if(oldView != null) {
      // onClose runs on the outgoing panel before its selection is taken for the undo record
      // below.
      oldView.onClose();
    }

    BaseViewPanel view;
    DescriptionContext walker = getWalker();
    // Busy state is sampled before the switch; endBusy later runs only when the walker was not
    // busy on entry.
    boolean waiting = getWalker().isBusy();
    // When updateStatusLine is false, the switch is recorded as an undoable screen edit to key. It
    // starts from the current page, or from the home page while screen edits are allowed, and
    // carries the outgoing panel's selection. takeCurrentViewState must run here, before
    // currentPageKey changes.
    if(!updateStatusLine) {
      HeapWalkerUndoManager undoManager = walker.getUndoManager();
      walker.getUndoManager().addScreenEdit(
              undoManager.isScreenEditAllowed() ? HOME_PAGE_KEY : currentPageKey,
              takeCurrentViewState(),
              key
      );
      walker.getHistoryButton().setEnabled(true);
    }
    // With openDialog set, every panel is notified with changed = false before the new panel
    // initialises.
    if(openDialog) {
      notifyDataChanged(false);
    }

    // key must be registered in viewsByKey; for an unknown key, get(key) returns null and this
    // line throws a NullPointerException.
    view = viewsByKey.get(key).get();

    // currentPageKey is updated before onInit, onRefresh and refreshAfterSwitch, because
    // refreshAfterSwitch finds the panel through currentView().
    currentPageKey = key;
    view.onInit();
    view.onRefresh(selectedStep);
    refreshAfterSwitch();

    // Each panel joins contentPanel only on its first showing, under its page key, and is then
    // dropped from detachedViews so it is never added twice. It has to be added before
    // cardLayout.show, which does nothing for a name with no component.
    LazyHolder<? extends BaseViewPanel> holder = detachedViews.get(key);
    if(holder != null) {
      detachedViews.remove(key);
      contentPanel.add(holder.get(), key);
    }

    cardLayout.show(contentPanel, key);
    if(!waiting) {
      walker.endBusy();
    }

    // Selects the first tab whose key equals key, or key minus one of the notice suffixes, or
    // whose own notice key equals key. For example, "chronoselectionNotice" selects a tab keyed
    // "chrono"; when nothing matches, no tab is selected.
    for (ViewAction action : tabs) {
      String tabKey = action.getKey();
      if(key.equals(tabKey) ||
              key.equals(tabKey + "selectionNotice") || key.equals(tabKey + "retainedSizeNotice") ||
              key.equals(tabKey + "externalSnapshotNotice") ||
              key.equals(action.getNoticeKey())) {
        navigationBar.selectAction(action);
        break;
      }
    }
  }

  public void refreshAfterSwitch() {
    BaseViewPanel currentView = currentView();
    // General settings are shown only when there is a current panel and the application is not in
    // silent mode.
    if(currentView != null && isSwitchAllowed()) {
      currentView.showGeneralSettings();
    }
  }

  protected boolean isSwitchAllowed() {
    return !FrontendApplication.getInstance().isSilent();
  }

  /**
   * Displays the session model if splitting is activated. Otherwise hides the session model.
   *
   */
  public void refreshSplitLayout() {
    // Unlike updateSplitLayout, this does nothing until a page has been shown. It also stores the
    // split flag in the probe layout settings and saves the configuration asynchronously.
    if (currentView() != null) {
      boolean splitLayout = getWalker().isSplitLayout();

      if (splitLayout) {
        showBottomPane();
      } else {
        hideBottomPane();
      }

      ConfigManager.getInstance().getProbeConfig().getLayoutSettings().setSplitLayout(splitLayout);
      ConfigManager.getInstance().saveAsync();
    }
  }

  @Override
  public void onHide() {
    super.onHide();
    // After the superclass hook, the bottom pane is brought in line with the split flag and the
    // current panel is refreshed with no selected step.
    updateSplitLayout();
    BaseViewPanel currentView = currentView();
    if(currentView != null) {
      currentView.onRefresh(null);
    }
    getWalker().refreshLayout();
  }

  @Override
  protected void onActivate() {
    getWalker().resetState();
    getWalker().refreshLayout();
  }

  // -------------------------------------
  //   Initialization
  // -------------------------------------

  /**
   * Init all the view tabs.
   */
  private void initTabs() {
    /**
     * The first tab is the classes view.
     */
    firstTab = new ClassesViewAction(this);

    /**
     * The second tab displays allocations.
     */
    secondTab = new AllocationsViewAction(this);

    /**
     * The third tab is the biggest objects tab.
     */
    thirdTab = new BiggestObjectsViewAction(this);

    /**
     * The fourth tab is the references view.
     */
    fourthTab = new ReferencesViewAction(this);

    /**
     * The fifth tab is the time chart view.
     */
    fifthTab = new ChronoViewAction(this);

    /**
     * The sixth tab is the inspections view.
     */
    sixthTab = new InspectionsViewAction(this);

    /**
     * The last, seventh tab is the graph view.
     */
    seventhTab = new GraphViewAction(this);

    // Array order matches NavigationBar.getActions, first to seventh.
    tabs = new ViewAction[] {
            firstTab, secondTab, thirdTab, fourthTab,
            fifthTab, sixthTab, seventhTab
    };
  }

  /**
   * One time init of all the interface components used in this panel.
   */
  private void initViews() {
    // A zero minimum size lets the split pane dividers shrink the card panel completely.
    contentPanel = new JPanel(cardLayout = new CardLayout());
    contentPanel.setMinimumSize(SwingUtils.ZERO_SIZE);

    // Created after initTabs, so the bar's actions can be read from the tab getters.
    navigationBar = new NavigationBar(this);

    // Only suppliers are stored here; nothing is added to contentPanel until showPage attaches a
    // panel.
    classesView = new LazyHolder<>(() -> new ClassesView(this));

    allocationsView = new LazyHolder<>(() -> new AllocationController(this));

    biggestObjectsView = new LazyHolder<>(() -> new BiggestObjectsView(this));

    referencesView = new LazyHolder<>(() -> new ReferencesTab(this));

    chronoView = new LazyHolder<>(() -> new ChronoView(this));

    inspectionsView = new LazyHolder<>(() -> new InspectionsTab(this));

    graphView = new LazyHolder<>(() -> new GraphTab(this));

    graphNoticeView = new LazyHolder<>(() -> new GraphNoticeTab(this));

    referencesSelectionNoticeView = new LazyHolder<>(() -> new SelectionNoticeTab(this));

    chronoSelectionNoticeView = new LazyHolder<>(() -> new SelectionNoticeTab(this));

    noChronoNoticeView = new LazyHolder<>(() -> new NoChronoNoticeTab(this));

    allocationsExternalSnapshotNoticeView = new LazyHolder<>(() -> new ExternalSnapshotNoticeTab(this));

    chronoExternalSnapshotNoticeView = new LazyHolder<>(() -> new ExternalSnapshotNoticeTab(this));

    biggestObjectsRetainedSizeNoticeView = new LazyHolder<>(() -> new RetainedSizeNoticeTab(this));

    // The selection steps sit in a scroll pane that enters the split pane only through
    // showBottomPane.
    sessionModel = new SelectionStepsPanel(getWalker());
    bottomScrollPane = new ScrollPane(sessionModel);
    bottomScrollPane.setBackground(SwingUtils.getControlBackgroundColor());
    // Gives the scroll pane a 2-pixel top gap above the look-and-feel scroll pane border.
    ComponentHelper.configure(
            bottomScrollPane,
            pane -> {
              pane.setBorder(BorderFactory.createCompoundBorder(
                      BorderFactory.createEmptyBorder(2, 0, 0, 0),
                      UIManager.getBorder("ScrollPane.border")
              ));
            }
    );
    bottomScrollPane.getViewport().setBackground(getBackground());

    // The group panel is created here but joins the split pane only through showGroups.
    leftPane = new InspectionGroupsPanel(getWalker());

    // The split pane starts with the card panel as its only pane, so getPaneCount() is 1 until a
    // side pane is shown.
    splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
    splitPane.addPane(contentPanel);
    splitPane.setContinuousLayout(true);
    splitPane.setOpaque(true);
    splitPane.setBackground(SwingUtils.getControlBackgroundColor());
    splitPane.setName(ProfileView.GROUP_SPLIT_PANE_NAME);
  }

  private void initLayout() {
    // Three wrapped rows in one growing column: the navigation bar, a separator after a 5-pixel
    // gap, and the split pane taking the remaining height.
    setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.CENTER) + ", wrap",
            "[grow]",
            "[]5" +
                    "[]" +
                    "[grow]"
    ));

    // Notice keys are a main view key joined with "selectionNotice", "externalSnapshotNotice" or
    // "retainedSizeNotice", the suffixes showPage tests when choosing the tab to highlight.
    viewsByKey.put("classes", classesView);
    viewsByKey.put("allocations", allocationsView);
    viewsByKey.put("biggestObjects", biggestObjectsView);
    viewsByKey.put("references", referencesView);
    viewsByKey.put("chrono", chronoView);
    viewsByKey.put("inspections", inspectionsView);
    viewsByKey.put("graph", graphView);
    viewsByKey.put("graphNotice", graphNoticeView);
    viewsByKey.put("referencesselectionNotice", referencesSelectionNoticeView);
    viewsByKey.put("chronoselectionNotice", chronoSelectionNoticeView);
    viewsByKey.put("noChronoNotice", noChronoNoticeView);
    viewsByKey.put("allocationsexternalSnapshotNotice", allocationsExternalSnapshotNoticeView);
    viewsByKey.put("chronoexternalSnapshotNotice", chronoExternalSnapshotNoticeView);
    viewsByKey.put("biggestObjectsretainedSizeNotice", biggestObjectsRetainedSizeNoticeView);
    // Every registered holder starts detached; showPage attaches each one on its first showing.
    detachedViews.putAll(viewsByKey);

    add(navigationBar);
    add(SwingUtils.horizontalSeparator(), "growx");
    add(splitPane, "grow");
  }

  // -------------------------------------
  //   View Management
  // -------------------------------------

  /**
   * Enables or disables all views.
   *
   * @param enable True if the views should be enabled.
   */
  private void updateEnabled(boolean enable) {
    forEachView(view -> view.updateEnabled(enable));
  }

  /**
   * Displays the session model if splitting is activated. Otherwise hides the session model.
   */
  public void updateSplitLayout() {
    // Runs whether or not a page is shown and leaves the saved configuration untouched.
    boolean splitLayout = getWalker().isSplitLayout();
    if (splitLayout) {
      showBottomPane();
    } else {
      hideBottomPane();
    }
  }

  /**
   * Stops the progress bar.
   */
  public void clearCurrentSelection() {
    BaseViewPanel currentView = currentView();
    if(currentView != null) {
      currentView.stopProgress();
    }
  }

  /**
   * Starts the progress bar.
   */
  public void refreshCurrentTable() {
    BaseViewPanel currentView = currentView();
    if(currentView != null) {
      currentView.startProgress();
    }
  }

  public void resetCurrentView() {
    BaseViewPanel currentView = currentView();
    if(currentView != null) {
      // Only the current panel is detached and re-enabled; other panels keep their state.
      currentView.onDetach();
      currentView.updateEnabled(true);
    }
  }

  public boolean isCurrentViewLocked() {
    BaseViewPanel view = currentView();
    if(view != null) {
      // With no current panel this reports unlocked, which keeps NavigationBar's navigation
      // enabled.
      return view.isWaiting();
    } else {
      return false;
    }
  }

  public void setProgress(ProgressInfo progressEvent) {
    BaseViewPanel currentView = currentView();
    if(currentView != null) {
      currentView.setProgress(progressEvent);
    }
  }

  public void hideLeftPane() {
    // leftPane has splitPane as its parent exactly while it is one of its panes.
    if(leftPane.getParent() != splitPane) {
      return; // already hidden
    }
    int splitLocation = 0;
    // With three panes, divider 1 sits between content and selection steps. Once the left pane is
    // removed, that divider becomes index 0, so its position is saved now and reapplied there.
    if(splitPane.getPaneCount() == 3) {
      splitLocation = splitPane.getDividerLocation(1);
    }
    // Only a positive left divider is kept, so showGroups restores the last real width.
    int leftLocation = splitPane.getDividerLocation(0);
    if(leftLocation > 0) {
      leftDividerLocation = leftLocation;
    }

    // Proportional layout is switched off before a pane is removed; updateSplitProportions turns
    // it back on with proportions for the new pane count.
    splitPane.setProportionalLayout(false);
    splitPane.removePane(leftPane);
    updateSplitProportions();
    if(splitLocation != 0) {
      splitPane.setDividerLocation(0, splitLocation);
    }
  }

  public void showGroups(HeapDumpSetCollection groupSetCollection, ViewAction action) {
    // The panel's contents are refreshed even when it is already shown; a null collection leaves
    // them as they are.
    if(groupSetCollection != null) {
      leftPane.update(groupSetCollection, action);
    }
    if(leftPane.getParent() == splitPane) {
      return; // already shown
    }
    int splitLocation = 0;
    // With two panes and no left panel, divider 0 separates content and selection steps. After the
    // left panel is inserted at index 0, that divider becomes divider 1, where the saved position
    // is reapplied.
    if(splitPane.getPaneCount() == 2) {
      splitLocation = splitPane.getDividerLocation(0);
    }

    splitPane.setProportionalLayout(false);
    splitPane.insertPane(leftPane, 0);
    updateSplitProportions();
    // The left divider goes back to its saved or default position before resetToPreferredSizes is
    // called.
    splitPane.setDividerLocation(0, leftDividerLocation);
    splitPane.resetToPreferredSizes();

    if(splitLocation != 0) {
      splitPane.setDividerLocation(1, splitLocation);
    }
  }

  /**
   * Hides the session model.
   */
  private void hideBottomPane() {
    if (bottomScrollPane.getParent() == splitPane) {
      int splitLocation = 0;
      // With three panes, divider 0 borders the left group panel; it keeps that index after the
      // bottom pane is removed, and its position is restored there.
      if (splitPane.getPaneCount() == 3) {
        splitLocation = splitPane.getDividerLocation(0);
      }
      // The bottom divider is always the last one, at index count - 2: 1 with three panes, 0 with
      // two.
      int bottomLocation = splitPane.getDividerLocation(splitPane.getPaneCount() - 2);
      if (bottomLocation > 0) {
        bottomDividerLocation = bottomLocation;
      }

      splitPane.setProportionalLayout(false);
      splitPane.removePane(bottomScrollPane);
      updateSplitProportions();
      if (splitLocation != 0) {
        splitPane.setDividerLocation(0, splitLocation);
      }
    }
  }

  /**
   * Shows the session model.
   */
  private void showBottomPane() {
    if (bottomScrollPane.getParent() == splitPane) {
      return; // already shown
    }
    int splitLocation = 0;
    // With two panes and the bottom pane absent, those panes are the left panel and the content,
    // so divider 0 is saved and restored after the bottom pane is appended.
    if (splitPane.getPaneCount() == 2) {
      splitLocation = splitPane.getDividerLocation(0);
    }

    splitPane.setProportionalLayout(false);
    splitPane.addPane(bottomScrollPane);
    updateSplitProportions();
    // A negative saved location is measured from the bottom edge and becomes absolute here, at
    // least 100 pixels; after that the field stays positive.
    if (bottomDividerLocation < 0) {
      bottomDividerLocation = Math.max(100, splitPane.getSize().height + bottomDividerLocation);
    }
    splitPane.setDividerLocation(splitPane.getPaneCount() - 2, bottomDividerLocation);

    if (splitLocation != 0) {
      splitPane.setDividerLocation(0, splitLocation);
    }
  }

  private void updateSplitProportions() {
    int count = splitPane.getPaneCount();
    // A single pane has no dividers, so proportional layout stays off.
    if(count == 1) {
      splitPane.setProportionalLayout(false);
    } else {
      splitPane.setProportionalLayout(true);
      if (count == 2) {
        // isShowing() requires the left panel to be displayed on screen, not only added to the
        // split pane.
        if (leftPane.isShowing()) {
          splitPane.setProportions(PROPORTIONS_LEFT_SHOWN);
        } else {
          splitPane.setProportions(PROPORTIONS_LEFT_HIDDEN);
        }
      } else {
        splitPane.setProportions(PROPORTIONS_THREE_PANES);
      }
    }

    // Every layout change ends with onStop on the current panel.
    BaseViewPanel currentView = currentView();
    if(currentView != null) {
      currentView.onStop();
    }
  }

  public void hideLeftPaneIfShowing() {
    // Resets the group panel's contents only when it is on screen; unlike hideLeftPane, it does
    // not remove the panel from the split pane.
    if(leftPane.isShowing()) {
      leftPane.reset();
    }
  }

  @Override
  public JComponent getComponent() {
    BaseViewPanel currentView = currentView();
    if(currentView != null) {
      // Returns the current panel's object-set component, or null before any page is shown.
      return currentView.getObjectSet().getComponent();
    } else {
      return null;
    }
  }

  public ReferenceViewType getDefaultReferenceMode() {
    // The first ReferenceViewType constant is passed to selectOrDefault as the default;
    // getAllocationsFilter does the same with AllocationViewType.
    return referencesView.selectOrDefault(ReferenceViewType.values()[0], ReferencesTab::getViewType);
  }

  public AllocationViewType getAllocationsFilter() {
    return allocationsView.selectOrDefault(AllocationViewType.values()[0], AllocationController::getViewType);
  }

  // -------------------------------------
  //   Util
  // -------------------------------------

  private void forEachView(Consumer<BaseViewPanel> consumer) {
    // ListenerUtils.forEach walks the holders of all fourteen registered keys, not only the
    // visible page.
    ListenerUtils.forEach(viewsByKey.values(), consumer);
  }

  public ContextMenu createPopup(MouseEvent e) {
    BaseViewPanel view = currentView();
    if(view != null) {
      // The popup comes from the current panel; null is returned when no page is shown.
      return view.createPopup(e);
    }
    return null;
  }

  public void showSettingsTab(HeapWalkerSettingsPanel.SettingsTab type) {
    // Each panel the walker iterates must be a HeapWalkerSettingsPanel, because the cast throws a
    // ClassCastException for any other type.
    getWalker().forEachPanel(panel -> ((HeapWalkerSettingsPanel)panel).showTab(type));
  }
}
