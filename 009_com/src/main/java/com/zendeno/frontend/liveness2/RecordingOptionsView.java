/*
 * Swing view of recorded objects that lists heap elements by liveness mode: live objects,
 * garbage-collected objects, or both merged. A mode change from the liveness model or a dropdown
 * arrives through propertyChange and setViewMode, which updates the combo, popup menu, toolbar
 * dropdown and reset action, then rebuilds the table. setSnapshot switches the tree and table
 * models between snapshot and live recording, copying the current live and collected collections
 * into them. The recording options dialog and command-line properties also feed the shared
 * liveness field. initComponents must create the actions, and buildMenu the combo, before the
 * methods that touch them run.
 */
package com.zendeno.frontend.liveness2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.frontend.allocation2.Messages2;

import com.welneria.framework.gui.DropDownButton;
import com.welneria.framework.gui.GuiConstants;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LinkLabel;
import com.zendeno.cli.CliParser;
import com.zendeno.common.console.Console;
import com.zendeno.core.heap.HeapElement;
import com.zendeno.core.heap.HeapNode;
import com.zendeno.core.heap.PackageNode;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.RecordingRate;
import com.zendeno.core.source.calltree.CallTreeEvent;
import com.zendeno.core.source.calltree.PathContext;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.common.format.allocation.AllocationFormat;
import com.zendeno.frontend.dialogs.session.SessionViewModel;
import com.zendeno.frontend.sections.AllocationView;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.sections.common.actions.GcAllocationAction;
import com.zendeno.frontend.actions2.AddToClassTrackerAction;
import com.zendeno.frontend.liveness2.LivenessModeCombo;
import com.zendeno.frontend.actions2.MarkCurrentValuesAction;
import com.zendeno.frontend.actions2.RemoveMarkAction;
import com.zendeno.frontend.actions2.ResetGcHistoryAction;
import com.zendeno.frontend.actions2.ShowAllocationHotSpotsAction;
import com.zendeno.frontend.actions2.ShowAllocationTreeAction;
import com.zendeno.frontend.sections.liveness.recording.Icons;
import com.zendeno.frontend.sections.liveness.recording.RecordingTarget;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.TablePopupMenu;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * View for recorded objects with liveness mode selection and allocation recording controls.
 */
public class RecordingOptionsView extends AbstractObjectListView implements LivenessControls, ViewListener {
  public static final String CHANGE_RECORDING_OPTIONS_LABEL = "changeRecordingOptionsLabel";
  public static final String RECORDING_OPTIONS_LABEL = "recordingOptionsLabel";

  private static final String RECORD_NOTICE = "recordNotice";

  private MarkCurrentValuesAction markAction;
  private RemoveMarkAction removeMarkAction;
  private AddToClassTrackerAction heapUsageToggle;
  private GcAllocationAction gcAllocationAction;
  private LivenessModeAction objectTable;
  private ResetGcHistoryAction recordingSwitch;
  private ShowAllocationTreeAction startAction;
  private ShowAllocationHotSpotsAction stopAction;
  private LivenessModeCombo livenessCombo;

  /**
   * Current liveness filter shared by getAllObjects, the dialog, the label text and exports; it
   * starts as LIVE.
   */
  private LivenessMode liveness = LivenessMode.LIVE;

  private NoticePanel noticePanel;
  private OptionsPanel optionsPanel;
  private LinkLabel optionsLabel;
  private RecordingOptionsDialog dialog;

  /**
   * True only after setSnapshot(false), meaning the models were given live and collected object
   * lists; it drives hasExpandableRows.
   */
  private boolean liveMode = false;

  /**
   * Builds the options label text as the mode, a comma and space, then the session's recording
   * rate in the form AllocationFormat appends.
   */
  public static String describeMode(LivenessMode mode, FrontendFrame frame) {
    StringBuilder buf = new StringBuilder();
    buf.append(mode);
    buf.append(", ");
    int recordingRate = frame.getSessionConf().getRecordingRateValue();
    AllocationFormat.appendRate(buf, recordingRate);
    return buf.toString();
  }

  /**
   * Adds an export item whose display text is the formatted rate and whose raw value is clamped to
   * at least 1, so a rate of 0 exports "1" and a rate of 10 exports "10".
   */
  public static void addRecordingRateParameter(RecordingRate rate, List<ItemDescriptor> actionItems) {
    StringBuilder buf = new StringBuilder();
    int recordingRate = rate.getRate();
    AllocationFormat.appendRate(buf, recordingRate);
    actionItems.add(new ItemDescriptor(FrontendMessages.getMessage("recording.rate.parameter.label"), "recordingRate", buf.toString(), String.valueOf(Math.max(1, recordingRate))));
  }

  public RecordingOptionsView(AllocationView viewHost, boolean snapshot) {
    super(viewHost);
    initViewType(TopLevelViewType.RECORDED_OBJECTS, snapshot);
  }

  @Override
  public void setViewEnabled(boolean value) {
    super.setViewEnabled(value);
    // The combo stays disabled in a read-only host even when the view is enabled; the combo exists
    // only once buildMenu has run.
    livenessCombo.setEnabled(value && isRecordingAllowed());
  }

  public ResetGcHistoryAction createAggregationPanel() {
    return recordingSwitch;
  }

  public DropDownButton isTreeView() {
    return objectTable;
  }

  public ShowAllocationTreeAction getStartAction() {
    return startAction;
  }

  public ShowAllocationHotSpotsAction getStopAction() {
    return stopAction;
  }

  @Override
  public MarkCurrentValuesAction getMarkAction() {
    return markAction;
  }

  @Override
  public RemoveMarkAction getRemoveMarkAction() {
    return removeMarkAction;
  }

  protected GcAllocationAction getGcAllocationAction() {
    return gcAllocationAction;
  }

  public AddToClassTrackerAction getHeapUsageToggle() {
    return heapUsageToggle;
  }

  @Override
  public boolean hasExpandableRows() {
    return liveMode;
  }

  @Override
  public LivenessMode getLivenessMode() {
    return liveness;
  }

  @Override
  public boolean supportsKey(String key) {
    // Only the "heapUsage" key is supported, and only while the GC allocation action is inactive
    // and the superclass also supports it.
    return super.supportsKey(key) && !getGcAllocationAction().isActive() && key.equals("heapUsage");
  }

  public void showLiveView() {
    // The recorder is attached only if the mode check below passes, so a non-live mode without
    // allocation resolution attaches nothing.
    if (checkSessionAvailable()) {
      attachRecorder(getViewHost().getLiveRecorder());
    }
  }

  public void showSnapshotView() {
    if (checkSessionAvailable()) {
      attachRecorder(getViewHost().getSnapshotRecorder());
    }
  }

  /**
   * LIVE mode always passes; GCED or ALL need allocation resolution, and without it the user is
   * shown the allocation recording check and false is returned.
   */
  private boolean checkSessionAvailable() {
    FrontendFrame frame = (FrontendFrame)getHostFrame();
    if (liveness != LivenessMode.LIVE) {
      if (!AllocResolutionCheck.isAllocResolutionAvailable(frame.getResolution())) {
        AllocResolutionCheck.checkAllocRecording(getOwnerWindow(), frame);
        return false;
      }
    }
    return true;
  }

  /**
   * Passes the current selection to a recording target; with no selection nothing is recorded.
   */
  private void getRowIndex(RecordingTarget target) {
    HeapNode selectedObject = getSelectedObject();
    if (selectedObject == null)
      return;

    // Under package aggregation a package node is recorded by its path with the flag false, while
    // any other node is recorded as a one-element array in the current mode.
    if (getNameFormat() == AggregationLevel.PACKAGE && selectedObject instanceof PackageNode) {
      PackageNode packageNode = (PackageNode)selectedObject;
      String path = packageNode.pathFor((PathContext)null);
      target.record(path, liveness, false);
    } else {
      target.record(new HeapNode[] { selectedObject }, liveness);
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Events come from the reset action registered in initComponents and the liveness model
    // registered in updateLayout; unknown names fall through to the superclass.
    if (evt.getPropertyName().equals("viewMode")) {
      setViewMode((LivenessMode)evt.getNewValue());
    } else if (evt.getPropertyName().equals("resetGC")) {
      FrontendFrame frame = (FrontendFrame)getHostFrame();
      // Resetting GC allocations on the backend is followed by a return to snapshot state, and
      // rows are reloaded only while the GC allocation action is inactive.
      frame.getCommandRunner().execute(CommandType.RESET_GC_ALLOCATIONS);
      setSnapshot(true);
      if (!getGcAllocationAction().isActive())
        reloadRows();
    } else if (evt.getPropertyName().equals("record") && (Boolean)evt.getNewValue()) {
      enableRecording();
    } else {
      super.propertyChange(evt);
    }
  }

  private void setViewMode(LivenessMode value) {
    // Repeating the current mode does nothing; a real change updates controls at once but rebuilds
    // the table only while the view is showing.
    if (liveness != value) {
      liveness = value;
      refreshRecordingState();
      if (isShowing())
        refreshTable2();
    }
  }

  private void refreshRecordingState() {
    // The combo's index for the mode is reused as the toolbar dropdown's selection, so both lists
    // must order modes the same way.
    int index = livenessCombo.selectMode(liveness);
    ((LivenessMenu)getLivenessMenu()).updateForMode(liveness);
    objectTable.setSelectedIndex(index);
    ((LivenessModeCombo)objectTable.getModeMenu()).selectMode(liveness);
    // The reset action is put into snapshot state for every mode except LIVE.
    recordingSwitch.setSnapshot(liveness != LivenessMode.LIVE);
  }

  @Override
  public int getPriority() {
    return getGcAllocationAction().getValueFor(((FrontendFrame)getHostFrame()).getRecordingState());
  }

  @Override
  protected void setControlsEnabled(boolean state) {
    super.setControlsEnabled(state);

    // While a snapshot is being opened the mark, GC allocation and reset actions stay disabled
    // even when state is true; the mode dropdown depends only on state and write access.
    boolean opening = ((FrontendFrame)getHostFrame()).getSessionController().isOpeningSnapshot();
    markAction.setEnabled(!opening && state);
    gcAllocationAction.setEnabled(!opening && state);
    objectTable.setEnabled(state && isRecordingAllowed());
    recordingSwitch.setEnabled(!opening && state);
  }

  private boolean isRecordingAllowed() {
    AllocationView viewHost = getViewHost();
    return !viewHost.isReadOnly();
  }

  @Override
  protected void updateEnabledState(boolean value) {
    super.updateEnabledState(value);
    // Start and stop need a connected session; for a package selected under package aggregation
    // they are further disabled when its path is excluded or has an excluded prefix.
    boolean enabled = value && ((FrontendFrame)getHostFrame()).getSessionController().isConnected();
    if (enabled) {
      HeapNode obj = getSelectedObject();
      if (getNameFormat() == AggregationLevel.PACKAGE && obj instanceof PackageNode) {
        PackageNode packageNode = (PackageNode)obj;
        String path = packageNode.pathFor((PathContext)null);
        enabled = !HeapElement.isExcludedPath(path) && !HeapElement.isExcludedPrefix(path);
      }
    }
    startAction.setEnabled(enabled);
    stopAction.setEnabled(enabled);
    boolean connected = value && ((FrontendFrame)getHostFrame()).getSessionController().isConnected();
    // The heap usage toggle needs a connected session that is not opening a snapshot, regardless
    // of the selection.
    heapUsageToggle.setEnabled(connected && !((FrontendFrame)getHostFrame()).getSessionController().isOpeningSnapshot());
  }

  @Override
  public void attachListener() {
    super.attachListener();
    // Attaching the listener always resets the view to snapshot state.
    setSnapshot(true);
  }

  @Override
  public void onShow() {
    super.onShow();

    FrontendFrame frame = (FrontendFrame)getHostFrame();
    // The record notice replaces the controls only when allocation tracking is off, no snapshot is
    // being opened and the liveness model is unavailable; any one of those enables recording
    // instead.
    if (!frame.getSessionConf().isAllocationTracking() && !frame.getSessionController().isOpeningSnapshot() && !getViewHost().getLivenessModel().isAvailable()) {
      setStatus(RECORD_NOTICE);
      setControlsEnabled(false);
    } else {
      enableRecording();
    }

    // The options panel is hidden while the command runner is busy.
    optionsPanel.setVisible(!frame.getCommandRunner().isBusy());
    gcAllocationAction.refresh();
  }

  @Override
  protected void buildXmlTree() {
    super.buildXmlTree();
    // The label text is refreshed after every tree build so it reflects the current mode and
    // session rate.
    updateLabelText();
  }

  private void updateLabelText() {
    optionsLabel.getLabel().setText(describeMode(liveness, (FrontendFrame)getHostFrame()));
  }

  public void enableRecording() {
    setStatus("enabled");
    setControlsEnabled(true);
  }

  @Override
  public boolean supportsRecording() {
    return true;
  }

  @Override
  protected void reloadRows() {
    SessionController controller = ((FrontendFrame)getHostFrame()).getSessionController();
    // Rows are requested only with a connected session: once through this view and once through
    // the session controller.
    if (controller.isConnected()) {
      requestHeapUsage();
      controller.requestHeapUsage();
    }
  }

  @Override
  protected Collection<HeapElement> getAllObjects() {
    Collection<HeapElement> objects;
    AllocationView viewHost = getViewHost();
    // GCED returns collected objects, ALL merges live and collected, and any other mode returns
    // live objects.
    if (liveness == LivenessMode.GCED) {
      objects = viewHost.getGcedObjects();
    } else if (liveness == LivenessMode.ALL) {
      Collection<HeapElement> c1 = viewHost.getLiveObjects();
      Collection<HeapElement> c2 = viewHost.getGcedObjects();
      objects = HeapElement.merge(c1, c2);
    } else {
      objects = viewHost.getLiveObjects();
    }
    return objects;
  }

  @Override
  protected Collection<HeapElement> getFilteredObjects() {
    // Filtered objects are always the live set, whatever the liveness mode.
    return getViewHost().getLiveObjects();
  }

  @Override
  public ViewPanel.ViewModelSource<SessionViewModel> createModelSource() {
    // Each call of the returned source builds a fresh view model from the host frame.
    return () -> {
      FrontendFrame frame = (FrontendFrame)getHostFrame();
      return new SessionViewModel(frame);
    };
  }

  @Override
  protected void buildMenu(MenuBuilder menuBuilder) {
    super.buildMenu(menuBuilder);
    // The liveness model and its separator get high priority so they precede the actions added at
    // normal priority.
    menuBuilder.addItem(getViewHost().getLivenessModel(), MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addAction(gcAllocationAction, MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addItem(heapUsageToggle, MenuBuilder.PRIORITY_NORMAL.intValue() + 10);
    menuBuilder.addAction(startAction, MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addAction(stopAction, MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addAction(markAction, MenuBuilder.PRIORITY_NORMAL + 73);
    menuBuilder.addAction(removeMarkAction, MenuBuilder.PRIORITY_NORMAL + 73);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 73);
    // The combo is created here, wrapping the toolbar dropdown, so it exists only after the menu
    // is built.
    livenessCombo = new LivenessModeCombo(objectTable, this);
    livenessCombo.setIcon(Resources.LIVENESS_ICON);
    menuBuilder.addItem(livenessCombo, MenuBuilder.PRIORITY_NORMAL + 73);
    menuBuilder.addItem(recordingSwitch, MenuBuilder.PRIORITY_NORMAL + 73);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 73);
  }

  @Override
  protected void buildToolbar(ToolBarBuilder toolbar) {
    super.buildToolbar(toolbar);
    toolbar.addAction(gcAllocationAction, ToolBarBuilder.PRIORITY_NORMAL);
    toolbar.addAction(markAction, ToolBarBuilder.PRIORITY_NORMAL + 60);
    toolbar.add(getViewHost().getLivenessModel(), ToolBarBuilder.PRIORITY_HIGH + 10);
    toolbar.addSeparator(ToolBarBuilder.PRIORITY_HIGH + 10);
    toolbar.addButton(objectTable, ToolBarBuilder.PRIORITY_NORMAL);
    toolbar.add(recordingSwitch, ToolBarBuilder.PRIORITY_NORMAL + 60);
  }

  protected LivenessAwareModel createLiveOptions() {
    return new LivenessAwareModel(this, false);
  }

  protected LivenessAwareModel createSnapshotOptions() {
    return new LivenessAwareModel(this, true);
  }

  @Override
  protected TablePopupMenu createPopupMenu() {
    return new LivenessMenu(this);
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    // Every action must exist before menus, toolbars and refreshRecordingState use them; the reset
    // action also feeds propertyChange.
    markAction = new MarkCurrentValuesAction(this);
    removeMarkAction = new RemoveMarkAction(this);
    heapUsageToggle = new AddToClassTrackerAction(this);
    gcAllocationAction = new GcAllocationAction(this);
    objectTable = new LivenessModeAction(this);
    recordingSwitch = new ResetGcHistoryAction();
    recordingSwitch.addPropertyChangeListener(this);
    startAction = new ShowAllocationTreeAction(this);
    stopAction = new ShowAllocationHotSpotsAction(this);
    super.initComponents();
  }

  @Override
  protected void addComponents() {
    super.addComponents();

    optionsLabel = new LinkLabel();
    optionsLabel.getLabel().setName(RECORDING_OPTIONS_LABEL);
    noticePanel = new NoticePanel(this);
    // The label and notice panel are created before the state reset.
    resetState();
  }

  @Override
  public void onHide() {
    super.onHide();
    noticePanel.refresh();
    // After hiding, rows are reloaded unless the GC allocation action is active, the same rule as
    // a GC reset.
    if (!gcAllocationAction.isActive())
      reloadRows();
  }

  @Override
  protected void addNoticeAndOptions() {
    super.addNoticeAndOptions();
    addNotice(noticePanel, RECORD_NOTICE);
    optionsPanel = new OptionsPanel();
    getContentPanel().add(optionsPanel, BorderLayout.NORTH);
    // Syncing here brings the controls in line with the initial mode once the panels exist.
    refreshRecordingState();
  }

  @Override
  protected void addAggregationControls(JPanel controlPanel) {
    AllocationView viewHost = getViewHost();
    // Read-only hosts get no options label or change link, so the dialog cannot be opened there.
    if (!viewHost.isReadOnly()) {
      controlPanel.add(new JLabel(Icons.WARNING_ICON));
      controlPanel.add(optionsLabel, "growx, h " + GuiConstants.LINE_HEIGHT);
      HyperlinkButton changeLink = new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), e -> {
        showRecordingOptionsDialog();
      });
      changeLink.setName(CHANGE_RECORDING_OPTIONS_LABEL);
      optionsLabel.addLink(changeLink);
    }
    super.addAggregationControls(controlPanel);
  }

  private void showRecordingOptionsDialog() {
    // The dialog is created once and reused, with the current mode preselected on every opening.
    if (dialog == null)
      dialog = new RecordingOptionsDialog((FrontendFrame)getHostFrame());
    dialog.setMode(liveness);
    dialog.setDialogVisible(true);
    // A cancelled dialog changes nothing; otherwise the selection is recorded into the chosen
    // target, the profiling request is applied to the session and the label is refreshed.
    if (!dialog.isCancelled()) {
      getRowIndex(dialog.getTarget());
      FrontendFrame frame = (FrontendFrame)getHostFrame();
      frame.getSessionController().setProfilingRequest(dialog.getRequest());
      updateLabelText();
    }
  }

  @Override
  protected void updateLayout() {
    super.updateLayout();
    // Registering here lets mode changes from the liveness model reach propertyChange.
    getViewHost().getLivenessModel().addPropertyChangeListener(this);
  }

  @Override
  protected void addExportItems(List list) {
    super.addExportItems(list);
    // Exports record the mode name shown in the combo and the session's recording rate.
    list.add(new ItemDescriptor(LivenessMode.LABEL, "livenessMode", livenessCombo.getSelectedModeName()));
    addRecordingRateParameter(((FrontendFrame)getHostFrame()).getSessionConf().getRecordingRate(), list);
  }

  @Override
  protected void addExportColumns(List list) {
    super.addExportColumns(list);
    list.add(extraItem);
  }

  @Override
  public boolean applyProperties(Properties props, Console console) {
    // Console mode is set before validation, so it stays set even when the liveness option is
    // rejected.
    setConsoleMode(true);

    String value = props.getProperty("liveness", null);
    // An invalid liveness value stops processing before the superclass applies the remaining
    // properties.
    if (!applyLivenessOption(value))
      return false;

    return super.applyProperties(props, console);
  }

  private boolean applyLivenessOption(String value) {
    LivenessMode mode = LivenessMode.parse(value);
    // When parsing yields no mode an error naming the value is printed and false is returned,
    // leaving the current mode unchanged.
    if (mode == null) {
      CliParser.printError(Messages2.getMessage("liveness.mode.0.invalid.console", new Object[] {
              value
      }));
      return false;
    }
    // Both the combo and the field are set here, without the refresh that setViewMode performs.
    livenessCombo.selectMode(mode);
    liveness = mode;
    return true;
  }

  @Override
  public boolean accept(CallTreeEvent.Entry entry) {
    // Call tree entries are accepted only when they are not filtered.
    return !entry.isFiltered();
  }

  @Override
  protected boolean isUndockable() {
    // Undocking is allowed only while the liveness model is available.
    return getViewHost().getLivenessModel().isAvailable();
  }

  @Override
  public void setSnapshot(boolean flag) {
    // A true flag means snapshot state, so liveMode is its inverse.
    liveMode = !flag;

    AllocationView viewHost = getViewHost();

    ArrayList<HeapElement> liveObjects = null;
    ArrayList<HeapElement> gcObjects = null;

    // In live state the live and collected collections are copied into new lists before
    // resetState; in snapshot state both stay null.
    if (!flag) {
      liveObjects = new ArrayList<>(getFilteredObjects());
      gcObjects = new ArrayList<>(viewHost.getGcedObjects());
    }

    resetState();

    // The tree model is updated before refreshTable and the table model after it, and both get the
    // same lists and flag.
    getTreeModel2().setRecording(flag, liveObjects, gcObjects);

    refreshTable();

    LivenessAwareModel livenessModel = (LivenessAwareModel)getTableModel();
    livenessModel.setRecording(flag, liveObjects, gcObjects);

    updateFilters();

    // Removing a mark is possible only in live state.
    removeMarkAction.setEnabled(!flag);
  }

  @Override
  protected ResultTableModel createModel() {
    // The snapshot model is built with true and the live model with false.
    return createSnapshotOptions();
  }

  @Override
  protected ResultTableModel createLiveModel() {
    return createLiveOptions();
  }
}
