/*
 * Shows per-method statistics as a table, with a thread-status chooser above it and a distribution
 * graph and filter options below. Rows come either from MethodStatisticsData events or from
 * pendingMethods during a snapshot refresh, and both paths go through showMethods, which loads a
 * DistributionTree model on the Swing event thread. The shared record toggle drives the start and
 * stop states, and selection changes enable three method actions and refresh the graph. Fields
 * created in initExportButton and initTable are used later by initCliOptions, initListeners,
 * addMenus and onSelectionChanged, so those hooks must run after the creating ones.
 */
package com.zendeno.frontend.methodstatistics;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.ThreadSampleData;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.profiling.snapshot.MethodStatisticsData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.profiling.events.ProfilingEvent;
import com.zendeno.core.profiling.events.ProfilingListener;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.actions2.ShowBytecodeAction;
import com.zendeno.frontend.actions2.ShowSourceAction;
import com.zendeno.frontend.methodstatistics.actions.AddAsExceptionalMethodAction;
import com.zendeno.frontend.methodstatistics.actions.RecordStatsToggleAction;
import com.zendeno.frontend.selector.threads.ThreadStatusChooser;
import com.zendeno.frontend.selector.threads.ThreadStatusColorRenderer;
import com.zendeno.frontend.stacktrace.FilterPopupMenu;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableItemInfo;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.viewsettings.MethodStatisticsSettingsView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.ui.widgets.recording.RecordButton;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.MethodStatisticsSettings;
import com.zendeno.view.ViewSettingsBase;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class MethodStatisticsPanel extends TableView
  implements ProfilingListener, UpdateListener, TableItemInfo, ProfilingDataListener
{
  private static final String CONFIG_KEY = "zendeno.advancedCpu.methodStatistics";
  private static final String START_RECORDING_ACTION = "startStatsRecording";
  private static final String STOP_RECORDING_ACTION = "stopStatsRecording";
  private RecordButton recordButton;
  private RecordButton stopButton;
  private ThreadStatusChooser threadStatus;
  private FilterPopupMenu statsOptions;
  /**
   * When non-null at refresh time with a snapshot open, these rows are shown once and then
   * cleared.
   */
  private ArrayList<ThreadSampleData> pendingMethods;
  /**
   * Created in initExportButton and null before it runs; the same holds for the two actions below.
   */
  private AddAsExceptionalMethodAction addExceptionalAction;
  private ShowSourceAction drillDownAction;
  private ShowBytecodeAction copyAction;
  /**
   * The distribution graph placed under the table, created in initTable; layout, refresh, filter
   * and selection changes are forwarded to it.
   */
  private DistributionGraphView recordAction;
  /**
   * Built lazily by getSettingsView.
   */
  private MethodStatisticsSettingsView statisticsModel;

  /**
   * Static because it runs as an argument to the super constructor, before any instance method is
   * usable. It sets instrumentation recording on and detached off for the view's availability,
   * then hands that same object to TableView as its column descriptor.
   */
  private static ViewColumn<SessionFrame> configure(CpuView view)
  {
    ViewAvailability column = (ViewAvailability)view.getDescriptor().getAvailability();
    column.setInstrumentationRecording(true);
    column.setDetached(false);
    return column;
  }

  public MethodStatisticsPanel(CpuView view) {
    super(view, configure(view));
    
    setViewType(ViewType.METHOD_STATISTICS);
  }

  public CpuView getProfilerView() {
    return (CpuView)super.getFrontendView();
  }

  /**
   * Returns the CPU view's method statistics record toggle, shared by both record buttons, the
   * toolbar, the menu and the property listener.
   */
  public RecordStatsToggleAction showExportDialog() {
    return getProfilerView().methodStatisticsRecord();
  }

  @Override
  public SectionPanel getSettingsView()
  {
    // Created on the first call that canShowSettings permits; until then this returns null, and a
    // later call can still create it.
    if ((this.statisticsModel == null) && (canShowSettings()))
      this.statisticsModel = new MethodStatisticsSettingsView((SessionFrame)getFrame());
    return this.statisticsModel;
  }

  public AddAsExceptionalMethodAction getAddExceptionalAction() {
    return this.addExceptionalAction;
  }

  public ShowSourceAction getDrillDownAction() {
    return this.drillDownAction;
  }

  public ShowBytecodeAction getCopyAction() {
    return this.copyAction;
  }

  /**
   * Like getDescription2 and getTooltip, this returns null when nothing is selected or the id
   * lookup fails; otherwise the three give the owner class name, the method name and the
   * signature.
   */
  @Override
  public String getLabel()
  {
    MethodInfo2 mi = resolveSelectedMethod();
    if (mi == null) return null;

    return mi.getOwnerClass().getName();
  }

  @Override
  public String getDescription2()
  {
    MethodInfo2 mi = resolveSelectedMethod();
    if (mi == null) return null;

    return mi.getMethodName();
  }

  @Override
  public String getTooltip()
  {
    MethodInfo2 mi = resolveSelectedMethod();
    if (mi == null) return null;

    return mi.getMethodSignature();
  }

  @Override
  public SessionConfig getValue()
  {
    SessionFrame frame = (SessionFrame)getFrame();
    return frame.getSessionConf();
  }

  /**
   * Uses the table's selected row index directly as the model row; -1 means no selection, so the
   * result is null.
   */
  public ThreadSampleData getSelectedMethod() {
    int row = getTable().getSelectedRow();
    if (row < 0) return null;

    DistributionTree model = (DistributionTree)getDataModel();
    return (ThreadSampleData)model.getRow(row);
  }

  /**
   * Shared by the label, description and tooltip getters; null on no selection or a failed lookup.
   */
  private MethodInfo2 resolveSelectedMethod() {
    ThreadSampleData m = getSelectedMethod();
    if (m == null) return null;

    SessionFrame frame = (SessionFrame)getFrame();
    return frame.getMainPanel().findMethod(m.getMethodId());
  }

  @Override
  public void refreshChart() {
    DistributionTree model = (DistributionTree)getDataModel();
    model.updateTable();
  }

  @Override
  protected ContextMenuBuilder createPopupMenu()
  {
    return new DistributionPopupMenu(this);
  }

  @Override
  protected boolean isSelectOnPopup() {
    return true;
  }

  public MethodStatisticsSettings getSessionSettings()
  {
    SessionFrame frame = (SessionFrame)getFrame();
    return frame.getSessionConf().getCpuView();
  }

  @Override
  public String getTitle()
  {
    return "method statistics";
  }

  @Override
  protected void refreshSelection()
  {
    ((DistributionTree)getDataModel()).refreshColumns();
    ((DistributionTree)getDataModel()).refreshNodes();
  }

  protected DistributionTree createTableModel()
  {
    return new DistributionTree(this);
  }

  @Override
  public String getConfigKey()
  {
    return "zendeno.advancedCpu.methodStatistics";
  }
  /**
   * Reports ThreadStatus2.ALL until initTable has created the chooser.
   */
  public ThreadStatus2 getThreadState() {
    return this.threadStatus == null ? ThreadStatus2.ALL : this.threadStatus.getStatus();
  }

  @Override
  public void onLayoutChanged()
  {
    super.onLayoutChanged();

    // Reloads the current rows through showMethods, which also clears the selection, and empties
    // the graph since no row stays selected.
    showMethods(getRowData());
    this.recordAction.clearChart();
  }

  /**
   * Other ProfilingData types are ignored; Swing work is deferred to the event thread by
   * showMethods.
   */
  @Override
  public synchronized void profilingDataAvailable(ProfilingEvent event) {
    ProfilingData data = event.getData();
    if (data instanceof MethodStatisticsData) {
      handleMethodStatistics((MethodStatisticsData)data);
    }
  }

  private void handleMethodStatistics(MethodStatisticsData event) {
    ArrayList<ThreadSampleData> methods = event.getMethods();
    showMethods(methods);
  }

  /**
   * Selection is cleared before setRows so no old row index is applied to the replaced rows, and
   * the state becomes splitPaneEnabled.
   */
  private void showMethods(final ArrayList<ThreadSampleData> methods) {
    SwingLafUtils.runOnEdt(new Runnable() { public void run() {
        MethodStatisticsPanel.this.setState("splitPaneEnabled");

        MethodStatisticsPanel.this.getTable().clearSelection();
        ((DistributionTree)MethodStatisticsPanel.this.getDataModel()).setRows(methods); } });
  }

  /**
   * Only sends the request; the rows arrive later through profilingDataAvailable.
   */
  public void toggleSession()
  {
    SessionFrame frame = (SessionFrame)getFrame();
    ProfilingController controller = frame.getController();
    controller.requestMethodStatistics();
  }

  @Override
  public void onRefreshed()
  {
    super.onRefreshed();

    SessionFrame frame = (SessionFrame)getFrame();
    ProfilingController controller = frame.getController();

    // With a snapshot open, held rows are shown after requesting classes and flushing, and then
    // dropped so the next refresh asks the controller instead. Without held rows, fresh statistics
    // are requested. With no snapshot open, the panel shows the start-recording state.
    if (controller.isSnapshotOpen()) {
      if (this.pendingMethods != null) {
        controller.requestClasses();
        controller.flushData();
        showMethods(this.pendingMethods);
        this.pendingMethods = null;
      } else {
        controller.requestMethodStatistics();
      }
    }
    else setState("startStatsRecording");

    this.recordAction.onRefreshed();
  }

  @Override
  protected void initExportButton() {
    // Creates the three selection-driven actions that addMenus, handleMouseClick and
    // onSelectionChanged use.
    this.addExceptionalAction = new AddAsExceptionalMethodAction(this);
    this.drillDownAction = new ShowSourceAction(getFrame(), this);
    this.copyAction = new ShowBytecodeAction(getFrame(), this);
    super.initExportButton();
  }

  @Override
  protected void initTable() {
    super.initTable();

    RecordStatsToggleAction toggle = showExportDialog();
    // Both buttons wrap the same toggle and differ only in their text: one invites starting, the
    // other stopping and showing the data.
    this.recordButton = new RecordButton<>(this, toggle, "Press", "to record method statistics");
    this.stopButton = new RecordButton<>(this, toggle, "Method statistics is being recorded. Press", "to stop recording and show the recorded data.");

    this.threadStatus = SwingLafUtils.wrap(new ThreadStatusChooser(ThreadStatus2.ALL, false));
    this.statsOptions = new FilterPopupMenu((SessionFrame)getFrame());
    this.recordAction = new DistributionGraphView(this);
  }

  @Override
  public void onRecordChanged(FilterEvent event) {
    super.onRecordChanged(event);

    // Only an event whose value equals the class name from the session's CPU settings reaches the
    // graph and reloads the table; all others stop at super.
    if (event.getValue().equals(getSessionSettings().getClassName())) {
      this.recordAction.onEvent(event);
      ((DistributionTree)getDataModel()).fireTableDataChanged();
    }
  }

  @Override
  protected void initCliOptions()
  {
    super.initCliOptions();

    // Each button is registered under the state name that setState selects: startStatsRecording
    // when idle and stopStatsRecording while recording.
    addRecordButton(this.recordButton, "startStatsRecording");
    addRecordButton(this.stopButton, "stopStatsRecording");

    getContentPanel().add(createThreadStatusPanel(), "North");

    JPanel panel = getBodyPanel();
    // Single column: the filter options row at natural height, an unrelated gap, then the graph
    // filling the remaining height.
    panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"));
    panel.add(this.statsOptions, "growx");
    panel.add(this.recordAction, "grow");
    layoutButtons();
  }

  @Override
  protected double getSplitRatio()
  {
    return 0.5D;
  }

  @Override
  protected void initListeners()
  {
    super.initListeners();

    SessionFrame frame = (SessionFrame)getFrame();
    frame.addUpdateListener((UpdateListener)this);
    // Subscribes only to MethodStatisticsData replies, which are handled in
    // profilingDataAvailable.
    frame.getController().addCommandListener(MethodStatisticsData.class, this);

    // A thread-status change rebuilds the rows, so the selected ThreadSampleData is saved first
    // and found again with indexOfRow. If it is no longer present (index below 0), the selection
    // stays empty.
    this.threadStatus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ThreadSampleData method = MethodStatisticsPanel.this.getSelectedMethod();
        ((DistributionTree)MethodStatisticsPanel.this.getDataModel()).updateTable();

        MethodStatisticsPanel.this.refreshTable();

        if (method != null) {
          DistributionTree model = (DistributionTree)MethodStatisticsPanel.this.getDataModel();
          int row = model.indexOfRow(method);
          if (row >= 0) {
            MethodStatisticsPanel.this.getTable().getSelectionModel().setSelectionInterval(row, row);
          }
        }
      }
    });
    // Any selected row calls onSelectionChanged(true), while an empty selection only clears the
    // graph.
    getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (MethodStatisticsPanel.this.getTable().getSelectedRow() > -1) {
          MethodStatisticsPanel.this.onSelectionChanged(true);
        }
        else
          MethodStatisticsPanel.this.recordAction.clearChart();
      }
    });
    showExportDialog().addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Only a change of record to true is handled: the panel shows the stop state and drops the
        // old rows. A change to false is ignored here.
        if ((evt.getPropertyName().equals("record")) && (((Boolean)evt.getNewValue()).booleanValue())) {
          MethodStatisticsPanel.this.setState("stopStatsRecording");
          ((DistributionTree)MethodStatisticsPanel.this.getDataModel()).clearRows();
        }
      }
    });
  }

  private JPanel createThreadStatusPanel() {
    JPanel panel = new JPanel(new MigLayout(SwingLafUtils.getNarrowInsets(new SwingLafUtils.Edge[] { SwingLafUtils.Edge.TOP }), "[][]", "[]"));
    panel.add(new JLabel("Thread status:"));
    panel.add(this.threadStatus);
    return panel;
  }

  @Override
  protected void configureToolbar(ToolBarBuilder buttons)
  {
    super.configureToolbar(buttons);
    // Puts the record toggle on the toolbar, followed by a spacer.
    buttons.addButton(showExportDialog(), ToolBarBuilder.PRIORITY_NORMAL);
    buttons.addSpacer(ToolBarBuilder.PRIORITY_NORMAL);
  }

  @Override
  protected void addMenus(MenuBuilder menu)
  {
    super.addMenus(menu);

    menu.addItem(showExportDialog(), MenuBuilder.PRIORITY_TOP);
    menu.addSeparator(MenuBuilder.PRIORITY_TOP);

    // Everything at PRIORITY_NORMAL + 40 forms one group: the exceptional-method action, then the
    // source and bytecode actions, with separators between and around them.
    menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
    menu.addAction(this.addExceptionalAction, MenuBuilder.PRIORITY_NORMAL + 40);
    menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
    menu.addAction(this.drillDownAction, MenuBuilder.PRIORITY_NORMAL + 40);
    menu.addAction(this.copyAction, MenuBuilder.PRIORITY_NORMAL + 40);
    menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
  }

  @Override
  public boolean handleMouseClick(JTable table, MouseEvent event)
  {
    // A double-click calls the source action directly and consumes the click; other clicks go to
    // the base handler.
    if (event.getClickCount() == 2) {
      this.drillDownAction.actionPerformed(new ActionEvent(this, 0, null));
      return true;
    }

    return super.handleMouseClick(table, event);
  }

  @Override
  protected void onSelectionChanged(boolean updateContent) {
    super.onSelectionChanged(updateContent);

    // All three actions are enabled only when updateContent is true and a row is selected. For
    // example, true with row 3 enables them, and true with row -1 or false with row 3 disables
    // them.
    boolean gotSelection = getTable().getSelectedRow() >= 0;

    this.addExceptionalAction.setEnabled((updateContent) && (gotSelection));
    this.drillDownAction.setEnabled((updateContent) && (gotSelection));
    this.copyAction.setEnabled((updateContent) && (gotSelection));

    // The graph is refreshed on every call, whatever the enabled outcome.
    this.recordAction.refreshChart();
  }

  public void setRecording(boolean recording) {
    SessionFrame frame = (SessionFrame)getFrame();
    frame.getController().setRecordMethodStatistics(recording);
  }

  @Override
  protected boolean supportsSelection()
  {
    return true;
  }

  @Override
  protected JTable getTable()
  {
    return super.getTable();
  }

  @Override
  protected void collectHeaders(List headers)
  {
    super.collectHeaders(headers);

    // The colour renderer is set to the chooser's current status, so the header shows that
    // status's name in its colour.
    ThreadStatusColorRenderer color = new ThreadStatusColorRenderer(null, Color.BLACK);
    ThreadStatus2 status = this.threadStatus.getStatus();
    color.applyStatus(status);

    headers.add(new ActionDescriptor("Thread status", status.getDisplayName(), color));
    this.statsOptions.addCliOptions(headers);
  }

  @Override
  protected void addFormatOption(List options)
  {
    super.addFormatOption(options);

    // Adds a thread-status option built for RUNNING, then the filter menu's own options.
    options.add(threadStatusOption(ThreadStatus2.RUNNING));
    this.statsOptions.addFilterOptions(options);
  }

  @Override
  public boolean configureExport(Properties props, ExportFormat format)
  {
    // Returns false at the first step that rejects the properties. A missing threadstatus property
    // passes null to selectByName, and its result decides.
    if (!super.configureExport(props, format)) {
      return false;
    }

    String threadStateName = props.getProperty("threadstatus", null);

    if (!this.threadStatus.selectByName(threadStateName)) {
      return false;
    }
    if (!this.statsOptions.applyProperties(props))
      return false;
    return true;
  }

  @Override
  public boolean isSupported(SnapshotData.RecordedState state)
  {
    return !state.isMethodStatsData();
  }

  @Override
  protected SortableTableModel createModel()
  {
    // DistributionTree serves as the sortable model; the cast fails at runtime if it is not a
    // SortableTableModel.
    return (SortableTableModel)createTableModel();
  }

  @Override
  public ViewSettingsBase getSelectedObject()
  {
    // The selected object is the session's CPU view settings, not the selected table row.
    return getSessionSettings();
  }
}
