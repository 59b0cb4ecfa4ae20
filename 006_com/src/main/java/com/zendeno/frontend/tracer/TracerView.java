/*
 * Shows recorded call traces as a tree table, with a detail list that holds the call stack of the
 * selected trace. onLayoutDone registers the view for ChunkedResponse and ProbeStateResponse. A
 * chunked response stores the traces and their chunk start indexes, then hands the UI work to
 * TraceLoadTask on the event thread; a state response that reports recording asks for traces.
 * buildTraceState walks the traces in order, skips those matched by hidden-element filters, and
 * nests the rest under thread, named and class nodes; refreshTraces wraps that in a wait dialog.
 * The hooks depend on their order: onInit creates the table and actions, createCards the panels
 * and filter list, layoutPanel places them, and onLayoutDone attaches listeners. Export writes
 * visible or all rows as HTML and trace rows as CSV.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ChunkedResponse;
import com.zendeno.core.comm.response.ProbeStateResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapLink;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.CallFormatter;
import com.zendeno.frontend.export.CsvFormat;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.history.table.HtmlCellWriter;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.viewsettings.CallTracerSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.tracer.actions.CallTracerToggleAction;
import com.zendeno.frontend.tracer.actions.FindNextAction;
import com.zendeno.frontend.tracer.actions.HideSelectedAction;
import com.zendeno.frontend.tracer.actions.ShowHiddenAction;
import com.zendeno.frontend.calltree.filter.NodeFilter;
import com.zendeno.frontend.calltree.node.CallRow;
import com.zendeno.frontend.calltree.node.ClassCallNode;
import com.zendeno.frontend.calltree.node.FilterProvider;
import com.zendeno.frontend.calltree.node.NamedCountNode;
import com.zendeno.frontend.calltree.node.ThreadNode;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.ui.StackTraceList;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.Session;
import com.zendeno.session.view.ProbeTelemetryView;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class TracerView extends ExportView implements ResponseListener, ViewKeys {
  /**
   * Key under which the HTML export-all checkbox is saved in the format's translations and read
   * back in configurePanel.
   */
  private static final String      ALL_TRACES_KEY           = "allTraces";
  private static final String      TRACER_VIEW_ID           = "zendeno.views.cpu.tracer";
  /**
   * This and the next constant name the cards for the start and stop hint panels; the table card
   * itself is named "splitPaneEnabled".
   */
  private static final String      START_TRACING_ACTION     = "startCallTracing";
  private static final String      STOP_TRACING_ACTION      = "stopCallTracing";

  private CallTracerToggleAction    recordAction;
  private HideSelectedAction        hideAction;
  private ShowHiddenAction          unhideAction;
  private FindAction                keyboardAction;
  private FindNextAction            findNextAction;

  private TextButtonPanel           startHint;
  private TextButtonPanel           stopHint;

  private CallTracerSettings        exportDelegate;
  private MethodTreeTable           traceTable;
  private JScrollPane               tableScrollPane;
  /**
   * The getSize() value of the first visible trace in the last rebuild, used as the zero point of
   * the CSV time column.
   */
  private long                      startTime;
  /**
   * NodeFilter objects for hidden elements; hideElement keeps out duplicates, and every recording
   * change empties the list.
   */
  private List                      hiddenElements;
  /**
   * Package-visible so TraceLoadTask can compare its length with the trace cap; each
   * ChunkedResponse replaces it, and it is set to null when tracing stops.
   */
  HeapLink[]                        traces;
  /**
   * Indexes into traces at which chunks begin; getCallStack starts its replay at the nearest one
   * not after the selected trace.
   */
  private int[]                     blockStarts;
  private StyledLabel               summaryLabel;

  private JCheckBox                 exportAllBox;
  /**
   * Export cursor that keeps fillRow's position between successive calls.
   */
  private Row                       currentRow;
  MethodTreeContextMenu popupMenu;

  private StackTraceList            stackList;
  private JScrollPane               stackScrollPane;
  private DefaultOverlayable        stackOverlay;

  /**
   * Set by TraceLoadTask once the local-attach warning has been shown.
   */
  boolean                     warningShown;

  static {
    // Registered when the class loads, so chunk entries decoded afterwards are CallRow instances;
    // the casts to CallRow in this class depend on that.
    ChunkedResponse.setChunkFactory(new CallTraceFactory());
  }

  /**
   * Static because it runs inside the super(...) argument, before the instance exists; it marks
   * the CPU view's data source as needing dynamic instrumentation and returns that same object as
   * the settings.
   */
  private static IconResources createSettings(CpuView view) {
    ViewAvailability viewSettings = (ViewAvailability)view.getDataSource();
    viewSettings.setDynamicInstrRequired(true);
    viewSettings.setPerfinoChecksDisabled(false);
    return viewSettings;
  }

  public TracerView(CpuView cpuView) {
    super(cpuView, createSettings(cpuView));

    setPanelName("Call Tracer");
  }

  /**
   * Returns the quick-search action that onInit creates; it is null before onInit runs.
   */
  public FindAction storeSettings() {
    return keyboardAction;
  }

  public FindNextAction getFindNextAction() {
    return findNextAction;
  }

  public CallTracerToggleAction getRecordAction() {
    return recordAction;
  }

  /**
   * Traces go into the saved data only while the record action is selected; otherwise the data
   * keeps whatever chunks it already had.
   */
  public void writeTraces(ProfileData data) {
    if (recordAction.isSelected())
      data.setChunks(traces);
  }

  /**
   * Replaces only the traces; blockStarts keeps the indexes of the last live response.
   */
  public void readTraces(ProfileData data) {
    traces = data.getChunks();
  }

  public MethodTreeTable getTraceTable() {
    return traceTable;
  }

  public HideSelectedAction getHideAction() {
    return hideAction;
  }

  public ShowHiddenAction getUnhideAction() {
    return unhideAction;
  }

  @Override
  public String getPanelTitle() {
    return TRACER_VIEW_ID;
  }

  @Override
  public void onItemAdded(ItemEvent itemEvent) {
    // Row renderers are refreshed only when the added item's name equals the key of the session's
    // telemetry view.
    ProbeTelemetryView output = chooseOutputFile();
    if (output != null && itemEvent.getName().equals(output.getKey()))
      traceTable.refreshRows();
  }

  @Override
  public boolean isViewEnabled(String viewID) {
    // Only the "threads" view counts as enabled, and only while this panel is showing.
    return (viewID.equals("threads")) && isShowing();
  }

  @Override
  public void onSelected() {
    super.onSelected();
    // Each selection adds the export action to the view's actions.
    addAction(getExportPanel());
  }

  @Override
  public synchronized void onResponse(ResponseEvent e) {
    ProfilingData response = e.getResponse();

    if (response instanceof ChunkedResponse)
      applyTraceData((ChunkedResponse)response);
    else if (response instanceof ProbeStateResponse)
      handleTraceStatus((ProbeStateResponse)response);
  }

  /**
   * Both fields are written on the calling thread before the event-thread task is queued, so
   * TraceLoadTask sees the new array.
   */
  private void applyTraceData(ChunkedResponse chunkedResponse) {
    traces = chunkedResponse.getChunks();
    blockStarts = chunkedResponse.getChunkIds();

    SwingUtilities.invokeLater(new TraceLoadTask(this));
  }

  private void handleTraceStatus(ProbeStateResponse stateResponse) {
    // A state response that reports recording leads to a request for the current traces, which
    // later come back as a ChunkedResponse.
    if (stateResponse.isRecording()) {
      FrontendFrame frame = (FrontendFrame)getSession();
      frame.getSessionControl().requestTraces();
    }
  }

  /**
   * Builds new rows and keeps the selection across the rebuild. The last selected row is mapped to
   * its trace, then to the first trace at or after it that is still visible. After the rebuild,
   * the code climbs from that trace to the ancestor of the same row class. For example, if a class
   * node was selected, the new selection is the class node that now holds that first visible
   * trace.
   */
  final SelectionState buildTraceState() {
    Row methodRow = null;
    Row firstVisibleTrace = null;
    int[] rows = traceTable.getSelectedRows();
    if (rows.length > 0) {
      methodRow = traceTable.getRowAt(rows[rows.length - 1]);
      firstVisibleTrace = findFirstVisibleTrace(methodRow);
    }

    List roots = buildTraceRows();

    // Sums the thread-node counts, which buildTraceRows raises once per visible trace; the result
    // is the number of traces displayed.
    int rootCount = 0;
    for (Iterator i = roots.iterator(); i.hasNext(); )
      rootCount += ((ThreadNode)i.next()).getCount();

    Row selectedRoot = null;
    if (firstVisibleTrace != null) {
      selectedRoot = firstVisibleTrace;
      // When the selected row is itself a trace, the classes already match and the loop body never
      // runs.
      while (selectedRoot.getClass() != methodRow.getClass())
        selectedRoot = (Row) selectedRoot.getParent();
    }

    return new SelectionState(roots, selectedRoot, rootCount);
  }

  /**
   * Builds the tree in a single pass, with TraceCursor holding the open thread, named and class
   * nodes. A trace whose thread differs from the open thread node starts a new thread node. A
   * trace whose declaring class matches the open class node joins it; otherwise a new class node
   * starts at this trace's index. For example, T1:A.x, T1:A.y, T1:B.z gives one thread node with
   * class nodes A and B.
   */
  private List buildTraceRows() {
    List result = new ArrayList();

    TraceCursor cursor = new TraceCursor(this, traces);
    // Reset so that the first visible trace of this rebuild sets the time origin.
    startTime = 0;

    for (int i = 0; i < traces.length; i ++) {
      cursor.setIndex(i);
      
      // Hidden traces neither count nor change the open nodes, so the visible traces on each side
      // of them can share one class node.
      if (!isHidden(cursor.current)) {
        ensureThreadNode(result, cursor);
        resolveTraceNode(cursor);
        
        ((CallRow)cursor.current).setParent(cursor.nodeRenderer);
        if (cursor.nodeView != null)
          cursor.nodeView.incrementCount();
        if (cursor.nodeEditor != null)
          cursor.nodeEditor.incrementCount();
        
        // The test uses 0 as "unset", so a first trace whose size is 0 lets the next visible trace
        // set the origin instead.
        if (startTime == 0)
          startTime = cursor.current.getSize();
      }
    }

    return result;
  }

  /**
   * Returns null when the selected row cannot be mapped to a trace, or when every trace from that
   * position onwards is now hidden.
   */
  private CallRow findFirstVisibleTrace(Row methodRow) {
    CallRow methodTrace = findMethodTrace(methodRow);
    int traceIndex = indexOfTrace(methodTrace);
    if (traceIndex == -1) {
      System.err.println("ERROR: method row not found in traces");
      return null;
    }

    for (int i = traceIndex; i < traces.length; i ++) {
      HeapLink trace = traces[i];
      if (!isHidden(trace))
        return (CallRow)trace;
    }

    return null;
  }

  /**
   * A group row stands for its last trace: the loop follows each last child down to a CallRow, and
   * returns null at a group with no children.
   */
  private CallRow findMethodTrace(Row methodRow) {
    // descend along the last children until a trace row is reached
    while (true) {
      if (methodRow instanceof CallRow)
        return (CallRow) methodRow;

      ExpandableRow row = (ExpandableRow) methodRow;
      int childCount = row.getChildrenCount();
      if (childCount == 0) {
        System.err.println("ERROR: method row not found in traces");
        return null;
      } else {
        methodRow = (Row) row.getChildAt(childCount - 1);
      }
    }
  }

  /**
   * Compares by identity with a linear scan and returns -1 when the row is not in the current
   * array.
   */
  private int indexOfTrace(CallRow methodTrace) {
    for (int i = 0; i < traces.length; i ++) {
      if (traces[i] == methodTrace)
        return i;
    }

    return -1;
  }

  /**
   * A trace is hidden when any filter matches it; the size check skips the session-view lookup
   * when nothing is hidden.
   */
  private boolean isHidden(HeapLink trace) {
    if (hiddenElements.size() == 0)
      return false;

    SnapshotView sessionView = ((FrontendFrame)getSession()).getSessionView();
    for (Iterator i = hiddenElements.iterator(); i.hasNext(); ) {
      NodeFilter filter = (NodeFilter)i.next();
      if (filter.matches(trace, sessionView))
        return true;
    }

    return false;
  }

  private void ensureThreadNode(List result, TraceCursor cursor) {
    // A new thread node starts whenever the thread id changes between consecutive visible traces,
    // so the sequence T1, T2, T1 gives three thread nodes.
    if (cursor.nodeView == null || cursor.current.getToId() != cursor.nodeView.getThreadId().longValue())
      startThreadNode(cursor, result);
  }

  private void resolveTraceNode(TraceCursor cursor) {
    // The first trace after a thread change always starts a class node. A trace with an unknown
    // method id is only logged and is added to no class node.
    if (cursor.nodeRenderer == null) {
      startClassNode(cursor);
    } else {
      SnapshotView sessionView = ((FrontendFrame)getSession()).getSessionView();
      long methodId = cursor.current.getFromId();
      MethodInfo2 methodData = (MethodInfo2)sessionView.getPrimaryMap().get(methodId);
      if (methodData == null)
        System.err.println("ERROR: Unknown method id " + methodId);
      else if (methodData.getDeclaringType().equals(cursor.nodeRenderer.getOwner()))
        cursor.nodeRenderer.addChild(cursor.current);
      else
        startClassNode(cursor);
    }
  }

  /**
   * Compacts the open class, named and thread nodes, inner ones first, before replacing them. It
   * then clears the inner nodes so the next trace builds a fresh class and named node under the
   * new thread.
   */
  private void startThreadNode(TraceCursor cursor, List result) {
    if (cursor.nodeRenderer != null)
      cursor.nodeRenderer.compact();
    if (cursor.nodeEditor != null)
      cursor.nodeEditor.compact();
    if (cursor.nodeView != null)
      cursor.nodeView.compact();
    HeapLink current = cursor.current;
    cursor.nodeView = new ThreadNode(current.getToId(), current.getSize(), this);
    result.add(cursor.nodeView);
    cursor.nodeEditor = null;
    cursor.nodeRenderer = null;
  }

  /**
   * When the method id is unknown, the method returns before compacting anything, and the previous
   * class node stays open.
   */
  private void startClassNode(TraceCursor cursor) {
    HeapLink current = cursor.current;
    SnapshotView sessionView = ((FrontendFrame)getSession()).getSessionView();
    long methodId = current.getFromId();
    MethodInfo2 methodData = (MethodInfo2)sessionView.getPrimaryMap().get(methodId);
    if (methodData == null) {
      System.err.println("ERROR: Unknown method id " + methodId);
      return;
    }
    if (cursor.nodeRenderer != null)
      cursor.nodeRenderer.compact();
    if (cursor.nodeEditor != null)
      cursor.nodeEditor.compact();
    HeapClassData owner = methodData.getDeclaringType();
    // The class node is given the trace array and the current index, so it begins at this trace.
    cursor.nodeRenderer = new ClassCallNode(owner, cursor.items, cursor.index, current.getSize());
    startMethodNode(owner, cursor);
    // Runs after startMethodNode has settled the current named node; if that lookup failed, the
    // class node goes under the previous named node, or under none.
    if (cursor.nodeEditor != null)
      cursor.nodeEditor.addChild(cursor.nodeRenderer);
  }

  /**
   * Looks up the declaring type's super-class id in the primary map and uses the entry's method
   * name as the group name. A new named node, attached to the thread node, is created only when
   * that name differs from the open one, so consecutive classes with the same name share a group.
   */
  private void startMethodNode(HeapClassData owner, TraceCursor cursor) {
    SnapshotView sessionView = ((FrontendFrame)getSession()).getSessionView();
    Long superId = owner.getSuperClassId();
    MethodInfo2 superData = (MethodInfo2)sessionView.getPrimaryMap().get(superId);
    if (superData == null) {
      System.err.println("ERROR: Unknown package id " + superId);
      return;
    }
    String superName = superData.getMethodName();

    if (cursor.nodeEditor == null || !cursor.nodeEditor.getName().equals(superName)) {
      cursor.nodeEditor = new NamedCountNode(superName, cursor.current.getSize());
      if (cursor.nodeView != null)
        cursor.nodeView.addChild(cursor.nodeEditor);
    }
  }

  /**
   * Empties the hidden filters on every change. When getDefaultAction() is true and traces are
   * present, it requests the class list, flushes pending data and rebuilds synchronously. When it
   * is true and no traces are held yet, it only requests them. When it is false, it shows the
   * start hint and drops the traces. The record action is enabled only while getDefaultAction() is
   * false.
   */
  @Override
  public void onRecordingChange() {
    super.onRecordingChange();
    
    hiddenElements.clear();
    ProfilingSessionController sessionControl = ((FrontendFrame)getSession()).getSessionControl();
    boolean recording = sessionControl.getDefaultAction();
    if (recording) {
      if (traces != null) {
        sessionControl.requestClassList();
        sessionControl.flushPendingData();
        setCurrentCard("splitPaneEnabled");
        SelectionState selectionState = buildTraceState();
        traceTable.setState(selectionState);
        updateSummary();
      } else {
        sessionControl.requestTraces();
      }
    } else {
      setCurrentCard(START_TRACING_ACTION);
      traces = null;
      traceTable.clearOriginalRows();
    }
    
    recordAction.setEnabled(!recording);
    traceTable.updateActionStates();
  }

  @Override
  public void onClear() {
    super.onClear();
    recordAction.resetStarted();
    traceTable.clearOriginalRows();
  }

  @Override
  public void onSessionStop() {
    super.onSessionStop();
    recordAction.setEnabled(false);
    recordAction.setRecording(false);
  }

  /**
   * The row must implement FilterProvider; an equal filter is added only once. The rows are not
   * rebuilt here, so the element stays on screen until refreshTraces runs.
   */
  public void hideElement(Row node) {
    NodeFilter filter = ((FilterProvider)node).getFilter();
    if (!hiddenElements.contains(filter))
      hiddenElements.add(filter);
  }

  /**
   * Cancelling the dialog leaves the filters unchanged; confirming removes the selected filters
   * and rebuilds the rows.
   */
  public void loadSettings() {
    HiddenElementsDialog dialog = new HiddenElementsDialog(getHostWindow(), this);
    dialog.setItems(hiddenElements);
    dialog.setVisible(true);

    if (!dialog.isConfirmed())
      return;

    hiddenElements.removeAll(dialog.getSelectedItems());

    refreshTraces();
  }

  // rebuilds the open calls of the trace's thread from the entries and exits recorded before it
  private long[] getCallStack(int index) {
    // With no chunk starts there is no point to replay from, and updateStackList then prints "not
    // found".
    if (blockStarts.length == 0)
      return null;
    
    Stack result = new Stack();

    long threadId = traces[index].getToId();

    int startIndex = 0;
    // Takes the last chunk start at or before the index: with starts {0, 500, 1200} and index 800
    // the replay begins at 500; if none qualifies, it begins at 0.
    for (int i = blockStarts.length - 1; i >= 0; i --) {
      if (blockStarts[i] <= index) {
        startIndex = blockStarts[i];
        break;
      }
    }

    // Only traces of the selected trace's thread affect its stack.
    for (int i = startIndex; i <= index; i ++) {
      if (traces[i].getToId() != threadId)
        continue;

      // Earlier entries push and earlier exits pop, while at the selected index only an exit is
      // applied. For entry a, entry b, exit b and a selected entry c, the stack is [a]. A selected
      // exit of c that follows entry c pops c, which leaves [a].
      if (i < index || traces[i].isNegative()) {
        if (traces[i].isNegative()) {
          // An exit that does not match the top is ignored; calls that began before the replay
          // start produce such exits.
          if (!result.isEmpty() && traces[i].getFromId() == ((Long)result.peek()).longValue())
            result.pop();
        } else {
          result.push(Long.valueOf(traces[i].getFromId()));
        }
      }
    }

    long[] methodIds = new long[result.size()];
    int j = 0;
    for (Iterator i = result.iterator(); i.hasNext(); ) {
      // Stack's iterator runs from bottom to top, so filling from the end puts the innermost call
      // first: the stack [a, b] gives {b, a}.
      methodIds[methodIds.length - 1 - j ++] = ((Long)i.next()).longValue();
    }

    return methodIds;
  }

  @Override
  public ViewSettingsDialogBase createDataModel() {
    // Created on first use and then reused, so settings changes made through the dialog persist
    // for the view's lifetime.
    if (exportDelegate == null)
      exportDelegate = new CallTracerSettings((FrontendFrame)getSession());
    return exportDelegate;
  }

  @Override
  protected void onInit() {
    super.onInit();
    this.recordAction = new CallTracerToggleAction(this);
    
    // The table is created before the actions that take it as an argument.
    this.traceTable = new MethodTreeTable(this);
    this.hideAction = new HideSelectedAction(traceTable);
    this.unhideAction = new ShowHiddenAction(this);
    this.keyboardAction = new FindAction(traceTable::startQuickSearch);
    this.findNextAction = new FindNextAction(traceTable);
  }

  @Override
  protected void createCards() {
    super.createCards();

    startHint = new TextButtonPanel(this, recordAction, "Press", "to start call tracing");
    stopHint = new TextButtonPanel(this, recordAction, "Call traces are being recorded. Press", "to stop call tracing and show the recorded data.");

    // The filter list is created here rather than in a field initializer, so isHidden and
    // updateStackList rely on createCards having run.
    this.hiddenElements = new ArrayList();
    this.summaryLabel = new StyledLabel(" ");
    this.exportAllBox = new JCheckBox("Export all call traces");
    this.popupMenu = new MethodTreeContextMenu(this);

    stackList = new StackTraceList((FrontendFrame)getSession());
    stackList.setModel(new DefaultListModel());
    stackScrollPane = stackList.installMouseListener();
    stackOverlay = new DefaultOverlayable(stackScrollPane);
    JLabel label = new JLabel("Please select a method trace to view the stack trace");
    label.setEnabled(false);
    // The hint label covers the empty stack list until updateStackList finds a selected trace row.
    stackOverlay.addOverlayComponent(label, 0);
  }

  @Override
  protected void layoutPanel() {
    super.layoutPanel();

    addCard(startHint, START_TRACING_ACTION);
    addCard(stopHint, STOP_TRACING_ACTION);

    tableScrollPane = new JScrollPane(traceTable);
    tableScrollPane.setBorder(null);
    SwingUtils.whitenViewport(tableScrollPane);

    // The summary line sits above the trace table on the left, and the stack list fills the detail
    // side of the split pane.
    JPanel leftPanel = getContentPanel();
    leftPanel.add(tableScrollPane, BorderLayout.CENTER);
    leftPanel.add(createSummaryPanel(), BorderLayout.NORTH);

    JPanel detailPanel = getDetailPanel();
    detailPanel.setLayout(new BorderLayout());
    detailPanel.add(stackOverlay);
  }

  @Override
  protected boolean supportsSplitPane() {
    return true;
  }

  private JPanel createSummaryPanel() {
    JPanel result = new JPanel(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP)));
    result.add(summaryLabel);
    return result;
  }

  @Override
  protected void onLayoutDone() {
    super.onLayoutDone();
    
    ProfilingSessionController sessionControl = ((FrontendFrame)getSession()).getSessionControl();
    // Handlers are registered only after layout, so an incoming response always finds the table
    // and cards in place.
    sessionControl.addMessageHandler(ChunkedResponse.class,  this);
    sessionControl.addMessageHandler(ProbeStateResponse.class, this);

    MouseListener popupListener = createPopupListener(traceTable);
    traceTable.addMouseListener(popupListener);
    // The viewport also gets the listener, so clicks in the empty area below the rows still reach
    // the popup menu.
    tableScrollPane.getViewport().addMouseListener(popupListener);
  }

  private MouseListener createPopupListener(JTable table) {
    return new TablePopupListener(this, table);
  }

  @Override
  protected void configureToolbar(ButtonBarBuilder builder) {
    super.configureToolbar(builder);
    
    builder.prependAction(recordAction, ButtonBarBuilder.PRIORITY_HIGH);

    builder.addGlue(ButtonBarBuilder.PRIORITY_HIGH);

    builder.prependAction(hideAction, ButtonBarBuilder.PRIORITY_NORMAL);
    builder.prependAction(unhideAction, ButtonBarBuilder.PRIORITY_NORMAL);

    builder.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);

    builder.prependAction(traceTable.getPreviousAction(), ButtonBarBuilder.PRIORITY_NORMAL);
    builder.prependAction(traceTable.getNextAction(), ButtonBarBuilder.PRIORITY_NORMAL);
  }

  @Override
  protected void configureMenu(MenuBuilder builder) {
    super.configureMenu(builder);

    builder.addAction(recordAction, MenuBuilder.PRIORITY_HIGH);
    builder.addSeparator(MenuBuilder.PRIORITY_HIGH);

    builder.addAction(hideAction, MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(unhideAction, MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(traceTable.getExceptionalAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(traceTable.getAddAsExceptionalAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

    builder.addAction(traceTable.getPreviousAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(traceTable.getNextAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(traceTable.getStatisticsAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(traceTable.getLogarithmicAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(traceTable.getMethodStatisticsAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

    builder.addAction(keyboardAction, MenuBuilder.PRIORITY_LOW);
    builder.addSeparator(MenuBuilder.PRIORITY_LOW);
    builder.addAction(getExportPanel(), MenuBuilder.PRIORITY_LOW);
    builder.addSeparator(MenuBuilder.PRIORITY_LOW);
  }

  public ProbeTelemetryView chooseOutputFile() {
    // Returns null when the frame has no session; otherwise the telemetry view supplies the trace
    // cap and the record-filtered setting.
    FrontendFrame frame = (FrontendFrame)getSession();
    Session session = frame.getSession2();
    return session == null ? null : session.getTelemetryView();
  }

  public void setTracingActive(boolean active) {
    // Starting shows the stop hint and empties the table; in both cases the recording state is
    // sent with the telemetry view's filter flag and cap.
    if (active) {
      setCurrentCard(STOP_TRACING_ACTION);
      traceTable.clearOriginalRows();
    }
    traceTable.updateActionStates();
    ProbeTelemetryView output = chooseOutputFile();
    ((FrontendFrame)getSession()).getSessionControl().setTraceRecording(active, output.isRecordFiltered(), output.getMaxTraces());
  }

  public boolean isSplitPaneEnabled() {
    return getCurrentCard().equals("splitPaneEnabled");
  }

  public long getStartTime() {
    return startTime;
  }

  public void updateStackList() {
    boolean splitPaneEnabled = isSplitPaneEnabled();
    int selectedRow = traceTable.getSelectedRow();
    // The stack is shown only in the table card and only when the selected row is a single trace,
    // not a group row.
    boolean methodRow = splitPaneEnabled
            && selectedRow > -1
            && (traceTable.getRowAt(selectedRow) instanceof CallRow);

    ((DefaultListModel) stackList.getModel()).clear();
    
    DefaultListModel model = (DefaultListModel)stackList.getModel();
    model.clear();

    if (methodRow) {
      long[] callStack = getCallStack(indexOfTrace((CallRow)traceTable.getRowAt(selectedRow)));
      if (callStack != null) {
        // An empty stack means the trace had no open caller in the replayed range, and is listed
        // as a top-level call.
        if (callStack.length == 0)
          model.addElement("<top level call>");
        else
          StackTraceFormatter.fillFromFrameIds(((FrontendFrame)getSession()).getSessionView(), model, callStack);
      } else {
        System.out.println("not found");
      }
    }

    // Hiding works on any selected row, while showing hidden elements needs at least one filter.
    hideAction.setEnabled(splitPaneEnabled && selectedRow > -1);
    unhideAction.setEnabled(splitPaneEnabled && hiddenElements.size() > 0);
    stackOverlay.setOverlayVisible(!methodRow);
  }

  public void refreshTraces() {
    SelectionState selectionState;

    FrontendFrame frame = (FrontendFrame)getSession();
    ProfilingSessionController sessionControl = frame.getSessionControl();
    // When a progress display is already up, or the application runs in console mode, the tree is
    // built directly; otherwise it is built inside a wait dialog through RootNodeCallable.
    if (sessionControl.isProgressVisible() || FrontendApplication.getInstance().isConsoleMode()) {
      selectionState = buildTraceState();
    } else {
      selectionState = (SelectionState) WaitDialogs
              .runWaitingQuietly(new RootNodeCallable(this), "Building traces ...", getHostWindow());
    }
    traceTable.setState(selectionState);
    updateSummary();
  }

  private void updateSummary() {
    StringBuilder labelText = new StringBuilder();
    // With 120 displayed out of 500 and 2 filters, the text is "{120:bold} of {500:bold} traces,
    // {2:bold} hidden elements"; the "of" total appears only when filters exist.
    labelText.append("{").append(traceTable.refreshRenderers()).append(":bold}");
    if (hiddenElements.size() > 0) {
      labelText.append(" of ").append("{").append(traces.length).append(":bold}");
    }
    labelText.append(" traces").append(", ");
    labelText.append("{").append(hiddenElements.size()).append(":bold}");
    labelText.append(" hidden elements");
    summaryLabel.clearStyleRanges();
    StyledLabelBuilder.setStyledText(summaryLabel, labelText.toString());
  }

  @Override
  protected boolean isSupported(ReportFormat format) {
    // CSV is added to the formats the base view supports; CSV rows come from addHeaders and
    // fillRow.
    return super.isSupported(format) || format instanceof CsvFormat;
  }

  @Override
  protected void configurePanel(JPanel panel, ReportFormat format) {
    super.configurePanel(panel, format);
    // The export-all checkbox appears only for HTML, restored from the saved option with a default
    // of false.
    if (format == HTML_FORMAT) {
      panel.add(exportAllBox);
      exportAllBox.setSelected(readBoolean(format, ALL_TRACES_KEY, false));
    }
  }

  @Override
  protected void storeOptions(ReportFormat format) {
    super.storeOptions(format);
    format.getTranslations().put(ALL_TRACES_KEY, Boolean.toString(isExportAllChecked()));
  }

  private boolean isExportAllChecked() {
    return exportAllBox.isSelected();
  }

  @Override
  protected void addHtmlItems(List items) {
    super.addHtmlItems(items);
    items.add(new SelectableItem("Trace count", String.valueOf(traces.length)));
    items.add(new SelectableItem("Displayed trace count", String.valueOf(traceTable.refreshRenderers())));
    items.add(new SelectableItem("Hidden elements", String.valueOf(hiddenElements.size())));
  }

  @Override
  protected boolean writeContent(PrintWriter out, File screenshotDir) {
    out.print("<table class=\"monitor\" border=\"0\" cellpadding=\"0\">\n");
    writeTableRows(out, screenshotDir);
    out.print("</table>\n");
    return true;
  }

  protected void writeTableRows(PrintWriter out, File screenshotDir) {
    // With export-all checked, every row under the root is written by walking nextRow, collapsed
    // ones included; otherwise only the rows the table currently shows, in display order.
    HtmlCellWriter writer = new HtmlCellWriter(getTraceTable().getColumnModel().getColumnCount());
    if(isExportAllChecked()){
      Row currentRow=QuickSearchTreeTable.nextRow((RootExpandableRow)((TreeTableModel)traceTable.getModel()).getRoot());
      while(currentRow!=null){
        writeRow(out, screenshotDir,  currentRow, writer);
        currentRow=QuickSearchTreeTable.nextRow(currentRow);
      }
    }else{
      int count = traceTable.getRowCount();
      for (int i = 0; i < count; i ++) {
        Row row = traceTable.getRowAt(i);
        writeRow(out, screenshotDir, row, writer);
      }
    }
  }

  private void writeRow(PrintWriter out, File screenshotDir, Row row, HtmlCellWriter writer) {
    out.print("<tr>");
    int columnCount = getTraceTable().getColumnModel().getColumnCount();
    for (int j = 0; j < columnCount; j ++) {
      // Trace rows merge the first two columns: column 0 spans two and column 1 is skipped, so
      // with four columns a trace row writes three cells and a group row four.
      if (row instanceof CallRow) {
        if (j == 0)
          writer.setColspan(2);
        else if (j == 1)
          continue;
      }

      Object value = row.getValueAt(j);
      // Renderers are taken from row 0, column j. The tree renderer is unwrapped, and the row's
      // level becomes the indent; other columns use level 1.
      TableCellRenderer renderer = traceTable.getCellRenderer(0, j);
      int level;
      if (renderer instanceof TreeTableCellRenderer) {
        renderer = ((TreeTableCellRenderer)renderer).getActualCellRenderer();
        level = row.getLevel();
      } else
        level = 1;
      // Components that are neither labels nor panels become an empty cell, which keeps the
      // columns aligned.
      JComponent c = (JComponent)renderer.getTableCellRendererComponent(traceTable, value, false, false, 0, j);
      if (c instanceof JLabel)
        writer.writeLabelCellIndented((JLabel)c, out, screenshotDir, level);
      else if (c instanceof JPanel)
        writer.writePanelCell((JPanel)c, out, screenshotDir);
      else
        out.print("<td>&nbsp;</td>");
    }

    out.print("</tr>\n");
  }

  @Override
  protected void addHeaders(List headers) {
    headers.add("Thread");
    headers.add("Method");
    headers.add("Exit");
    headers.add("Time (microseconds)");
  }

  @Override
  protected boolean fillRow(int index, List cells) {
    if(index==0){
      currentRow=null;
      currentRow=QuickSearchTreeTable.nextRow((RootExpandableRow)((TreeTableModel)traceTable.getModel()).getRoot());
      
      if(currentRow==null)
        return false;
    }
    currentRow = traceTable.findNextMethodRow(currentRow);
    if(currentRow==null)
      return false;

    SnapshotView sessionView = ((FrontendFrame)getSession()).getSessionView();
    CallRow row = (CallRow) currentRow;
    // The thread is looked up by the trace's to-id in the property map; a missing entry gives a
    // placeholder name.
    ThreadInfo2 threadData = (ThreadInfo2) sessionView.getPropertyMap().get(row.getToId());
    cells.add(threadData == null ? "<unknown thread>" : threadData.getThreadName());
    StringBuilder methodText = new StringBuilder();
    MethodInfo2 method = (MethodInfo2) sessionView.getPrimaryMap().get(row.getFromId());
    if (method != null)
      CallFormatter.appendCallSite(methodText, method.getDeclaringType(), method, 0, GroupingType.METHOD, true, true, sessionView);
    else
      methodText.append("<unknown method>");
    cells.add(methodText.toString());
    // The exit column is isNegative(), the same flag getCallStack treats as a method exit.
    cells.add(String.valueOf(row.isNegative()));
    // Time is relative to the first visible trace of the last rebuild: a size of 1500 with a
    // startTime of 1000 writes 500.
    cells.add(String.valueOf(row.getSize() - startTime));
    return true;
  }

}
