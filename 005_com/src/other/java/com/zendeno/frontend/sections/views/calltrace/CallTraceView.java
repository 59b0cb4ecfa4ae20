/*
 * Shows recorded method call traces in a tree table inside a CPU view, and shows the open call
 * stack of the selected trace in a list in the bottom of a split pane. setRecording turns
 * recording on and off by sending SET_TRACE_RECORD to the connection. Stopping, or a data change
 * while no traces are held, sends GET_TRACES, and the reply reaches applyTraces and then
 * refreshTraces on the Swing event thread. The rebuild walks the flat traces array once with a
 * TraceCursor, grouping consecutive events into thread, name and class rows and skipping events
 * matched by the hidden-element filters. The fields traces, parentIndices, hiddenElements and
 * baseTime are shared by tree building, stack lookup, the summary and HTML and CSV export.
 */
package com.zendeno.frontend.sections.views.calltrace;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.settings3.Feature;
import com.zendeno.view.settings.CallTracerSettings;
import com.zendeno.core.persistence.SnapshotData;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.protocol.request.RecordTraceRequest;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.snapshot.TraceData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MonitorEvent;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.ExportDialog;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.base.display.ViewDataSupport;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.d.b.grid.HtmlCellWriter;
import com.zendeno.frontend.settings3.CallTracerSettingsPanel;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.bookmarks.StackTraceList;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.treetable.actions.CallTracerToggleAction;
import com.zendeno.frontend.treetable.actions.HideSelectedAction;
import com.zendeno.frontend.treetable.actions.ShowHiddenAction;
import com.zendeno.frontend.sections.views.calltrace.filter.HiddenElementFilter;
import com.zendeno.frontend.sections.views.calltrace.rows.HiddenElementRow;
import com.zendeno.frontend.sections.views.calltrace.rows.TraceClassRow;
import com.zendeno.frontend.sections.views.calltrace.rows.TraceGroupRow;
import com.zendeno.frontend.sections.views.calltrace.rows.TraceMethodNameRow;
import com.zendeno.frontend.sections.views.calltrace.rows.TraceMethodRow;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Most components are created in createComponents and createActions, not in the constructor, so
 * traceTable, hiddenElements and the stack list are null until those hooks have run. Methods such
 * as onSessionChanged, isFiltered and updateDetailPanel use them without null checks.
 */
public class CallTraceView extends BasePanel<FrontendContext> implements CallTracerListener, FeatureKeys {
   private static final String VIEW_ID = "zendeno.advancedCpu.callTracer";

   /**
    * Card names for the panels shown before recording starts and while it runs. layoutComponents
    * registers them, and setRecording and onDataChanged switch to them, alongside the
    * "splitPaneEnabled" card that shows results.
    */
   private static final String START_TRACING = "startCallTracing";
   private static final String STOP_TRACING = "stopCallTracing";

   static {
      // Makes TraceData build each trace entry as a TraceMethodRow. The casts of MonitorEvent
      // entries to TraceMethodRow in collectRootTraces and findTraceForRow rely on entries coming
      // from this factory.
      TraceData.setTraceFactory(TraceMethodRow::new);
   }

   /**
    * Static because it runs as an argument to the super constructor, before the instance exists.
    * It changes the availability object held by the CpuView's policy in place, turning
    * instrumentation on and clearing the snapshot-disabled flag, and returns that same object as
    * the detail column.
    */
   private static DetailColumn<FrontendContext> createPolicy(CpuView cpuView) {
      ViewAvailability policy = (ViewAvailability) cpuView.getPolicy().getAvailability();
      policy.setInstrumentationEnabled(true);
      policy.setSnapshotDisabled(false);
      return policy;
   }

   private HideSelectedAction stackTraceAction;
   private ShowHiddenAction unhideAction;
   private FindAction tableFilter;
   private LabeledButtonPanel startRecordButton;
   private LabeledButtonPanel stopRecordButton;
   private CallTraceTable traceTable;
   private ScrollPane traceScrollPane;

   /**
    * Timestamp of the first trace kept by the last rebuild; CSV export reports each trace's time
    * relative to it.
    */
   private long baseTime;
   /**
    * Filters for hidden elements; an event matched by any of them is left out of the tree. Created
    * in createActions and emptied on every data change.
    */
   private List<HiddenElementFilter> hiddenElements;

   /**
    * Recorded events in recording order, taken from a GET_TRACES reply or a snapshot; tree rows,
    * stack lookup and export all index into this array.
    */
   private MonitorEvent[] traces;
   /**
    * Positions in traces from which getCallStack may start replaying a thread's entries and exits,
    * so it need not start at the front of the array.
    */
   private int[] parentIndices;

   private StyledLabel summaryLabel;
   /**
    * Position of the CSV export between successive addExportRow calls; reset when row 0 is
    * requested.
    */
   private Row cursorRow;

   /**
    * Shown as the popup menu by the listener that createPopupListener builds.
    */
   private ExportTableModel contextMenu;

   private StackTraceList stackList;
   private ScrollPane stackScrollPane;
   private DefaultOverlayable stackOverlay;

   /**
    * Set once the local-attach warning has been shown, so later trace loads in this view do not
    * show it again.
    */
   private boolean attachWarningShown;

   /**
    * Registers this view with the frontend's event bus; the super constructor gets the
    * availability built by createPolicy.
    */
   public CallTraceView(CpuView cpuView) {
      super(cpuView, createPolicy(cpuView));
      setViewType(ViewType.CALL_TRACER);
      getFrontend().getEventBus().register(this);
   }

   /**
    * Calls super.getViewContext() directly because the getViewContext override at the end of this
    * class calls back into this method. Calling the override here would recurse without end.
    */
   public CpuView getCpuView() {
      return (CpuView) super.getViewContext();
   }

   public CallTracerToggleAction getToggleAction() {
      return getCpuView().getCallTracerAction();
   }

   /**
    * Stores traces in the snapshot only while the toggle action reports started and both arrays
    * are present; otherwise the snapshot gets no trace data.
    */
   public void saveTraces(SnapshotData snapshot) {
      if (getToggleAction().isStarted() && traces != null && parentIndices != null) {
         snapshot.setTraceData(new TraceData(traces, parentIndices));
      }
   }

   /**
    * A snapshot without trace data leaves the current arrays untouched. Only the arrays are
    * replaced here; the tree is not rebuilt.
    */
   public void loadTraces(SnapshotData snapshot) {
      TraceData traceData = snapshot.getTraceData();
      if (traceData != null) {
         traces = traceData.getTraces();
         parentIndices = traceData.getIndexes();
      }
   }

   public CallTraceTable getTraceTable() {
      return traceTable;
   }

   public HideSelectedAction getStackTraceAction() {
      return stackTraceAction;
   }

   public ShowHiddenAction getUnhideAction() {
      return unhideAction;
   }

   public FindAction getTableFilter() {
      return tableFilter;
   }

   @Override
   public String getViewId() {
      return VIEW_ID;
   }

   /**
    * Rows are refreshed only when the changed setting's name equals the identifier of this view's
    * current settings; any other change only reaches the super implementation.
    */
   @Override
   public void onSessionChanged(SettingsChangeEvent event) {
      super.onSessionChanged(event);

      CallTracerSettings session = getCurrentSession();
      if (session != null && event.getName().equals(session.getIdentifier()))
         traceTable.refreshRows();
   }

   @Override
   public boolean isFeatureEnabled(String key) {
      return key.equals("threads") && isShowing();
   }

   @Override
   public void onActivated() {
      super.onActivated();
      registerAction(getStartButton());
   }

   /**
    * Runs on whatever thread delivers the GET_TRACES reply. The arrays are stored at once, while
    * card switching, the rebuild and the dialogs are deferred to the Swing event thread.
    */
   private void applyTraces(TraceData data) {
      traces = data.getTraces();
      parentIndices = data.getIndexes();

      SwingUtilities.invokeLater(() -> {
         setCurrentCard("splitPaneEnabled");
         refreshTraces();

         // A trace count equal to the configured maximum means recording reached the cap, so the
         // user is warned about it.
         if (traces.length == getFrontend().getSessionConf().getMaxCallTraces()) {
            DialogUtil.showMessage(this,
                  CpuMessages.getString("maximum.number.of.call.traces.alert"),
                  CpuMessages.getText("maximum.number.of.call.traces.message",
                        "The maximum number of recorded call traces has been reached.\n" +
                              "You can raise this cap in the view settings."),
                  JOptionPane.WARNING_MESSAGE);
         }

         // Shown at most once per view instance, and only when the event bus reports local attach
         // while not connected. The flag is set only after the message has actually been shown.
         if (!attachWarningShown) {
            if (!getFrontend().getEventBus().isConnected() && getFrontend().getEventBus().isLocalAttach()) {
               DialogUtil.showMessage(this,
                     CpuMessages.getString("method.exits.may.be.missing.alert"),
                     CpuMessages.getText("method.exits.may.be.missing.message",
                           "When using local attach mode, some method exits in the call tracer may be missing.\n\n" +
                                 "This limitation concerns methods calls that were in progress at the time of attaching."),
                     JOptionPane.WARNING_MESSAGE, Feature.CALL_TRACER_ATTACH_WARNING);
               attachWarningShown = true;
            }
         }

         getStartButton().setEnabled(true);
      });
   }

   /**
    * Rebuilds the tree and works out what to select afterwards. The last selected row is resolved
    * to a visible trace before the rebuild, and the total count is the sum of getTraceCount over
    * all thread groups.
    */
   private CallTraceSelection buildTraceModel() {
      Row node = null;
      TraceMethodRow selectedMethod = null;
      int[] selected = traceTable.getSelectedRows();

      if (selected.length > 0) {
         node = traceTable.getRowAt(selected[selected.length - 1]);
         selectedMethod = findTraceForRow(node);
      }

      List<TraceGroupRow> rootTraces = collectRootTraces();

      int traceCount = 0;
      for (TraceGroupRow trace : rootTraces)
         traceCount += trace.getTraceCount();

      // The climb runs after collectRootTraces has reset the trace's parent links. It stops at the
      // first ancestor of the same row class as the old selection, so a selected class row is
      // replaced by the class row that now holds that trace.
      Row selectedTrace = null;
      if (selectedMethod != null) {
         selectedTrace = selectedMethod;
         while (selectedTrace.getClass() != node.getClass())
            selectedTrace = (Row) selectedTrace.getParent();
      }

      return new CallTraceSelection(rootTraces, selectedTrace, traceCount);
   }

   /**
    * One pass over traces that turns each kept event into a leaf under thread group, name and
    * class rows. Events whose class trace mode passes NodeKind.isTraced, and events any hidden
    * filter matches, are skipped before any row is touched. A new group starts each time the
    * thread id changes, so thread ids 1, 1, 2, 1 give three groups, not two. Within a group,
    * consecutive events of the same class share one class row.
    */
   private List<TraceGroupRow> collectRootTraces() {
      ArrayList<TraceGroupRow> roots = new ArrayList<>();
      TraceCursor trace = new TraceCursor(traces);

      // Reset so the first kept event of this pass sets it again.
      baseTime = 0;

      SessionPanel session = getFrontend().getSessionPanel();

      for (int n = 0; n < traces.length; n++) {
         trace.moveTo(n);
         MethodDescriptor2 methodDesc = session.findMethodDesc(trace.current.getMethodId());
         ClassInfo currentClass;
         if (methodDesc != null && (currentClass = methodDesc.getClassInfo()) != null && NodeKind.isTraced(currentClass.getTraceMode()))
            continue;

         if (isFiltered(trace.current))
            continue;

         addTraceNode(roots, trace);
         advanceCursor(trace);

         ((TraceMethodRow) trace.current).setParent(trace.currentClass);

         if (trace.currentGroup != null)
            trace.currentGroup.finish();

         if (trace.currentMethod != null)
            trace.currentMethod.finish();

         // The first kept event's timestamp becomes baseTime; a timestamp of 0 leaves it to be set
         // by a later event.
         if (baseTime == 0)
            baseTime = trace.current.getTimestamp();
      }

      return roots;
   }

   /**
    * Maps a selected row of any level to a trace that is still visible. It descends to the row's
    * last trace, finds that trace in traces by reference, then runs the scan below. Returns null
    * when the row holds no trace or when no visible event follows it.
    */
   private TraceMethodRow findTraceForRow(Row node) {
      TraceMethodRow selectedMethod = findTraceInRow(node);
      int index = indexOfTrace(selectedMethod);

      if (index == -1) {
         System.err.println("ERROR: method row not found in traces");
         return null;
      }

      // the selected trace may be hidden, so use the first following trace that is not hidden
      for (int n = index; n < traces.length; n++) {
         MonitorEvent trace = traces[n];
         if (!isFiltered(trace))
            return (TraceMethodRow) trace;
      }

      return null;
   }

   /**
    * Follows the last child at each level, so a group or class row resolves to the latest trace it
    * contains. An expandable row with no children ends the search with null.
    */
   private TraceMethodRow findTraceInRow(Row node) {
      while (!(node instanceof TraceMethodRow)) {
         ExpandableRow expandableRow = (ExpandableRow) node;
         int childCount = expandableRow.getChildrenCount();
         if (childCount == 0) {
            System.err.println("ERROR: method row not found in traces");
            return null;
         }

         node = (Row) expandableRow.getChildAt(childCount - 1);
      }
      return (TraceMethodRow) node;
   }

   /**
    * Compares by reference, because tree trace rows are the same objects as the array entries; the
    * search is linear in the number of traces.
    */
   private int indexOfTrace(TraceMethodRow trace) {
      for (int n = 0; n < traces.length; n++) {
         if (traces[n] == trace)
            return n;
      }
      return -1;
   }

   /**
    * Returns true as soon as any hidden filter matches; with no filters the session is not looked
    * up at all.
    */
   private boolean isFiltered(MonitorEvent record) {
      if (hiddenElements.size() == 0)
         return false;

      SessionPanel session = getFrontend().getSessionPanel();

      for (HiddenElementFilter filter : hiddenElements) {
         if (filter.matches(record, session))
            return true;
      }

      return false;
   }

   /**
    * Opens a new thread group for the first kept event and whenever the event's thread differs
    * from the open group's id.
    */
   private void addTraceNode(List<TraceGroupRow> roots, TraceCursor trace) {
      if (trace.currentGroup == null || trace.current.getThreadId() != trace.currentGroup.getGroupId())
         createGroupNode(trace, roots);
   }

   /**
    * With no open class row, as right after a new group, a class row is created. Otherwise the
    * event joins the open class row when its ClassInfo equals that row's, with two nulls counting
    * as equal, and starts a new class row when it differs. An unknown method id is logged, and the
    * event is then added to no class row.
    */
   private void advanceCursor(TraceCursor trace) {
      if (trace.currentClass == null) {
         createClassNode(trace);
         return;
      }

      SessionPanel session = getFrontend().getSessionPanel();
      long methodId = trace.current.getMethodId();
      MethodDescriptor2 methodDesc = session.findMethodDesc(methodId);
      if (methodDesc == null) {
         System.err.println("ERROR: Unknown method id " + methodId);
         return;
      }

      if (Objects.equals(methodDesc.getClassInfo(), trace.currentClass.getClassInfo()))
         trace.currentClass.addEvent(trace.current);
      else
         createClassNode(trace);
   }

   /**
    * Closes the open class, name and group rows, innermost first, before starting the new group.
    * It clears the name and class rows so the next event opens fresh ones under that group.
    */
   private void createGroupNode(TraceCursor trace, List<TraceGroupRow> roots) {
      if (trace.currentClass != null)
         trace.currentClass.close();
      if (trace.currentMethod != null)
         trace.currentMethod.close();
      if (trace.currentGroup != null)
         trace.currentGroup.close();

      MonitorEvent event = trace.current;
      trace.currentGroup = new TraceGroupRow(event.getThreadId(), event.getTimestamp(), this);
      roots.add(trace.currentGroup);
      trace.currentMethod = null;
      trace.currentClass = null;
   }

   /**
    * Closes the open class and name rows, opens a class row that starts at the cursor's index,
    * then attaches it under the matching name row. An unknown method id is logged and leaves the
    * cursor unchanged.
    */
   private void createClassNode(TraceCursor trace) {
      MonitorEvent event = trace.current;

      SessionPanel session = getFrontend().getSessionPanel();
      long methodId = event.getMethodId();
      MethodDescriptor2 methodDesc = session.findMethodDesc(methodId);
      if (methodDesc == null) {
         System.err.println("ERROR: Unknown method id " + methodId);
         return;
      }

      if (trace.currentClass != null)
         trace.currentClass.close();
      if (trace.currentMethod != null)
         trace.currentMethod.close();

      ClassInfo classInfo = methodDesc.getClassInfo();
      trace.currentClass = new TraceClassRow(classInfo, trace.traces, trace.index, event.getTimestamp());
      createMethodNode(classInfo, trace);
      if (trace.currentMethod != null)
         trace.currentMethod.addChild(trace.currentClass);
   }

   /**
    * Chooses the name row for a new class row. The name is getMethodName of the descriptor found
    * for classInfo.getStaticSize(), or for -1 when there is no class info. An open name row with
    * an equal name is reused; otherwise a new one is appended to the open group. When no
    * descriptor is found, the open name row, possibly null, stays in place.
    */
   private void createMethodNode(ClassInfo classInfo, TraceCursor trace) {
      SessionPanel session = getFrontend().getSessionPanel();
      long packageId = classInfo == null ? -1 : classInfo.getStaticSize();
      MethodDescriptor2 packageDesc = session.findMethodDesc(packageId);
      if (packageDesc == null) {
         System.err.println("ERROR: Unknown package id " + packageId);
         return;
      }

      String packageName = packageDesc.getMethodName();
      if (trace.currentMethod == null || !trace.currentMethod.getName().equals(packageName)) {
         trace.currentMethod = new TraceMethodNameRow(packageName, trace.current.getTimestamp());
         if (trace.currentGroup != null)
            trace.currentGroup.addChild(trace.currentMethod);
      }
   }

   /**
    * Runs on every data change and always drops the hidden filters first. While connected, traces
    * already held are rebuilt at once, without a wait dialog, after flushing the bus and
    * refreshing the session; if none are held, they are requested from the connection. When
    * disconnected, the start card is shown and the traces and rows are discarded.
    */
   @Override
   public void onDataChanged() {
      super.onDataChanged();

      hiddenElements.clear();

      EventBus eventBus = getFrontend().getEventBus();

      if (eventBus.isConnected()) {
         if (traces != null) {
            eventBus.flush();
            eventBus.getSession().refresh();
            setCurrentCard("splitPaneEnabled");
            traceTable.findMethod(buildTraceModel());
            updateSummary();
         }
         else {
            requestTraces();
         }
      }
      else {
         setCurrentCard(START_TRACING);
         traces = null;
         traceTable.clearRows();
      }
      traceTable.updateActionStates();
   }

   /**
    * Clears the table rows but keeps the traces array.
    */
   @Override
   public void onStopped() {
      super.onStopped();
      traceTable.clearRows();
   }

   /**
    * The row must be a HiddenElementRow, or the cast fails. A filter already in the list, compared
    * with equals, is not added twice. The tree is not rebuilt here; refreshTraces applies the
    * change.
    */
   public void hideElement(Row row) {
      HiddenElementRow element = (HiddenElementRow) row;
      HiddenElementFilter filter = element.getFilter();
      if (!hiddenElements.contains(filter))
         hiddenElements.add(filter);
   }

   /**
    * Hands the live filter list to the dialog and reads the outcome as soon as setVisible returns.
    * Cancelling leaves the list and the tree alone; otherwise the filters the dialog reports as
    * unhidden are removed and the tree is rebuilt.
    */
   public void editHiddenElements() {
      HiddenElementsDialog dialog = new HiddenElementsDialog(getOwnerWindow(), this);
      dialog.setHiddenElements(hiddenElements);
      dialog.setVisible(true);

      if (dialog.isCancelled())
         return;

      hiddenElements.removeAll(dialog.getUnhiddenElements());

      refreshTraces();
   }

   // replays the entries and exits of the trace's thread up to the trace to get the open calls, innermost first
   private long[] getCallStack(int traceIndex) {
      // Returns null, not an empty array, when there are no replay starting points;
      // updateDetailPanel then leaves the stack list empty.
      if (parentIndices.length == 0) {
         return null;
      }

      Stack<Long> stack = new Stack<>();

      long threadId = traces[traceIndex].getThreadId();

      // Starts at the last entry of parentIndices, in array order, that is not after the trace and
      // belongs to the trace's thread; if there is none, the replay starts at index 0.
      int startIndex = 0;
      for (int n = parentIndices.length - 1; n >= 0; n--) {
         if (parentIndices[n] <= traceIndex && traces[parentIndices[n]].getThreadId() == threadId) {
            startIndex = parentIndices[n];
            break;
         }
      }

      // Events before the selected one push their entries and pop matching exits; an exit whose
      // method is not on top of the stack is ignored. The selected event counts only if it is an
      // exit, which removes its own entry. For a thread recording enter a, enter b, exit b, enter
      // c, with the last event selected, the stack ends as [a]; for enter a, enter b, enter c it
      // ends as [a, b].
      for (int n = startIndex; n <= traceIndex; n++) {
         if (traces[n].getThreadId() != threadId)
            continue;

         if (n < traceIndex || traces[n].isExit()) {
            if (traces[n].isExit()) {
               if (!stack.isEmpty() && traces[n].getMethodId() == stack.peek())
                  stack.pop();
            }
            else {
               stack.push(traces[n].getMethodId());
            }
         }
      }

      // Stack iterates from bottom to top, so filling the array from the end puts the innermost
      // call first: [a, b] becomes [b, a].
      long[] callStack = new long[stack.size()];
      int n = 0;
      for (long methodIndex : stack) {
         callStack[callStack.length - 1 - n++] = methodIndex;
      }

      return callStack;
   }

   @Override
   public ViewDataSupport.ViewDataSource<CallTracerSettingsPanel> createDataSource() {
      // The supplier builds a new settings panel each time it is called.
      return () -> new CallTracerSettingsPanel(getFrontend());
   }

   @Override
   protected void createComponents() {
      super.createComponents();

      // The table is created before the actions that wrap it.
      traceTable = new CallTraceTable(this);
      stackTraceAction = new HideSelectedAction(traceTable);
      unhideAction = new ShowHiddenAction(this);
      tableFilter = new FindAction(traceTable);
   }

   @Override
   protected void createActions() {
      // hiddenElements is created here, so isFiltered and updateSummary must not run before this
      // hook. Both record buttons drive the same toggle action and differ only in their text.
      super.createActions();

      CallTracerToggleAction toggleAction = getToggleAction();

      startRecordButton = new LabeledButtonPanel<>(this, toggleAction, FrontendMessages.getMessage("press.button.prefix"),
            CpuMessages.getString("press.record.tracing.suffix"));
      stopRecordButton = new LabeledButtonPanel<>(this, toggleAction, CpuMessages.getString("press.stop.record.tracing.prefix"),
            CpuMessages.getString("press.stop.record.tracing.suffix"));

      hiddenElements = new ArrayList<>();
      summaryLabel = new StyledLabel(" ");
      contextMenu = new ExportTableModel(this);

      stackList = new StackTraceList(getFrontend());
      stackList.setModel(new DefaultListModel<>());
      stackScrollPane = new ScrollPane(stackList);
      stackOverlay = new DefaultOverlayable(stackScrollPane);
      // This label covers the stack list until updateDetailPanel reports a selected trace row.
      JLabel overlayLabel = new JLabel(CpuMessages.getString("select.method.to.view.stack.trace.label"));
      overlayLabel.setEnabled(false);
      stackOverlay.addOverlayComponent(overlayLabel, 0);
   }

   @Override
   protected void layoutComponents() {
      super.layoutComponents();

      // The start and stop panels become separate cards. The trace table goes into the content
      // panel with the summary toolbar above it, and the stack list goes into the bottom of the
      // split pane.
      addCard(startRecordButton, START_TRACING);
      addCard(stopRecordButton, STOP_TRACING);

      traceScrollPane = new ScrollPane(traceTable);
      SwingUtils.useTableViewportBackground(traceScrollPane);

      JPanel content = getContentPanel();
      content.add(traceScrollPane, BorderLayout.CENTER);

      content.add(createToolbarPanel(), BorderLayout.NORTH);

      JPanel bottom = getSplitBottomPanel();
      bottom.setLayout(new BorderLayout());
      bottom.add(stackOverlay);

      applyBorder();
   }

   @Override
   protected boolean usesSplitPane() {
      return true;
   }

   private JPanel createToolbarPanel() {
      JPanel toolbar = new JPanel(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP)));
      toolbar.add(summaryLabel);

      return toolbar;
   }

   @Override
   protected void installListeners() {
      super.installListeners();

      MouseListener listener = createPopupListener(traceTable);
      traceTable.addMouseListener(listener);
      // The viewport also gets the listener, so the menu opens for clicks below the last row.
      traceScrollPane.getViewport().addMouseListener(listener);
   }

   /**
    * The popup trigger is checked on press, release and click because Swing platforms report it on
    * different events. Over a row, that row alone is selected before the menu opens, so menu
    * actions apply to it; over empty space the selection is kept. Nothing happens while the table
    * is not showing.
    */
   private MouseListener createPopupListener(final JTable table) {
      return new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            handlePopup(e);
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            handlePopup(e);
         }

         @Override
         public void mouseClicked(MouseEvent e) {
            handlePopup(e);
         }

         private void handlePopup(MouseEvent e) {
            if (!e.isPopupTrigger())
               return;

            int x = e.getX();
            int y = e.getY();

            if (table.isShowing()) {
               int rowAtPoint = table.rowAtPoint(new Point(x, y));
               if (rowAtPoint > -1) {
                  table.clearSelection();
                  table.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
               }
               contextMenu.show(table, x, y);
            }
         }
      };
   }

   @Override
   protected void registerSettings(ToolBarBuilder builder) {
      super.registerSettings(builder);

      builder.addPlainButton(getToggleAction(), ToolBarBuilder.PRIORITY_LOW);
      builder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
      builder.addPlainButton(stackTraceAction, ToolBarBuilder.PRIORITY_MEDIUM);
      builder.addPlainButton(unhideAction, ToolBarBuilder.PRIORITY_MEDIUM);
      builder.appendSpacer(ToolBarBuilder.PRIORITY_MEDIUM);

      builder.addPlainButton(traceTable.getPreviousAction(), ToolBarBuilder.PRIORITY_MEDIUM);
      builder.addPlainButton(traceTable.getNextAction(), ToolBarBuilder.PRIORITY_MEDIUM);
   }

   @Override
   protected void restoreSettings(MenuBuilder menuBuilder) {
      // The menu repeats the toolbar's actions and adds export, search, navigation, copy, paste,
      // filter and start entries, grouped by priority.
      super.restoreSettings(menuBuilder);

      menuBuilder.addAction(getToggleAction(), MenuBuilder.PRIORITY_LOW);
      menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
      menuBuilder.addAction(stackTraceAction, MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addAction(unhideAction, MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

      menuBuilder.addAction(traceTable.getExportAction(), MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addAction(traceTable.getSearchAction(), MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

      menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

      menuBuilder.addAction(traceTable.getPreviousAction(), MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addAction(traceTable.getNextAction(), MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

      menuBuilder.addAction(traceTable.getFirstAction(), MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addAction(traceTable.getCopyAction(), MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addAction(traceTable.getPasteAction(), MenuBuilder.PRIORITY_MEDIUM);
      menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

      menuBuilder.addAction(tableFilter, MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);

      menuBuilder.addAction(getStartButton(), MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);
   }

   public CallTracerSettings getCurrentSession() {
      return getSettingsHolder().getSettings();
   }

   /**
    * Starting switches to the stop card and clears the rows before the request. Every call sends
    * the recording flag with the configured stack depth limit and trace cap, and stopping then
    * asks for the traces, which arrive in applyTraces.
    */
   public void setRecording(boolean recording) {
      if (recording) {
         setCurrentCard(STOP_TRACING);
         traceTable.clearRows();
      }

      traceTable.updateActionStates();

      SessionConfig2 sessionConfig = getFrontend().getSessionConf();
      RecordTraceRequest request = new RecordTraceRequest(recording, sessionConfig.getStackDepthLimit(),
            sessionConfig.getMaxCallTraces());
      getFrontend().getConnection().execute(CommandType.SET_TRACE_RECORD, request);

      if (!recording)
         requestTraces();
   }

   private void requestTraces() {
      // The reply is read as TraceData and passed to applyTraces as a callback.
      getFrontend().getConnection().execute(CommandType.GET_TRACES, null, ViewType.CALL_TRACER,
            TraceData.class, this::applyTraces);
   }

   public boolean isSplitPaneEnabled() {
      // "splitPaneEnabled" is the card that applyTraces and onDataChanged show for results.
      return getCurrentCard().equals("splitPaneEnabled");
   }

   public long getBaseTime() {
      return baseTime;
   }

   /**
    * The stack is shown only when the results card is visible and the selected row is a trace row;
    * any other selection leaves the list empty and the overlay label visible. The hide action
    * needs any selected row, and the show-hidden action needs at least one filter.
    */
   public void updateDetailPanel() {
      boolean splitPaneEnabled = isSplitPaneEnabled();
      int selectedRow = traceTable.getSelectedRow();
      boolean itemSelected = splitPaneEnabled && selectedRow > -1;
      boolean isTrace = itemSelected && traceTable.getRowAt(selectedRow) instanceof TraceMethodRow;

      ((DefaultListModel) stackList.getModel()).clear();

      DefaultListModel model = ((DefaultListModel) stackList.getModel());
      model.clear();

      if (isTrace) {
         TraceMethodRow selectedRow2 = (TraceMethodRow) traceTable.getRowAt(selectedRow);

         long[] stack = getCallStack(indexOfTrace(selectedRow2));
         if (stack != null) {
            // An empty stack means the trace sits at the outermost level, shown as a single
            // placeholder entry.
            if (stack.length == 0)
               model.addElement("<" + CpuMessages.getString("top.level.call") + ">");
            else
               StackTraceFormatter.populateModelFromIds(getFrontend().getSessionPanel(), model, stack);
         }
         else {
            System.out.println("not found");
         }
      }

      stackTraceAction.setEnabled(itemSelected);
      unhideAction.setEnabled(splitPaneEnabled && hiddenElements.size() > 0);
      stackOverlay.setOverlayVisible(!isTrace);
   }

   public void refreshTraces() {
      // While the event bus is loading or the application is silent, the model is built directly;
      // otherwise it is built under a wait dialog. A null result leaves the table and summary
      // untouched.
      CallTraceSelection model =
            getFrontend().getEventBus().isLoading() || FrontendApplication.getInstance().isSilent() ?
                  buildTraceModel() :
                  WaitDialogs.runWaitingQuietly(this::buildTraceModel, CpuMessages.getString("building.traces.label"), getOwnerWindow());
      if (model != null) {
         traceTable.findMethod(model);
         updateSummary();
      }
   }

   /**
    * With filters, the text gives the displayed count and the total, traces.length, for example 40
    * and 120. Without filters, only the displayed count is shown.
    */
   private void updateSummary() {
      StringBuilder text = new StringBuilder();
      if (hiddenElements.size() > 0)
         text.append(CpuMessages.getBoldFormat("0.of.1.traces.label", traceTable.updateRowDisplay(), traces.length));
      else
         text.append(CpuMessages.getBoldFormat("0.traces.label", traceTable.updateRowDisplay()));
      text.append(", ");
      text.append(CpuMessages.getBoldFormat("0.hidden.elements.label", hiddenElements.size()));
      // Old style ranges are cleared so bold ranges from the previous text do not carry over to
      // the new one.
      summaryLabel.clearStyleRanges();
      StyledLabelBuilder.setStyledText(summaryLabel, text.toString());
   }

   @Override
   protected ExportDialog<? extends BasePanel> createDialog(Window ownerWindow) {
      return new ExportCallTracesPanel(ownerWindow, this);
   }

   @Override
   protected boolean isFormatAvailable(ExportFormat format) {
      // Adds CSV to the formats the base panel offers.
      return super.isFormatAvailable(format) || format == ExportFormat.CSV;
   }

   @Override
   public String getViewName() {
      return "callTracer";
   }

   private boolean isTreeLayoutEnabled() {
      return ConfigManager.getInstance().getGlobalSettings().getCallTracerSettings().isTreeLayout();
   }

   @Override
   protected void addReportParameters(List<ItemDescriptor> list) {
      super.addReportParameters(list);
      // The report gives the recorded total, the displayed count and the number of hidden-element
      // filters.
      list.add(new ItemDescriptor(CpuMessages.getString("trace.count.parameter.label"), "traceCount", String.valueOf(traces.length)));
      list.add(new ItemDescriptor(CpuMessages.getString("displayed.trace.count.parameter.label"), "displayedTraceCount", String.valueOf(traceTable.updateRowDisplay())));
      list.add(new ItemDescriptor(CpuMessages.getString("hidden.elements.parameter.label"), "hiddenElements", String.valueOf(hiddenElements.size())));
   }

   @Override
   protected boolean exportHtml(PrintWriter out, File imageDir) {
      out.print("<table class=\"monitor\" border=\"0\" cellpadding=\"0\">\n");
      writeRows(out, imageDir);
      out.print("</table>\n");
      return true;
   }

   /**
    * In tree layout, rows are walked with QuickSearchTreeTable.getNextRow starting below the root;
    * otherwise the table's current rows are written top to bottom.
    */
   protected void writeRows(PrintWriter out, File imageDir) {
      HtmlCellWriter cellWriter = new HtmlCellWriter(getTraceTable().getColumnModel().getColumnCount());

      if (isTreeLayoutEnabled()) {
         Row nextRow = QuickSearchTreeTable.getNextRow((RootExpandableRow) ((TreeTableModel) traceTable.getModel()).getRoot());
         while (nextRow != null) {
            writeRow(out, imageDir, nextRow, cellWriter);
            nextRow = QuickSearchTreeTable.getNextRow(nextRow);
         }
      }
      else {
         for (int row = 0, count = traceTable.getRowCount(); row < count; row++)
            writeRow(out, imageDir, traceTable.getRowAt(row), cellWriter);
      }
   }

   /**
    * Trace rows get one cell spanning the first two columns, so column 1 is skipped for them. Each
    * value is drawn with the renderer of row 0 of its column; the tree column's wrapped renderer
    * is unwrapped and indented by the row's level, while other cells use an indent of 1.
    * Components that are neither labels nor panels become an empty cell.
    */
   private void writeRow(PrintWriter out, File imageDir, Row row, HtmlCellWriter cellWriter) {
      out.print("<tr>");

      int columns = getTraceTable().getColumnModel().getColumnCount();
      for (int column = 0; column < columns; column++) {
         // trace rows span the first two columns
         if (row instanceof TraceMethodRow) {
            if (column == 0)
               cellWriter.setColSpan(2);
            else if (column == 1)
               continue;
         }

         Object item = row.getValueAt(column);
         TableCellRenderer cellRenderer = traceTable.getCellRenderer(0, column);
         int indent = 1;
         if (cellRenderer instanceof TreeTableCellRenderer) {
            cellRenderer = ((TreeTableCellRenderer) cellRenderer).getActualCellRenderer();
            indent = row.getLevel();
         }

         JComponent rendererComponent = (JComponent) cellRenderer.getTableCellRendererComponent(traceTable, item, false, false, 0, column);
         if (rendererComponent instanceof JLabel) {
            cellWriter.writeLabelCell((JLabel) rendererComponent, out, imageDir, indent);
         }
         else if (rendererComponent instanceof JPanel) {
            cellWriter.writePanelCell((JPanel) rendererComponent, out, imageDir);
         }
         else {
            out.print("<td>&nbsp;</td>");
         }
      }

      out.print("</tr>\n");
   }

   @Override
   protected void addExportHeaders(List<String> headers) {
      // The column order here must match the order of the values added in addExportRow.
      headers.add("Thread");
      headers.add("Method");
      headers.add("Exit");
      headers.add("Time (microseconds)");
   }

   /**
    * Called once per export row. Row 0 resets cursorRow to the first row below the root, and each
    * call moves on through traceTable.getNodeAt; returning false ends the export. The row reached
    * must be a TraceMethodRow. The time is the timestamp minus baseTime, so timestamps 1000 and
    * 1250 with a baseTime of 1000 export as 0 and 250.
    */
   @Override
   protected boolean addExportRow(int row, List<String> dataRow) {
      if (row == 0) {
         cursorRow = null;
         cursorRow = QuickSearchTreeTable.getNextRow((RootExpandableRow) ((TreeTableModel) traceTable.getModel()).getRoot());
         if (cursorRow == null)
            return false;
      }

      cursorRow = traceTable.getNodeAt(cursorRow);
      if (cursorRow == null)
         return false;

      SessionPanel session = getFrontend().getSessionPanel();
      TraceMethodRow trace = (TraceMethodRow) cursorRow;
      ThreadRecord type = session.getTypeById(trace.getThreadId());
      dataRow.add(type == null ? "<unknown thread>" : type.getThreadName());

      StringBuilder text = new StringBuilder();
      MethodDescriptor2 desc = session.findMethodDesc(trace.getMethodId());
      if (desc != null)
         NodeTextBuilder.appendNodeTextAndCollect(text, desc.getClassInfo(), desc, 0, AggregationLevel.METHOD, true, true, session);
      else
         text.append("<unknown method>");

      dataRow.add(text.toString());
      dataRow.add(String.valueOf(trace.isExit()));
      dataRow.add(String.valueOf(trace.getTimestamp() - baseTime));

      return true;
   }

   @Override
   public JComponent getComponent() {
      return traceTable;
   }

   @Override
   public boolean acceptsRow(SnapshotReader.RecordedState state) {
      // Accepts only recorded states that carry no call tracer data.
      return !state.hasCallTracer();
   }

   public void reloadTraces() {
      requestTraces();
   }

   /**
    * State of one collectRootTraces pass, shared by its helper methods: the current event and its
    * index, and the open thread group, name and class rows that the next event may join.
    */
   private static class TraceCursor {
      private MonitorEvent[] traces;
      private MonitorEvent current;
      private int index = 0;
      private TraceGroupRow currentGroup = null;
      private TraceMethodNameRow currentMethod = null;
      private TraceClassRow currentClass = null;

      public TraceCursor(MonitorEvent[] traces) {
         this.traces = traces;
      }

      /**
       * Must be called for each index before the helpers read current.
       */
      public void moveTo(int n) {
         index = n;
         current = traces[n];
      }
   }

   @Override
   public FilterSectionPanel getViewContext() {
      return getCpuView();
   }
}
