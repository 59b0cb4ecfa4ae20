/*
 * Shows recorded call traces in a tree table, with the caller stack of the selected trace in a
 * side list. Traces are grouped into runs of consecutive entries: by thread, then by name, then by
 * class data. Trace arrays arrive as TraceData through profilingDataAvailable or from a DataSet
 * and are kept in traces. buildRows regroups them whenever rebuildTraces or onRefresh runs, while
 * a TraceCursor holds the open rows of each level during the walk. hiddenElements filters drop
 * matching traces from each rebuild, and buildSelection carries the selection across rebuilds. The
 * view also exports rows as HTML or CSV and switches between start, stop and table cards as
 * tracing is toggled.
 */
package com.zendeno.frontend.calltrace;

import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchAction;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.calltree.CallTrace;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.persistence.DataSet;
import com.zendeno.core.profiling.events.ProfilingEvent;
import com.zendeno.core.profiling.events.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.profiling.snapshot.RecordedData;
import com.zendeno.core.snapshot.TraceData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;
import com.zendeno.frontend.stacktrace.StackTraceList;
import com.zendeno.frontend.cpu.views.calltracer.actions.CallTracingAction;
import com.zendeno.frontend.cpu.views.calltracer.actions.HiddenElementsAction;
import com.zendeno.frontend.cpu.views.calltracer.actions.StackTraceAction;
import com.zendeno.frontend.j.b.f.filter.RecordFilter;
import com.zendeno.frontend.j.b.f.rows.CallStackRow;
import com.zendeno.frontend.j.b.f.rows.Filterable;
import com.zendeno.frontend.j.b.f.rows.NamedRow;
import com.zendeno.frontend.j.b.f.rows.RecordRow;
import com.zendeno.frontend.j.b.f.rows.ThreadRow;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ExportDialog;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.StackFrameRenderer;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.table.HtmlCellWriter;
import com.zendeno.frontend.ui.base.recording.RecordButton;
import com.zendeno.frontend.viewsettings.panels.CallTracerSettingsPanel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.SessionType;
import com.zendeno.export.ExportFormat;
import com.zendeno.export.MessageFlag;
import com.zendeno.view.CallTracerSettings;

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
import java.util.Stack;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * A table view for call traces.
 *
 */
public class CallTracerView extends ExportableView<SessionFrame> implements ProfilingListener, ProfilingDataListener, FeatureSupport {

	/**
	 * Identifier returned by getTracerId.
	 */
	private static final String TRACER_ID = "zendeno.advancedCpu.callTracer";

	/**
	 * Card names passed to addCard and showCard; the table card is addressed by the literal
	 * "splitPaneEnabled" instead.
	 */
	private static final String START_TRACING = "startCallTracing";
	private static final String STOP_TRACING = "stopCallTracing";

	private StackTraceAction stackTraceAction;
	private HiddenElementsAction hiddenAction;

	private QuickSearchAction expandHandler;

	private RecordButton startButton;
	private RecordButton stopButton;

	private CallTracerSettingsPanel detailPanel;

	private CallTracerTable treeTable;
	private JScrollPane tableScrollPane;

	/**
	 * Time of the first trace that survived the last buildRows pass; CSV export subtracts it so
	 * times start near zero.
	 */
	private long firstEntryTime;
	/**
	 * Filters for hidden elements; created in createWidgets, grown by hideElement, shrunk by the
	 * dialog and emptied by onRefresh.
	 */
	private List<RecordFilter> hiddenElements;

	/**
	 * Full recorded array in arrival order, hidden entries included; each entry also serves as the
	 * table row that displays it.
	 */
	private CallTrace[] traces;
	/**
	 * Indexes into traces where thread sections begin; buildStack searches them from the end, so
	 * it expects them in ascending order.
	 */
	private int[] threadStartIndexes;

	private StyledLabel statusLabel;
	/**
	 * Position of the CSV export between hasMoreRows calls; reset when rowIndex is 0.
	 */
	private Row exportRow;

	private CallTracerPopupMenu popupMenu;
	private StackTraceList stackList;
	private JScrollPane stackScrollPane;
	private DefaultOverlayable stackOverlay;
	/**
	 * Keeps the local-attach warning to one showing per view instance.
	 */
	private boolean attachWarningShown;

	static {
		// Makes TraceData build its entries as RecordRow objects; the casts from CallTrace to
		// RecordRow in buildRows and findTraceForRow depend on this.
		TraceData.setTraceFactory(RecordRow::new);
	}

	/**
	 * Copies the owner view's availability before changing it, so the owner's own object keeps its
	 * settings; this view requires instrumentation recording and a non-detached session.
	 */
	private static ViewColumn<SessionFrame> createAvailability(CpuView view) {
		ViewAvailability availability = (ViewAvailability) view.getAvailability().copy();
		availability.setInstrumentationRecording(true);
		availability.setDetached(false);
		return availability;
	}

	public CallTracerView(CpuView frontendView) {
		super(frontendView, createAvailability(frontendView));

		setViewType(ViewType.CALL_TRACER);

		// Registers for controller triggers as soon as the view exists, before any widgets are
		// built.
		getFrame().getController().addTriggerListener(this);

	}

	public CpuView getFrontendView() {
		return (CpuView) super.getOwnerView();
	}

	public CallTracingAction getTraceModel() {
		return getFrontendView().getTreeView();
	}

	/**
	 * Stores the traces in the data set only when the trace model reports recorded data;
	 * readTraces is the matching load step.
	 */
	public void registerDisplayItems(DataSet dataSet) {
		if(getTraceModel().hasRecordedData()) {
			dataSet.setTraces(traces);
		}
	}

	public void readTraces(DataSet dataSet) {
		traces = dataSet.getTraces();
	}

	public CallTracerTable getTreeTable() {
		return treeTable;
	}

	public StackTraceAction getStackTraceAction() {
		return stackTraceAction;
	}

	public HiddenElementsAction showExportDialog() {
		return hiddenAction;
	}

	public QuickSearchAction getExpandHandler() {
		return expandHandler;
	}

	@Override
	public String getTracerId() {
		return TRACER_ID;
	}

	@Override
	public void handleSessionEvent(FilterEvent e) {
		super.handleSessionEvent(e);
		CallTracerSettings settings = getTraceConfig();
		if(settings != null && e.getValue().equals(settings.getClassName())) {
			treeTable.onSettingsChanged();
		}
	}

	@Override
	public boolean isSupported(String cap) {
		return cap.equals("threads") && isShowing();
	}

	@Override
	public void onActivate() {
		super.onActivate();
		setDefaultAction(getRefreshAction());
	}

	/**
	 * Synchronized so that two deliveries cannot interleave their writes to traces and
	 * threadStartIndexes; other data types are ignored.
	 */
	public synchronized void profilingDataAvailable(ProfilingEvent e) {
		ProfilingData d = e.getData();
		if(d instanceof TraceData) {
			updateTraces((TraceData) d);
		}
	}

	/**
	 * Swaps in the new arrays on the calling thread, then does all Swing work on the event thread.
	 * Reaching exactly the configured threshold is taken as a sign that the recording hit the cap.
	 */
	private void updateTraces(TraceData d) {
		this.traces = d.getTraces();
		this.threadStartIndexes = d.getThreadStartIndexes();
		SwingUtilities.invokeLater(() -> {
			showCard("splitPaneEnabled");
			rebuildTraces();
			if(traces.length == getTraceConfig().getThreshold()) {
				IconLoader.showMessage(this, "Maximum number of call traces reached",
						"The maximum number of recorded call traces has been reached.\n" +
						"You can raise this cap in the view settings.", 2);
			}
			// Shown only in a live local-attach session, never for an open snapshot, and only once
			// per view.
			if(!attachWarningShown && !getFrame().getController().isSnapshotOpen()
					&& getFrame().getSessionConf().attachToCurrentSession() == SessionType.LOCAL_ATTACH) {
				IconLoader.showMessage(this, "Some method exits may be missing",
						"When using local attach mode, some method exits in the call tracer may be missing.\n\n" +
						"This limitation concerns methods calls that were in progress at the time of attaching.",
						2, MessageFlag.CALL_TRACER_ATTACH_WARNING);
				attachWarningShown = true;
			}
			// Refresh is enabled only once data has arrived.
			getRefreshAction().setEnabled(true);
		});
	}

	/**
	 * Build the trace rows together with the row that corresponds to the current selection,
	 * so that the selection can be restored.
	 */
	private TraceSelection buildSelection() {
		// The last selected row decides what gets reselected. It is mapped to a trace, and after
		// the rebuild the walk climbs up from that trace's row until it reaches a row of the same
		// class. If a class row was selected, the new class row holding that trace is chosen even
		// though the grouping changed.
		RecordRow oldMethodRow = null;
		Row oldLastValidRow = null;
		int[] selectedRows = treeTable.getSelectedRows();
		if(selectedRows.length > 0) {
			oldLastValidRow = (Row) treeTable.getRowAt(selectedRows[selectedRows.length - 1]);
			oldMethodRow = findTraceForRow(oldLastValidRow);
		}

		// Row counts are summed from the thread rows, which buildRows increments once per visible
		// trace.
		List<ThreadRow> newThreadRows = buildRows();

		int rowCount = 0;
		for(ThreadRow row : newThreadRows) {
			rowCount += row.getCount();
		}

		Row newRowToBeSelected = null;

		if(oldMethodRow != null) {
			newRowToBeSelected = oldMethodRow;
			// The climb works because buildRows sets each trace's parent to its new method row, so
			// getParent leads into the freshly built tree rather than the old one.
			while(newRowToBeSelected.getClass() != oldLastValidRow.getClass()) {
				newRowToBeSelected = (Row) newRowToBeSelected.getParent();
			}
		}

		return new TraceSelection(newThreadRows, newRowToBeSelected, rowCount);
	}

	/**
	 * Build the thread rows for all traces that are not hidden.
	 */
	private List<ThreadRow> buildRows() {

		// Traces are walked in array order. Grouping only merges neighbours: a thread that
		// appears, yields to another thread and returns gets a second thread row.
		ArrayList<ThreadRow> rootRows = new ArrayList<ThreadRow>();

		TraceCursor cursor = new TraceCursor(traces);

		firstEntryTime = 0;

		for (int i = 0; i < traces.length; i++) {
			cursor.setCursor(i);
			SessionView mainPanel = getFrame().getMainPanel();
			MethodInfo2 methodInfo = mainPanel.getMethodById(cursor.current.getMethodId());
			// A trace is dropped when its method kind is excluded or a hidden filter matches. A
			// method id missing from the panel's lookup does not count as excluded.
			if ((methodInfo == null || !NodeKind.isExcluded(methodInfo.getClassData().getType())) && !isFiltered(cursor.current)) {
				ensureRootRow(rootRows, cursor);
				appendTrace(cursor);
				((RecordRow) cursor.current).setParent(cursor.methodRow);
				if (cursor.rootRow != null)
					cursor.rootRow.increment();
				if (cursor.nameRow != null)
					cursor.nameRow.increment();
				// Zero doubles as "not set yet", so the first kept trace defines the base time.
				if (firstEntryTime == 0)
					firstEntryTime = cursor.current.getTime();
			}
		}

		return rootRows;
	}

	/**
	 * Picks the last trace under the row, then scans forward to the first trace that is not
	 * hidden. Example: the row's last trace sits at index 7, and 7 and 8 match a filter while 9
	 * does not, so index 9 is returned. The result is null if nothing visible follows or the row
	 * has no trace beneath it.
	 */
	private RecordRow findTraceForRow(Row row) {
		RecordRow enclosingRow = findMethodRow(row);
		int traceIndex = indexOfTrace(enclosingRow);
		if (traceIndex == -1) {
			System.err.println("ERROR: method row not found in traces");
			return null;
		}

		for (int i = traceIndex; i < traces.length; i++) {
			CallTrace trace = traces[i];
			if (!isFiltered(trace)) {
				return (RecordRow) trace;
			}
		}
		return null;
	}

	/**
	 * Descends through the last child at each level, so a group row yields its final trace; an
	 * expandable row with no children ends the search with null.
	 */
	private RecordRow findMethodRow(Row row) {
		while (!(row instanceof RecordRow)) {
			ExpandableRow expandableRow = (ExpandableRow) row;
			int childrenCount = expandableRow.getChildrenCount();
			if (childrenCount == 0) {
				System.err.println("ERROR: method row not found in traces");
				return null;
			}
			row = (Row) expandableRow.getChildAt(childrenCount - 1);
		}
		return (RecordRow) row;
	}

	/**
	 * Compares by identity, because rows are the trace objects themselves; a null row or an
	 * unknown row gives -1.
	 */
	private int indexOfTrace(RecordRow trace) {
		for (int i = 0; i < traces.length; i++) {
			if (traces[i] == trace)
				return i;
		}
		return -1;
	}

	/**
	 * Determine whether the trace matches any of the hidden element filters.
	 */
	private boolean isFiltered(CallTrace entry) {
		// Shortcut for the common case of no hidden elements, which also avoids fetching the main
		// panel.
		if (hiddenElements.size() == 0)
			return false;

		SessionView mainPanel = getFrame().getMainPanel();

		for (RecordFilter recordFilter : hiddenElements) {
			if (recordFilter.matches(entry, mainPanel))
				return true;
		}
		return false;
	}

	/**
	 * Determine whether a new root row has to be generated in response to the
	 * information contained in the current trace entry, and if this is the case,
	 * start it.
	 */
	private void ensureRootRow(List<ThreadRow> rootRows, TraceCursor cursor) {
		// A new thread row is started for the first trace and whenever the thread id differs from
		// the open thread row's id.
		if (cursor.rootRow == null || cursor.current.getThreadId() != cursor.rootRow.getThreadId()) {
			startRootRow(cursor, rootRows);
		}
	}

	/**
	 * Append the trace information from the current cursor position to the correct row.
	 */
	private void appendTrace(TraceCursor c) {
		// Consecutive traces whose method belongs to the same class data as the open method row
		// are added to it; a change of class opens a new method row. An unknown method id leaves
		// the cursor untouched and adds nothing.
		if (c.methodRow == null) {
			startMethodRow(c);
		} else {
			SessionView cache = getFrame().getMainPanel();
			long methodId = c.current.getMethodId();
			MethodInfo2 method = (MethodInfo2) cache.getObjects().get(methodId);
			if (method == null) {
				System.err.println("ERROR: Unknown method id " + methodId);
				return;
			}
			if (method.getClassData().equals(c.methodRow.getTree())) {
				c.methodRow.addRecord(c.current);
			} else {
				startMethodRow(c);
			}
		}
	}

	private void startRootRow(TraceCursor c, List<ThreadRow> rootRows) {
		// Open rows are trimmed before the cursor drops them, and nothing else trims them after
		// this point.
		if (c.methodRow != null)
			c.methodRow.trim();
		if (c.nameRow != null)
			c.nameRow.trim();
		if (c.rootRow != null)
			c.rootRow.trim();

		CallTrace current = c.current;
		c.rootRow = new ThreadRow(current.getThreadId(), current.getTime(), this);
		rootRows.add(c.rootRow);
		// Clearing the inner levels forces the next trace to open fresh name and method rows under
		// the new thread row.
		c.nameRow = null;
		c.methodRow = null;
	}

	/**
	 * Start a new method row from the information contained in the current trace entry.
	 */
	private void startMethodRow(TraceCursor c) {
		// The new method row receives the trace array, the cursor index and the entry time rather
		// than an addRecord call, so the current trace is not added to it a second time here.
		CallTrace current = c.current;

		SessionView cache = getFrame().getMainPanel();
		long methodId = current.getMethodId();
		MethodInfo2 method = (MethodInfo2) cache.getObjects().get(methodId);
		if (method == null) {
			System.err.println("ERROR: Unknown method id " + methodId);
			return;
		}

		if (c.methodRow != null)
			c.methodRow.trim();
		if (c.nameRow != null)
			c.nameRow.trim();

		ClassData treeData = method.getClassData();
		// If startNameRow fails its lookup, the method row is still created but is attached to
		// whichever name row is open, or to none.
		c.methodRow = new CallStackRow(treeData, c.traces, c.index, current.getTime());

		startNameRow(treeData, c);
		if (c.nameRow != null)
			c.nameRow.addChild(c.methodRow);
	}

	/**
	 * Start a new package name row from the information contained in the current trace entry.
	 */
	private void startNameRow(ClassData treeData, TraceCursor c) {
		SessionView cache = getFrame().getMainPanel();
		// Looks up the object stored under treeData.getSize() and uses its getMethodName() as the
		// group name. A failed lookup leaves the open name row in place.
		long packageId = treeData.getSize();
		MethodInfo2 method = (MethodInfo2) cache.getObjects().get(packageId);
		if (method == null) {
			System.err.println("ERROR: Unknown package id " + packageId);
			return;
		}
		String name = method.getMethodName();

		// A name row is reused while consecutive classes share its name; a different name opens a
		// new row under the open thread row.
		if (c.nameRow == null || !c.nameRow.getName().equals(name)) {
			c.nameRow = new NamedRow(name, c.current.getTime());
			if (c.rootRow != null)
				c.rootRow.addChild(c.nameRow);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Refresh always discards hidden elements, so every trace becomes visible again.
		hiddenElements.clear();

		ProfilingController controller = getFrame().getController();
		if (controller.isSnapshotOpen()) {
			// With a snapshot and traces already loaded, it rebuilds directly without a progress
			// dialog. Without traces it only sends a request, and the rows arrive later through
			// profilingDataAvailable.
			if (traces != null) {
				controller.requestClasses();
				controller.flushData();
				showCard("splitPaneEnabled");
				treeTable.setTraces(buildSelection());
				updateStatus();
			} else {
				controller.requestTraces();
			}
		} else {
			// In a live session the view falls back to the start card and forgets the previous
			// traces.
			showCard(START_TRACING);
			this.traces = null;
			treeTable.clearRows();
		}

		treeTable.updateActions();
	}

	@Override
	public void onDeactivate() {
		super.onDeactivate();
		// Rows are dropped while the view is inactive; onRefresh or new data rebuilds them.
		treeTable.clearRows();
	}

	public void hideElement(Row row) {
		// The row must implement Filterable. Duplicates are detected with the filter's equals. The
		// table is not rebuilt here, so callers must run rebuildTraces to hide the element.
		RecordFilter filter = ((Filterable) row).createFilter();
		if (!hiddenElements.contains(filter))
			hiddenElements.add(filter);
	}

	public void showHiddenElementsDialog() {
		HiddenElementsDialog dialog = new HiddenElementsDialog(getParentWindow(), this);
		dialog.setHiddenElements(hiddenElements);
		dialog.setVisible(true);
		// Reads the dialog result once setVisible returns; cancelling leaves the filters and rows
		// as they were.
		if (dialog.isCanceled())
			return;

		hiddenElements.removeAll(dialog.getRemovedElements());
		rebuildTraces();
	}

	/**
	 * Replays the thread section containing the trace to rebuild its caller stack; it returns null
	 * when no thread start indexes are known.
	 */
	private long[] buildStack(int traceIndex) {

		if(threadStartIndexes.length == 0) {
			return null;
		}

		Stack<Long> stack = new Stack<>();
		long threadId = traces[traceIndex].getThreadId();

		int threadStartIdx = 0;
		// Finds the last thread start at or before traceIndex; 0 is used if none qualifies.
		for(int i = threadStartIndexes.length - 1; i >= 0; i--) {
			if(threadStartIndexes[i] <= traceIndex) {
				threadStartIdx = threadStartIndexes[i];
				break;
			}
		}

		// Entries of the same thread push their method id and matching exits pop it. The selected
		// trace is replayed only if it is an exit, so it pops itself. Example: entry A at 0, entry
		// B at 1, entry C at 2 and exit C at 3. Selecting 2 pushes A and B; selecting 3 pushes A,
		// B and C, then pops C. Both give callers B then A.
		for(int i = threadStartIdx; i <= traceIndex; i++) {
			if(traces[i].getThreadId() == threadId && (i < traceIndex || traces[i].isExit())) {
				if(traces[i].isExit()) {
					// An exit that does not match the top of the stack is skipped rather than
					// unwinding further.
					if(!stack.isEmpty() && traces[i].getMethodId() == stack.peek()) {
						stack.pop();
					}
				} else {
					stack.push(traces[i].getMethodId());
				}
			}
		}

		// Stack iterates from bottom to top, so filling from the end puts the innermost caller
		// first.
		long[] backendIds = new long[stack.size()];
		int index = 0;
		for(Long backendId : stack) {
			backendIds[backendIds.length - 1 - index++] = backendId;
		}

		return backendIds;
	}

	@Override
	public NoticeComponent getDetailPanel() {
		// Built lazily, once, and only after the view is initialized; before that callers receive
		// null.
		if (detailPanel == null && isInitialized()) {
			detailPanel = new CallTracerSettingsPanel(getFrame());
		}
		return detailPanel;
	}

	@Override
	protected void initExportButton() {
		super.initExportButton();

		// The table and the actions bound to it are created here. initCliOptions, addListeners and
		// the menu builders read these fields, so those steps must run after this one.
		treeTable = new CallTracerTable(this);
		stackTraceAction = new StackTraceAction(treeTable);

		hiddenAction = new HiddenElementsAction(this);

		expandHandler = new QuickSearchAction(treeTable);
	}

	@Override
	protected void createWidgets() {

		super.createWidgets();

		CallTracingAction treeView = getTraceModel();

		startButton = new RecordButton<>(this, treeView, "Press", "to start call tracing");
		stopButton = new RecordButton<>(this, treeView, "Call traces are being recorded. Press",
				"to stop call tracing and show the recorded data.");

		// Later methods need hiddenElements to be non-null: isFiltered, updateStatus and onRefresh
		// all use it.
		hiddenElements = new ArrayList<RecordFilter>();
		statusLabel = new StyledLabel(" ");
		popupMenu = new CallTracerPopupMenu(this);

		stackList = new StackTraceList(getFrame());
		stackList.setModel(new DefaultListModel<>());
		stackScrollPane = new JScrollPane(stackList);
		stackOverlay = new DefaultOverlayable(stackScrollPane);

		// Placeholder shown over the stack list whenever no trace row is selected; updateStackList
		// toggles it.
		JLabel emptyOverlay = new JLabel("Please select a method trace to view the stack trace");
		emptyOverlay.setEnabled(false);
		stackOverlay.addOverlayComponent(emptyOverlay, 0);
	}

	@Override
	protected void initCliOptions() {

		super.initCliOptions();

		// Needs startButton and stopButton from createWidgets and treeTable from initExportButton.
		addCard(startButton, START_TRACING);
		addCard(stopButton, STOP_TRACING);

		tableScrollPane = new JScrollPane(treeTable);
		tableScrollPane.setBorder(null);
		SwingLafUtils.whiteScrollViewport(tableScrollPane);
		JPanel panel = getContentPanel();
		panel.add(tableScrollPane, BorderLayout.CENTER);
		// The status line sits above the table; the stack list goes into the split panel.
		panel.add(createStatusPanel(), BorderLayout.NORTH);

		JPanel stackPanel = getSplitPanel();
		stackPanel.setLayout(new BorderLayout());
		stackPanel.add(stackOverlay);

		finishLayout();
	}

	@Override
	protected boolean isRefreshable() {
		return true;
	}

	private JPanel createStatusPanel() {
		JPanel statusPanel = new JPanel(new MigLayout(SwingLafUtils.getNarrowInsets(SwingLafUtils.Edge.TOP)));
		statusPanel.add(statusLabel);
		return statusPanel;
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		// Subscribes this view to TraceData commands from the controller; the popup listener also
		// goes on the viewport, so the menu opens when clicking below the last row.
		getFrame().getController().addCommandListener(TraceData.class, this);
		MouseListener tableListener = createPopupListener(treeTable);
		treeTable.addMouseListener(tableListener);
		tableScrollPane.getViewport().addMouseListener(tableListener);
	}

	/**
	 * Checks the popup trigger on press, release and click because platforms report it on
	 * different events. The row under the pointer is selected first so menu actions apply to it; a
	 * click on empty space keeps the old selection.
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
				if (!e.isPopupTrigger()) {
					return;
				}

				int x = e.getX();
				int y = e.getY();

				if (table.isShowing()) {

					int row = table.rowAtPoint(new Point(x, y));
					if (row > -1) {
						table.clearSelection();
						table.getSelectionModel().setSelectionInterval(row, row);

					}

					popupMenu.show(table, x, y);
				}

			}

		};

	}

	@Override
	protected void addButtons(ToolBarBuilder bl) {
		super.addButtons(bl);
		bl.addAction(getTraceModel(), ToolBarBuilder.PRIORITY_HIGH + 10);
		bl.addSeparator(ToolBarBuilder.PRIORITY_HIGH + 10);

		bl.addAction(stackTraceAction, ToolBarBuilder.GROUP_VIEW);
		bl.addAction(hiddenAction, ToolBarBuilder.GROUP_VIEW);
		bl.addSeparator(ToolBarBuilder.GROUP_VIEW);
		bl.addAction(treeTable.getExpandAllAction(), ToolBarBuilder.GROUP_VIEW);
		bl.addAction(treeTable.getCollapseAllAction(), ToolBarBuilder.GROUP_VIEW);

	}

	@Override
	protected void registerActions(MenuBuilder mb) {
		super.registerActions(mb);

		mb.addAction(getTraceModel(), MenuBuilder.PRIORITY_HIGH);

		mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
		mb.addAction(stackTraceAction, MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(hiddenAction, MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(treeTable.getPreviousTraceAction(), MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(treeTable.getNextTraceAction(), MenuBuilder.PRIORITY_NORMAL + 50);

		mb.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(treeTable.getExpandAllAction(), MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(treeTable.getCollapseAllAction(), MenuBuilder.PRIORITY_NORMAL + 50);

		mb.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(treeTable.getGroupThreadsAction(), MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(treeTable.getGroupPackagesAction(), MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(treeTable.getGroupClassesAction(), MenuBuilder.PRIORITY_NORMAL + 50);

		mb.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
		mb.addAction(expandHandler, MenuBuilder.PRIORITY_NORMAL);

		mb.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		mb.addAction(getRefreshAction(), MenuBuilder.PRIORITY_NORMAL);
		mb.addSeparator(MenuBuilder.PRIORITY_NORMAL);

	}

	/**
	 * Returns null when the frame has no session configuration.
	 */
	public CallTracerSettings getTraceConfig() {
		SessionConfig config = getFrame().getSessionConf();
		return config == null ? null : config.getVmOverview();
	}

	/**
	 * Starting a recording shows the stop card and clears old rows; stopping only updates actions,
	 * since the new rows come with the data. The record flag, filtered flag and threshold all go
	 * to the controller together.
	 */
	public void setTracing(boolean tracing) {
		if(tracing) {
			showCard(STOP_TRACING);
			treeTable.clearRows();
		}
		treeTable.updateActions();
		CallTracerSettings conf = getTraceConfig();
		getFrame().getController().setTraceRecord(tracing, conf.isRecordFiltered(), conf.getThreshold());
	}

	/**
	 * True only while the table card is showing; the other cards are the start and stop buttons.
	 */
	public boolean isSplitPaneEnabled() {
		return getCurrentCard().equals("splitPaneEnabled");
	}

	public long getFirstEntryTime() {
		return firstEntryTime;
	}

	public void updateStackList() {

		boolean splitPaneEnabled = isSplitPaneEnabled();
		int selectedRow = treeTable.getSelectedRow();
		boolean rowSelected = splitPaneEnabled && selectedRow > -1;
		// Only RecordRow selections get a stack; group rows still enable the stack trace action
		// but keep the placeholder visible.
		boolean selectionIsCallTrace = rowSelected && treeTable.getRowAt(selectedRow) instanceof RecordRow;

		((DefaultListModel<?>) stackList.getModel()).clear();

		DefaultListModel model = (DefaultListModel) stackList.getModel();
		model.clear();

		if (selectionIsCallTrace) {
			RecordRow traceRow = (RecordRow) treeTable.getRowAt(selectedRow);
			int traceIndex = indexOfTrace(traceRow);

			long[] methodIds = buildStack(traceIndex);
			if (methodIds != null) {
				// An empty stack means the trace has no caller inside its thread section.
				if(methodIds.length == 0) {
					model.addElement("<top level call>");
				} else {
					StackTraceFormatter.fillModel(getFrame().getMainPanel(), model, methodIds);
				}
			} else {
				System.out.println("not found");
			}
		}

		stackTraceAction.setEnabled(rowSelected);
		hiddenAction.setEnabled(splitPaneEnabled && hiddenElements.size() > 0);
		stackOverlay.setOverlayVisible(!selectionIsCallTrace);
	}

	/**
	 * Rebuild the trace rows, taking the hidden elements into account.
	 */
	public void rebuildTraces() {

		TraceSelection traceSelection = null;

		// Builds inline when a progress dialog is already showing or there is no GUI; otherwise it
		// builds under a progress dialog attached to the parent window.
		if (getFrame().getController().isProgressDialogVisible() || FrontendApplication.getInstance().isHeadless()) {
			traceSelection = buildSelection();
		} else {
			traceSelection = ProgressDialogs.runWithProgress(this::buildSelection, "Building traces ..."
					, getParentWindow());
		}

		treeTable.setTraces(traceSelection);
		updateStatus();

	}

	private void updateStatus() {
		// Builds StyledLabel markup in which each {text:bold} span is drawn bold. Example: 120
		// shown of 500 with 2 filters gives "{120:bold} of {500:bold} traces, {2:bold} hidden
		// elements". The total appears only when filters exist.
		StringBuilder statusString = new StringBuilder();
		statusString.append("{");
		statusString.append(treeTable.getTraceCount());
		statusString.append(":bold}");
		if (hiddenElements.size() > 0) {
			statusString.append(" of ");
			statusString.append("{");
			statusString.append(traces.length);
			statusString.append(":bold}");
		}
		statusString.append(" traces");
		statusString.append(", ");
		statusString.append("{");
		statusString.append(hiddenElements.size());
		statusString.append(":bold}");
		statusString.append(" hidden elements");

		statusLabel.clearStyleRanges();
		StyledLabelBuilder.setStyledText(statusLabel, statusString.toString());
	}

	@Override
	protected ExportDialog<? extends ExportableView> createExportDialog(Window window) {
		return new CallTracerExportDialog(window, this);
	}

	@Override
	protected boolean isFormatSupported(ExportFormat format) {
		// CSV is added to whatever formats the superclass accepts.
		return super.isFormatSupported(format) || format == ExportFormat.CSV;
	}

	/**
	 * A global export setting chooses between all rows and the rows the table currently lists.
	 */
	private boolean isFullTreeExport() {
		return ProfilerConfig.getInstance().getGeneralSettings().getExportSettings().isExportAllRows();
	}

	@Override
	protected void collectHeaders(List<ActionDescriptor> desc) {
		super.collectHeaders(desc);

		// Header pairs for exports: recorded count, displayed count and number of filters.
		desc.add(new ActionDescriptor("Trace count", String.valueOf(traces.length)));
		desc.add(new ActionDescriptor("Displayed trace count", String.valueOf(treeTable.getTraceCount())));
		desc.add(new ActionDescriptor("Hidden elements", String.valueOf(hiddenElements.size())));
	}

	@Override
	protected boolean writeBody(PrintWriter o, File imageDirectory) {

		o.print("<table class=\"monitor\" border=\"0\" cellpadding=\"0\">\n");

		writeHtmlHeader(o, imageDirectory);

		o.print("</table>\n");
		return true;
	}

	protected void writeHtmlHeader(PrintWriter o, File imageDirectory) {

		// In full export, rows are walked through the model tree from its root with getNextRow,
		// independent of which rows the table lists; otherwise the table's rows are written in
		// order.
		HtmlCellWriter w = new HtmlCellWriter(getTreeTable().getColumnModel().getColumnCount());

		if(isFullTreeExport()) {
			Row row = QuickSearchTreeTable.getNextRow((RootExpandableRow) ((TreeTableModel) treeTable.getModel()).getRoot());
			while(row != null) {
				writeRow(o, imageDirectory, row, w);
				row = QuickSearchTreeTable.getNextRow(row);
			}
		} else {
			int rowCount = treeTable.getRowCount();
			for(int i = 0; i < rowCount; i++) {
				writeRow(o, imageDirectory, treeTable.getRowAt(i), w);
			}
		}
	}

	private void writeRow(PrintWriter o, File imageDirectory, Row row, HtmlCellWriter w) {
		o.print("<tr>");

		int columns = getTreeTable().getColumnModel().getColumnCount();
		for (int i = 0; i < columns; i++) {

			// A trace row merges its first two columns into one cell spanning two, so column 1 is
			// skipped.
			if (row instanceof RecordRow) {
				if (i == 0) {
					w.setColspan(2);
				} else if (i == 1) {
					continue;
				}
			}

			Object value = row.getValueAt(i);

			// Every cell is rendered with the renderer of row 0. The tree column's renderer is
			// unwrapped and its indentation comes from the row's level; other columns use level 1.
			TableCellRenderer cellRenderer = treeTable.getCellRenderer(0, i);
			JComponent c;
			int level = 1;
			if (cellRenderer instanceof TreeTableCellRenderer) {
				cellRenderer = ((TreeTableCellRenderer) cellRenderer).getActualCellRenderer();
				level = row.getLevel();
			}
			c = (JComponent) cellRenderer.getTableCellRendererComponent(treeTable, value, false, false, 0, i);

			if (c instanceof JLabel) {
				w.writeLabelCellIndented((JLabel) c, o, imageDirectory, level);
			}
			else if(c instanceof JPanel) {
				w.writePanelCell((JPanel) c, o, imageDirectory);
			}
			else {
				// Components that are neither labels nor panels produce an empty cell so the
				// column count stays aligned.
				o.print("<td>&nbsp;</td>");
			}
		}

		o.print("</tr>\n");

	}

	@Override
	protected void collectRows(List<String> header) {
		header.add("Thread");
		header.add("Method");
		header.add("Exit");
		header.add("Time (microseconds)");
	}

	@Override
	protected boolean hasMoreRows(int rowIndex, List<String> row) {

		// Index 0 restarts the export at the first row under the root; an empty tree ends the
		// export at once.
		if(rowIndex == 0) {
			exportRow = null;
			exportRow = QuickSearchTreeTable.getNextRow((RootExpandableRow) ((TreeTableModel) treeTable.getModel()).getRoot());
			if(exportRow == null) {
				return false;
			}
		}

		// Steps to the next trace row, skipping group rows; null ends the export.
		exportRow = treeTable.getNextTraceRow(exportRow);
		if(exportRow == null) {
			return false;
		}

		SessionView mainPanel = getFrame().getMainPanel();
		RecordRow trace = (RecordRow) exportRow;
		// Thread and method names fall back to placeholders when the lookups miss.
		ThreadInfo2 ti = (ThreadInfo2) mainPanel.getSettingsCache().get(trace.getThreadId());
		row.add(ti == null ? "<unknown thread>" : ti.getThreadName());
		StringBuilder methodBuilder = new StringBuilder();
		MethodInfo2 mi = (MethodInfo2) mainPanel.getObjects().get(trace.getMethodId());
		if(mi != null) {
			StackFrameRenderer.appendMethod(methodBuilder, mi.getClassData(), mi, 0, AggregationLevel.METHOD, true, true, mainPanel);
		} else {
			methodBuilder.append("<unknown method>");
		}
		row.add(methodBuilder.toString());
		row.add(String.valueOf(trace.isExit()));
		// Time relative to the first visible entry; for example, 1500 minus a base of 1000 is
		// written as 500.
		row.add(String.valueOf(trace.getTime() - firstEntryTime));
		return true;
	}

	@Override
	public JComponent getContentComponent2() {
		return treeTable;
	}

	@Override
	public boolean isDisabledFor(RecordedData.RecordedState state) {
		// The view is disabled for any recorded state without call tracer data.
		return !state.isCallTracerData();
	}

	public void requestRefresh() {
		// Only sends the request; the rows change when the trace data comes back through
		// profilingDataAvailable.
		getFrame().getController().requestTraces();
	}

	@Override
	public SectionPanel getOwnerView() {
		return getFrontendView();
	}

	/**
	 * Walking state shared by buildRows and its helpers: the cursor position plus the open thread,
	 * name and method rows. Each is null until the first matching trace opens it.
	 */
	private class TraceCursor {

		private CallTrace[] traces;
		private CallTrace current;
		private int index = 0;

		private ThreadRow rootRow = null;
		private NamedRow nameRow = null;
		private CallStackRow methodRow = null;

		public TraceCursor(CallTrace[] traces) {
			this.traces = traces;
		}

		/**
		 * Keeps index and current in step; startMethodRow uses the index to tell the new method
		 * row where its traces begin.
		 */
		public void setCursor(int pos) {
			this.index = pos;
			this.current = traces[pos];
		}
	}

}
