/*
 * Shows per-class instance statistics of a memory section either as a flat table or, at package
 * aggregation, as a tree table of package groups with class children. refreshView copies the
 * subclass's object set, groups it at the level picked in the aggregation selector, loads it into
 * the matching card and then calls the onRefreshed hook. setLiveMode switches both models between
 * live totals and totals that leave out excluded objects and tracked packages. Actions are built
 * in initializeModel before the base initialization, the level selector and filter panel in
 * initTable, and their listeners in setupListeners.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.jidesoft.grid.Row;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.view.settings.ClassMonitorViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.views.options.ObjectScope;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.InstanceStats;
import com.zendeno.core.model.ItemGroup;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CommandLine;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.AbstractSortSettingsPanel;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.ui.view.ViewGroup;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.d.b.grid.TreeHost;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.views.SectionView;
import com.zendeno.frontend.toolbar.actions.FreezeAction;
import com.zendeno.frontend.actions2.AddToClassTrackerAction;
import com.zendeno.frontend.actions2.MarkCurrentValuesAction;
import com.zendeno.frontend.actions2.RemoveMarkAction;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;
import com.zendeno.frontend.allocation3.AllocationTreeNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractAggregationView<M extends ClassAllocationModel> extends TreeHost<FrontendContext, InstanceStats, M> implements ItemGroup.TableModelFactory, ColumnDataSource,
              ViewState, MarkView, SectionView, ActionListener {

  /**
   * Console option name; when true at package aggregation, applyProperties expands every tree row
   * after the refresh.
   */
  private static final String EXPAND_PACKAGES = "expandpackages";
  private ShowSourceAction drillDownAction;
  private ShowBytecodeAction detailAction;
  private MarkCurrentValuesAction groupAction;
  private RemoveMarkAction liveObjectsAction;
  private ShowInHeapWalkerAction gcRecordingAction;
  private AddToClassTrackerAction liveAndGcAction;
  private FreezeAction expandAction;
  private JPanel aggregationPanel;
  private AggregationLevelComboBox levelSelector;
  private FilterPanel filterPanel;
  /**
   * Always the opposite of the last setLiveMode argument; false until setLiveMode first runs.
   */
  private boolean livenessDisabled = false;

  public AbstractAggregationView(MemorySection section) {
    super(section);
  }

  /**
   * Rebuilds the root element; updateTableLayout calls it only while the expand action is not
   * frozen.
   */
  protected abstract void createRootElement();

  /**
   * Source set for refreshView, which copies it before grouping so the set may change while the
   * view refreshes.
   */
  protected abstract Set<ClassData> getObjects();

  /**
   * Consulted only when liveness is off, as the classes left out of the totals.
   */
  protected abstract Set<ClassData> getExcludedObjects();

  /**
   * Passed with each class tracking request that exportSelected creates.
   */
  protected abstract ObjectScope getTableSettings();

  /**
   * Liveness mode attached to each class tracking request that exportSelected creates.
   */
  protected abstract LivenessMode getViewMode();

  /**
   * Builds an empty model through newModel and fills it with the given list via initModel;
   * createTableModel uses it too, so group member models are built the same way.
   */
  public M createModel(List<ClassData> list) {
    ClassAllocationModel model = (ClassAllocationModel) newModel();
    initModel((M) model, list);
    return (M) model;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only changes from the level selector trigger regrouping, and only while the view is showing.
    if (e.getSource() == levelSelector && isShowing()) {
      refreshView();
    }
  }

  @Override
  public void updateTableLayout() {
    super.updateTableLayout();
    // A frozen expand action keeps the current root element as it is.
    if (!expandAction.isFrozen()) {
      createRootElement();
    }
  }

  /**
   * Adds the selection to the class tracker: at package aggregation a selected group becomes a
   * filter on the package name, otherwise a filter on the single selected key; without a selection
   * nothing happens.
   */
  public void exportSelected() {
    ClassOrArrayKey sel = getSelectedObject();
    if (sel == null)
      return;
    ClassFilter f;
    if (getAggregationLevel() == AggregationLevel.PACKAGE && sel instanceof ItemGroup) {
      ItemGroup e = (ItemGroup) sel;
      f = new ClassFilter(e.getName((ClassDescLookup) null));
    } else {
      f = new ClassFilter(new ClassOrArrayKey[]{sel}, null);
    }
    getHost().getClassTrackerView().addTracking(f, getTableSettings(), getViewMode());
  }

  @Override
  public ViewPanel.ViewDataSource<? extends AbstractSortSettingsPanel> createDataSource() {
    return null;
  }

  @Override
  public synchronized void onDataUpdate(SettingsChangeEvent e) {
    super.onDataUpdate(e);
    ClassMonitorViewSettings settings = getSettingsSource().getClassViewSettings();
    // Only events named after the class view settings' identifier matter; a live session refreshes
    // the table and the grouping at once, any other session defers with refreshLater.
    if (settings != null && e.getName().equals(settings.getIdentifier())) {
      if (((FrontendContext) getFrontend()).getSessionState().isLive()) {
        refreshTable();
        refreshView();
      } else {
        refreshLater();
      }
    }
  }

  protected JPanel getAggregationPanel() {
    return aggregationPanel;
  }

  public boolean isLivenessDisabled() {
    return livenessDisabled;
  }

  public ShowSourceAction getDrillDownAction() {
    return drillDownAction;
  }

  public ShowBytecodeAction getDetailAction() {
    return detailAction;
  }

  @Override
  public MarkCurrentValuesAction getGroupAction() {
    return groupAction;
  }

  @Override
  public RemoveMarkAction getLiveObjectsAction() {
    return liveObjectsAction;
  }

  public ShowInHeapWalkerAction getGcRecordingAction() {
    return gcRecordingAction;
  }

  protected FreezeAction getExpandAction() {
    return expandAction;
  }

  public AddToClassTrackerAction getLiveAndGcAction() {
    return liveAndGcAction;
  }

  @Override
  protected void addCliOptions(List<CliOption> list) {
    super.addCliOptions(list);
    filterPanel.addFilterCliOptions(list);
    list.add(aggregationOption);
    // Registers the console options that applyProperties reads back: filter options, the
    // aggregation level and expandpackages.
    list.add(new CliOption(EXPAND_PACKAGES, "true|false", Messages2.getMessage("memory.expand.packages.help.console")));
  }

  @Override
  public boolean applyProperties(Properties props, ExportFormat format) {
    setApplyingProperties(true);
    if (!super.applyProperties(props, format))
      return false;
    // An aggregation value that cannot be parsed prints a console error and stops with false
    // before the filter properties are applied.
    if (!applyAggregationParam(props.getProperty("aggregation", null)))
      return false;
    if (!filterPanel.applyFilterProperties(props))
      return false;
    setApplyingProperties(false);
    // One regrouping after all properties are applied, using the new aggregation level.
    refreshView();
    // Expansion happens only at package aggregation and only when expandpackages is given as true;
    // it defaults to false.
    if (getAggregationLevel() == AggregationLevel.PACKAGE && getBooleanProperty(props, EXPAND_PACKAGES, false)) {
      // Pending updates are flushed first, then the expansion is queued on the event thread after
      // refreshView has queued its regrouping.
      SwingUtils.runUnchecked(() -> {
        resetExpansion();
        SwingUtils.runLater(() -> {
          TreeDataTable treeTable = getTable3();
          // getRowCount is read again on each pass, so rows revealed by expanding earlier rows are
          // visited and expanded as well.
          for (int i = 0; i < treeTable.getRowCount(); ++i) {
            treeTable.expandRow(i, true);
          }
        });
      });
    }
    return true;
  }

  protected void resetExpansion() {
    ((FrontendContext) getFrontend()).getRefreshManager().flushUpdates();
    // The empty task only waits until work already queued on the UI thread has run.
    SwingLafUtils.runAndWait(() -> {
    });
  }

  @Override
  public boolean hasTotalLineTable() {
    return true;
  }

  private boolean applyAggregationParam(String aggregationString) {
    AggregationLevel aggregationLevel = AggregationLevel.fromXmlValue(aggregationString);
    // A null level from fromXmlValue counts as invalid: the error names the given string and false
    // makes applyProperties stop.
    if (aggregationLevel != null) {
      levelSelector.setSelectedItem(aggregationLevel);
      return true;
    } else {
      CommandLine.printError(FrontendMessages.getMessage("aggregation.level.0.invalid.console", aggregationString));
      return false;
    }
  }

  @Override
  public String getKey() {
    ClassOrArrayKey sel = getSelectedObject();
    // Only a single class has a key; a group or an empty selection yields null, and the name comes
    // from the session's class description lookup.
    return sel != null && !(sel instanceof ItemGroup) ? sel.getName(((FrontendContext) getFrontend()).getClassDescLookup()) : null;
  }

  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getTooltip() {
    return null;
  }

  @Override
  public SessionConfig2 getDataType() {
    return ((FrontendContext) getFrontend()).getSessionConf();
  }

  @Override
  public void resetCursor() {
    super.resetCursor();
    updateActionStates(false);
  }

  protected void updateActionStates(boolean enable) {
    // In an offline session the group and expand actions stay disabled even when enable is true,
    // while the level selector follows enable alone.
    boolean frozen = ((FrontendContext) getFrontend()).getSessionState().isOffline();
    groupAction.setEnabled(!frozen && enable);
    levelSelector.setEnabled(enable);
    expandAction.setEnabled(!frozen && enable);
    setHasSelection(enable && getSelectedObject() != null);
  }

  @Override
  public void onResume() {
    super.onResume();
    expandAction.updateState();
  }

  @Override
  public void onActivate() {
    super.onActivate();
    // Each activation returns the view to live totals.
    setLiveMode(true);
  }

  @Override
  public void onClose() {
    super.onClose();
    filterPanel.shutdown();
  }

  public synchronized void refreshView() {
    // Regrouping runs as a deferred Swing task; the wait cursor appears only when the view is
    // visible and is cleared after the onRefreshed hook.
    SwingUtils.runLater(() -> {
      if (isShowing())
        ((FrontendContext) getFrontend()).getCursorManager().showWaitCursor(this);
      Set<ClassData> objects = getObjects();
      List<ClassData> sourceList = null;
      // the set may be modified concurrently, so copying is retried until it succeeds
      do {
        try {
          sourceList = new ArrayList<ClassData>(objects);
        } catch (ConcurrentModificationException ex) {
        }
      } while (sourceList == null);
      AggregationLevel aggregationLevel = getAggregationLevel();
      // This view is passed as the factory that builds each group's member model through
      // createTableModel.
      List newRows = ItemGroup.groupItems(sourceList, aggregationLevel, ((FrontendContext) getFrontend()).getClassDescLookup(), this);
      // Package level shows the tree card and reloads all rows; other levels replace the flat rows
      // and try to keep the selected class selected.
      if (aggregationLevel == AggregationLevel.PACKAGE) {
        showCard("treeTable");
        reloadRows(newRows, -1);
      } else {
        updateRows(newRows);
        showCard("table");
      }
      onRefreshed();
      clearWaitCursor();
    });
  }

  protected void onRefreshed() {
  }

  /**
   * Keeps the selected class selected across a row replacement: its data is looked up in the new
   * rows with indexOfRow, so a class at row 3 that is now at row 7 is reselected at 7, and if it
   * is gone the selection-dependent actions are disabled.
   */
  private void updateRows(List<? extends ClassData> newRows) {
    JTable table = getTable();
    ClassAllocationModel tm = (ClassAllocationModel) getTableModel();
    int row = table.getSelectedRow();
    ClassData selectedData = null;
    if (row > -1) {
      selectedData = tm.getClassData(row);
    }
    tm.setRows(newRows);
    if (selectedData != null) {
      int newRow = tm.indexOfRow((InstanceStats) selectedData);
      if (newRow > -1) {
        table.getSelectionModel().setSelectionInterval(newRow, newRow);
      } else {
        setHasSelection(false);
      }
    }
  }

  @Override
  protected Row createRow(Object object, M model) {
    ClassData data = (ClassData) object;
    ExpandableRow2 row = new ParentRow(data, model);
    if (data instanceof ItemGroup) {
      ItemGroup group = (ItemGroup) data;
      ClassAllocationModel subModel = (ClassAllocationModel) group.getMembersModel();
      for (Iterator iterator = subModel.getRows().iterator(); iterator.hasNext(); ) {
        ClassData member = (ClassData) iterator.next();
        row.addChild(new ChildRow(member, subModel));
      }
    }
    return row;
  }

  @Override
  public void setLiveMode(boolean live) {
    livenessDisabled = !live;
    MemorySection h = getHost();
    Set<ClassData> excluded = null;
    Set traced = null;
    if (!live) {
      excluded = new HashSet<ClassData>(getExcludedObjects());
      traced = new HashSet(h.getTrackedPackages());
    }
    // Extra rows are resynced before the tree totals, the data refresh and the flat totals run,
    // and the selection is restored last.
    onSelectionUpdated();
    getTreeModel5().updateTotals(live, excluded, traced);
    refreshData2();
    ((ClassAllocationModel) getTableModel()).updateTotals(live, excluded, traced);
    restoreSelection();
    liveObjectsAction.setEnabled(!live);
  }

  @Override
  public ClassOrArrayKey[] getSelectedObjects() {
    ClassOrArrayKey o = getSelectedObject();
    if (o == null)
      return null;
    return new ClassOrArrayKey[]{o};
  }

  @Override
  public AllocationTreeNode getRootNode() {
    return null;
  }

  @Override
  public boolean isExpandable() {
    return false;
  }

  @Override
  public AggregationLevel getAggregationLevel() {
    return levelSelector.getSelectedLevel();
  }

  @Override
  public AllocationTreeNode getDetailNode() {
    return null;
  }

  @Override
  public boolean isFilterable() {
    return false;
  }

  @Override
  public ProfileEvent getSnapshot() {
    return null;
  }

  @Override
  public ViewState.DisplayInfo getDisplayInfo() {
    return null;
  }

  @Override
  public TrackingSet getCurrentFilter() {
    return null;
  }

  @Override
  public boolean hasRowSummary() {
    return true;
  }

  @Override
  protected void initializeModel() {
    // All seven actions are built against this view before the base initialization continues.
    drillDownAction = new ShowSourceAction(getFrontend(), this);
    detailAction = new ShowBytecodeAction(getFrontend(), this);
    groupAction = new MarkCurrentValuesAction(this);
    liveObjectsAction = new RemoveMarkAction(this);
    gcRecordingAction = new ShowInHeapWalkerAction(this);
    liveAndGcAction = new AddToClassTrackerAction(this);
    expandAction = new FreezeAction(this);
    super.initializeModel();
  }

  @Override
  protected void initTable() {
    super.initTable();
    // The selector offers the host section's aggregation choices, and the filter panel works on
    // the same host.
    levelSelector = new AggregationLevelComboBox(false, getHost().getAggregationChoices());
    filterPanel = new FilterPanel(getHost());
    // Syncs the extra rows of both models once the table exists.
    onSelectionUpdated();
  }

  @Override
  protected void initLayout() {
    super.initLayout();
    // The aggregation panel goes above the content and the filter panel below; the aggregation
    // panel is kept in a field and exposed through getAggregationPanel.
    JPanel panel = getContentPanel();
    aggregationPanel = new JPanel(new BorderLayout());
    aggregationPanel.add(createAggregationPanel(), BorderLayout.CENTER);
    panel.add(aggregationPanel, BorderLayout.NORTH);
    panel.add(filterPanel, BorderLayout.SOUTH);
    applyBorder();
  }

  private JPanel createAggregationPanel() {
    // The layout wraps after its two columns, so each label and control pair from
    // addAggregationControls takes one row with the control growing.
    JPanel aggregationPanel = new JPanel(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP) + ", wrap", "[][grow]", "[]"));
    addAggregationControls(aggregationPanel);
    return aggregationPanel;
  }

  /**
   * Default controls are the level label and the selector; overrides can add more pairs to the
   * same panel.
   */
  protected void addAggregationControls(JPanel panel) {
    panel.add(new JLabel(FrontendMessages.getMessage("aggregation.level.label")));
    panel.add(levelSelector, "growx");
  }

  @Override
  protected void addToolbar(MenuBuilder menuBuilder) {
    super.addToolbar(menuBuilder);
    menuBuilder.addAction(gcRecordingAction, MenuBuilder.PRIORITY_LOW);
    menuBuilder.addAction(expandAction, MenuBuilder.PRIORITY_LOW);
    menuBuilder.addAction(liveAndGcAction, MenuBuilder.PRIORITY_LOW + 10);
    menuBuilder.prependSpacer(MenuBuilder.PRIORITY_MEDIUM);
    menuBuilder.addAction(drillDownAction, MenuBuilder.PRIORITY_MEDIUM);
    menuBuilder.addAction(detailAction, MenuBuilder.PRIORITY_MEDIUM);
    menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    menuBuilder.addAction(groupAction, MenuBuilder.PRIORITY_MEDIUM);
    menuBuilder.addAction(liveObjectsAction, MenuBuilder.PRIORITY_MEDIUM);
    menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
  }

  @Override
  protected void addToolbarButtons(ToolBarBuilder builder) {
    super.addToolbarButtons(builder);
    builder.addPlainButton(expandAction, ToolBarBuilder.PRIORITY_MEDIUM);
    builder.addPlainButton(gcRecordingAction, ToolBarBuilder.PRIORITY_MEDIUM);
    builder.addPlainButton(groupAction, ToolBarBuilder.PRIORITY_HIGH);
  }

  @Override
  protected void setupListeners() {
    super.setupListeners();
    levelSelector.addActionListener(this);
    ((FrontendContext) getFrontend()).getSessionState().addStateListener(this);
  }

  @Override
  protected void attachMouseListeners(JTable table, JScrollPane scrollPane) {
    super.attachMouseListeners(table, scrollPane);
    table.getSelectionModel().addListSelectionListener(createRowSelectionListener(table));
  }

  @Override
  public boolean handleMouseClick(JTable table, MouseEvent e) {
    // A double click always runs the drill-down action and consumes the event; other clicks go to
    // the base handling.
    if (e.getClickCount() == 2) {
      drillDownAction.actionPerformed(new ActionEvent(this, 0, null));
      return true;
    } else {
      return super.handleMouseClick(table, e);
    }
  }

  @Override
  protected void setHasSelection(boolean hasSelection) {
    // Source and bytecode actions need a single class rather than a group, read from the current
    // selection; the heap walker action needs a live session, and the tracker action also needs a
    // session that is not offline.
    boolean isObject = !(getSelectedObject() instanceof ItemGroup);
    drillDownAction.setEnabled(hasSelection && isObject);
    detailAction.setEnabled(hasSelection && isObject);
    boolean enableLive = hasSelection && ((FrontendContext) getFrontend()).getSessionState().isLive();
    gcRecordingAction.setEnabled(enableLive);
    liveAndGcAction.setEnabled(enableLive && !((FrontendContext) getFrontend()).getSessionState().isOffline());
  }

  protected ClassOrArrayKey getSelectedObject() {
    // Reads the selection from the tree table at package level and from the flat table otherwise,
    // returning null when nothing is selected.
    ClassOrArrayKey key = null;
    if (isPackageAggregation()) {
      TreeDataTable treeTable = getTable3();
      ParentRow row = (ParentRow) treeTable.getRowAt(treeTable.getSelectedRow());
      if (row != null) {
        key = row.getClassKey();
      }
    } else {
      JTable table = getTable();
      int index = table.getSelectedRow();
      if (index >= 0) {
        key = (ClassOrArrayKey) ((ClassAllocationModel) getTableModel()).getRow(index);
      }
    }
    return key;
  }

  @Override
  public ViewSettings getViewSettings() {
    return getSettingsSource().getClassViewSettings();
  }

  @Override
  protected void onSelectionUpdated() {
    // The flat model and the tree's root model both resync their extra row whenever the selection
    // changes.
    super.onSelectionUpdated();
    ((ClassAllocationModel) getTableModel()).syncExtraRow();
    getTreeModel5().syncExtraRow();
  }

  protected ClassAllocationModel getTreeModel5() {
    return (ClassAllocationModel) getTreeModel().getRootModel();
  }

  @Override
  protected boolean isSelectRowOnPopup() {
    return true;
  }

  public MemorySection getHost() {
    return (MemorySection) super.getParentGroup();
  }

  @Override
  protected void addExportHeaders(List<ItemDescriptor> list) {
    super.addExportHeaders(list);
    // Exported headers record the current aggregation level and then the filter panel's settings.
    AggregationLevel aggregationLevel = levelSelector.getSelectedLevel();
    list.add(new ItemDescriptor(FrontendMessages.getMessage("aggregation.level.parameter.label"), "aggregationLevel", aggregationLevel.getLabel4()));
    filterPanel.addFilterExportHeaders(list);
  }

  private boolean isPackageAggregation() {
    return getAggregationLevel() == AggregationLevel.PACKAGE;
  }

  @Override
  public ViewGroup getParentGroup() {
    return getHost();
  }

  @Override
  public TableModel createTableModel(List dataSource2) {
    return createModel(dataSource2);
  }
}
