/*
 * Shows recorded call traces as a tree: thread nodes hold method nodes, method nodes hold class
 * nodes, and class nodes hold the individual trace rows. It also starts and stops the recording.
 * Records arrive as CallTraceMessage responses and are stored in traces. On the event thread,
 * buildTraceSnapshot and collectTraces regroup them by walking the array with a TraceCursor that
 * holds the nodes currently open. Records matched by a hidden-element filter are skipped while
 * grouping, and the selection is carried across rebuilds by finding the same trace record in the
 * new tree. Cards switch between the start hint, the recording hint and the results card
 * "enabled", and the tree can be exported as HTML or row by row as CSV.
 */
package com.zendeno.frontend.calltracer;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.WaitDialogRunner;
import com.app.ui.WaitDialogRunner.ResultTask;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.SignedValueRecord;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.comm.messages.CallTraceMessage;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.options.AggregationSettings;
import com.zendeno.core.snapshot.TraceStream;
import com.zendeno.frontend.view.cpu.calltracer.model.TraceRow;
import com.zendeno.frontend.view.cpu.calltracer.model.ClassNode;
import com.zendeno.frontend.view.cpu.calltracer.model.ElementRow;
import com.zendeno.frontend.view.cpu.calltracer.model.MethodNode;
import com.zendeno.frontend.view.cpu.calltracer.model.ThreadTrace;
import com.zendeno.frontend.view.cpu.calltracer.controls.DeleteAction;
import com.zendeno.frontend.view.cpu.calltracer.controls.HideAction;
import com.zendeno.frontend.view.cpu.calltracer.controls.TracerControls;
import com.zendeno.frontend.view.cpu.calltracer.filter.TraceFilter;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.view.ViewOwner;
import com.zendeno.frontend.view.DefaultViewStateRules;
import com.zendeno.frontend.view.ExportFormats.CsvFormat;
import com.zendeno.frontend.view.ExportFormats.ExportFormat;
import com.zendeno.frontend.detail.CallLabelFormatter;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.table.HtmlTableCellWriter;
import com.zendeno.frontend.view.common.menu.SortOptionsMenu;
import com.zendeno.frontend.tables.LabeledButtonPanel;
import com.zendeno.frontend.view.common.state.ExportContext;
import com.zendeno.frontend.view.common.state.ImportContext;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.settings.CallTracerSettingsPanel;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.settings.RecordedData;
import com.zendeno.frontend.AbstractMainViewPanel;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.AppWindow;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class CallTracerView extends BaseGraphPanel<AppWindow> implements ResponseListener
{
    /**
     * Export option key; its value is stored as the string "true" or "false" and read back in
     * addSettingsComponents.
     */
    private static final String ALL_TRACES_KEY = "allTraces";
    private static final String VIEW_ID = "zendeno.views.cpu.tracer";
    private static final String START_TRACING_ACTION = "startCallTracing";
    private static final String STOP_TRACING_ACTION = "stopCallTracing";
    private TracerControls controls;
    private DeleteAction deleteAction;
    private HideAction hideAction;
    private SortOptionsMenu searchAction;
    private LabeledButtonPanel startHint;
    private LabeledButtonPanel stopHint;
    private CallTracerSettingsPanel contextPanel;
    private NavigableTreeTable traceTable;
    private JScrollPane scrollPane;
    private long startTime;
    private List<TraceFilter> hiddenElements;
    /**
     * Records from the last CallTraceMessage or loaded snapshot, in arrival order; the grouping
     * code relies on consecutive records of one thread and class being adjacent. Null until data
     * arrives or after updateCallTracerState discards it.
     */
    private SignedValueRecord[] traces;
    private StyledLabel summaryLabel;
    private JCheckBox exportAllCheckBox;
    /**
     * Position of the CSV export between nextExportRow calls; reset whenever rowNumber is 0.
     */
    private Row cursorRow;
    private HiddenElementsForm popupMenu;
    static {
                // Registers a factory returning TraceRow, so records created through it are
                // TraceRow instances; the casts to TraceRow in collectTraces and findTraceForRow
                // depend on that.
                CallTraceMessage.registerFactory(new CallTraceMessage.CallTraceMessageFactory()
                {
/**
                    * {@inheritDoc}
                     */
                    public SignedValueRecord create()
                    {
                        return new TraceRow();
                    }
                });
    }


    /**
     * Static because it runs inside the constructor's super call, before any instance state
     * exists. It switches on refresh in the owner's state rules and passes that same object on as
     * the view context, so the rules object must also be a ViewContext.
     */
    private static ViewContext<AppWindow> createViewContext(ViewOwner owner)
    {
        DefaultViewStateRules rules = (DefaultViewStateRules) owner.getStateRules().getRules();
        rules.setAllowRefresh(true);
        return rules;
    }

    public CallTracerView(ViewOwner owner)
    {
        super(owner, createViewContext(owner));
        initWithName("Call Tracer");
    }

    public void saveTraces(TraceStream stream)
    {
        // Nothing is written unless the controls report that tracing is active.
        if (controls.isTracing())
            stream.writeTraces(traces);
    }

    public void loadTraces(TraceStream stream)
    {
        // Replaces the records without rebuilding the tree; callers trigger a rebuild separately.
        traces = stream.readTraces();
    }

    public NavigableTreeTable getTraceTable()
    {
        return traceTable;
    }

    public DeleteAction getDeleteAction()
    {
        return deleteAction;
    }

    public HideAction getHideAction()
    {
        return hideAction;
    }

    public SortOptionsMenu getSearchAction()
    {
        return searchAction;
    }

    /**
     * {@inheritDoc}
     */
    public String getViewId()
    {
        return VIEW_ID;
    }

    /**
     * {@inheritDoc}
     */
    public void onProfileEvent(NamedEvent event)
    {
        // Without a session there is nothing to compare against, so the event is ignored.
        RecordedData recordedData = getRecordedData();
        if (recordedData == null)
            return;
        if (event.getName().equals(recordedData.getSessionName()))
            traceTable.refreshRows();
    }

    /**
     * {@inheritDoc}
     */
    public boolean acceptsView(String id)
    {
        // Accepts only the "threads" view id, and only while this panel is on screen.
        return id.equals("threads") && isShowing();
    }

    /**
     * {@inheritDoc}
     */
    public void refresh()
    {
        super.refresh();
        // Re-installs the current body panel after the base refresh.
        setBodyPanel(getBodyPanel());
    }

    /**
     * Synchronized so that concurrent responses replace traces one at a time; the tree itself is
     * rebuilt later on the event thread.
     */
    public synchronized void responseReceived(ResponseEvent evt)
    {
        MessagePayload response = evt.getResponse();
        if (response instanceof CallTraceMessage)
            handleTraceData((CallTraceMessage) response);
    }

    private void handleTraceData(final CallTraceMessage callTraceResponse)
    {
        // Stored on the calling thread; the Runnable below reads the field, not this message, so a
        // later response replaces what it shows.
        traces = callTraceResponse.getRecords();
        SwingUtilities.invokeLater(new Runnable()
        {
/**
            * {@inheritDoc}
             */
            public void run()
            {
                setCurrentCard("enabled");
                rebuildTraces();
                // An exact match with the configured maximum is taken to mean recording stopped at
                // the cap. For example, with a maximum of 10000, a response of 10000 records
                // triggers the warning and one of 9999 does not.
                if (traces.length == getRecordedData().getMaxTraceCount())
                {
                    FrontendUtil.showMessage(CallTracerView.this,
                            "The maximum number of recorded call traces has been reached.\n" +
                            "You can raise this cap in the view settings.", JOptionPane.WARNING_MESSAGE);
                }
            }
        });
    }

    /**
     * Rebuilds the tree and works out which new row matches the old selection. The selected trace
     * is found before collectTraces runs, because collectTraces re-parents every visible TraceRow
     * into the new nodes.
     */
    private HiddenElementState buildTraceSnapshot()
    {
        TraceRow selectedTraceRow = null;
        Row selectedRow = null;
        int[] selectedRows = traceTable.getSelectedRows();
        if (selectedRows.length > 0)
        {
            // Only the last selected row is carried over when several are selected.
            selectedRow = traceTable.getRowAt(selectedRows[selectedRows.length - 1]);
            selectedTraceRow = findTraceForRow(selectedRow);
        }

        List<ThreadTrace> treeRoots = collectTraces();
        int total = 0;
        for (ThreadTrace threadTrace : treeRoots)
        {
            // The sum of element counts over all thread roots becomes the state's total.
            total += threadTrace.getElementCount();
        }

        Row selectedTree = null;
        if (selectedTraceRow != null)
        {
            // Climbs the trace's new parent chain until it reaches a row of the same class as the
            // old selection, so a selected class node maps to the new class node that holds the
            // same trace.
            Row row = selectedTraceRow;
            while (row.getClass() != selectedRow.getClass())
                row = (Row) row.getParent();
            selectedTree = row;
        }
        return new HiddenElementState(treeRoots, selectedTree, total);
    }

    /**
     * Groups the visible traces into thread, method and class nodes.
     */
    private List<ThreadTrace> collectTraces()
    {
        List<ThreadTrace> treeRoots = new ArrayList<ThreadTrace>();
        TraceCursor cursor = new TraceCursor(traces);
        // Reset so it takes the timestamp of the first visible record of this rebuild.
        startTime = 0;

        for (int i = 0; i < traces.length; i ++)
        {
            cursor.moveTo(i);
            SignedValueRecord current = cursor.current;
            if (isHidden(current))
                continue;

            // The thread check must come first: starting a thread root clears the open method and
            // class nodes, and linkMethodNode then opens a fresh class node under it.
            addThreadRootIfChanged(treeRoots, cursor);
            linkMethodNode(cursor);
            ((TraceRow) cursor.current).setParent(cursor.classNode);
            if (cursor.threadTrace != null)
                cursor.threadTrace.updateTotals();
            if (cursor.methodNode != null)
                cursor.methodNode.updateTotals();

            // The first visible record's magnitude becomes the baseline for CSV times. A magnitude
            // of 0 leaves startTime unset, so the next record's value is taken instead.
            if (startTime == 0)
                startTime = cursor.current.getMagnitude();

        }

        return treeRoots;
    }

/**
     * Return the first visible trace, starting at the last trace under the given row.
     */
    private TraceRow findTraceForRow(Row row)
    {
        // Descends to the last trace under the row, then finds that exact object in traces by
        // identity.
        TraceRow traceRow = findTraceRow(row);
        int index = indexOfTrace(traceRow);
        if (index == -1)
        {
            System.err.println("ERROR: method row not found in traces");
            return null;
        }

        // Scans forward from the row's own trace, so a trace that is now hidden gives way to the
        // next visible one after it. If every later trace is hidden, the result is null.
        for (int i = index; i < traces.length; i ++)
        {
            SignedValueRecord trace = traces[i];
            if (!isHidden(trace))
                return (TraceRow) trace;
        }

        return null;
    }

    private TraceRow findTraceRow(Row row)
    {
        // Follows the last child at each level until it reaches a leaf TraceRow. An expandable row
        // without children yields null, which indexOfTrace then reports as -1.
        while (!(row instanceof TraceRow))
        {
            ExpandableRow expandableRow = (ExpandableRow) row;
            int count = expandableRow.getChildrenCount();
            if (count == 0)
            {
                System.err.println("ERROR: method row not found in traces");
                return null;
            }
            row = (Row) expandableRow.getChildAt(count - 1);
        }
        return (TraceRow) row;
    }

    private int indexOfTrace(TraceRow traceRow)
    {
        // Compares by reference, so only the record object itself is found, never an equal copy.
        for (int i = 0; i < traces.length; i ++)
        {
            SignedValueRecord current = traces[i];
            if (current == traceRow)
                return i;
        }
        return -1;
    }

    private boolean isHidden(SignedValueRecord current)
    {
        // Returns early when there are no filters, which skips the main-panel lookup for every
        // record.
        if (hiddenElements.size() == 0)
            return false;
        AbstractMainViewPanel mainPanel = getContext().getMainPanel();
        for (TraceFilter hiddenElement : hiddenElements)
        {
            if (hiddenElement.matches(current, mainPanel))
                return true;
        }
        return false;
    }

    private void addThreadRootIfChanged(List<ThreadTrace> treeRoots, TraceCursor cursor)
    {
        // A new thread root starts when the record's start value differs from the open root's
        // start time, so only runs of adjacent records share a root. For example, the start values
        // A, A, B, A give three roots.
        if (cursor.threadTrace == null ||
                cursor.current.getStart() != cursor.threadTrace.getStartTime().longValue())
            startThreadTrace(cursor, treeRoots);
    }

    private void linkMethodNode(TraceCursor cursor)
    {
        // The first record after a new thread root always opens a class node.
        if (cursor.classNode == null)
            startClassNode(cursor);
        else
        {
            AbstractMainViewPanel mainPanel = getContext().getMainPanel();
            // A record's end value is used as its method id; the CSV export looks up methods the
            // same way.
            long methodId = cursor.current.getEnd();
            MethodRef ref = (MethodRef) mainPanel.getMethodsById().get(Long.valueOf(methodId));
            if (ref == null)
            {
                System.err.println("ERROR: Unknown method id " + methodId);
                // A record with an unknown method id is not linked to any class node;
                // collectTraces still parents it to the class node that is already open.
                return;
            }
            // Records whose method belongs to the open class node's class join it; any other class
            // starts a new class node, even if that class appeared earlier in the run.
            if (ref.getDeclaringClassInfo().equals(cursor.classNode.getClassInfo()))
                cursor.classNode.addTrace(cursor.current);
            else
                startClassNode(cursor);
        }
    }

    private void startThreadTrace(TraceCursor cursor, List<ThreadTrace> treeRoots)
    {
        // Closes the open nodes innermost first before the new root replaces them.
        if (cursor.classNode != null)
            cursor.classNode.finish();
        if (cursor.methodNode != null)
            cursor.methodNode.finish();
        if (cursor.threadTrace != null)
            cursor.threadTrace.finish();
        SignedValueRecord current = cursor.current;
        // The root keeps the record's start value, which addThreadRootIfChanged compares against,
        // and its magnitude as the root's time.
        cursor.threadTrace = new ThreadTrace(Long.valueOf(current.getStart()),
                Long.valueOf(current.getMagnitude()), this);
        treeRoots.add(cursor.threadTrace);

        // Cleared so that the next linkMethodNode opens a new class node and method node under the
        // new root.
        cursor.methodNode = null;
        cursor.classNode = null;
    }

    private void startClassNode(TraceCursor cursor)
    {
        SignedValueRecord current = cursor.current;
        AbstractMainViewPanel mainPanel = getContext().getMainPanel();
        long methodId = current.getEnd();
        MethodRef ref = (MethodRef) mainPanel.getMethodsById().get(Long.valueOf(methodId));
        // On an unknown id nothing is closed and the cursor keeps its previous class node.
        if (ref == null)
        {
            System.err.println("ERROR: Unknown method id " + methodId);
            return;
        }
        if (cursor.classNode != null)
            cursor.classNode.finish();
        if (cursor.methodNode != null)
            cursor.methodNode.finish();

        ClassInfo classInfo = ref.getDeclaringClassInfo();
        // The class node gets the whole array and the current index, plus the record's magnitude.
        cursor.classNode = new ClassNode(classInfo, cursor.traces, cursor.index, Long.valueOf(current.getMagnitude()));
        startMethodNode(classInfo, cursor);
        // The class node is attached only if a method node is open; when startMethodNode fails on
        // its lookup and none was open before, the class node is left without a parent.
        if (cursor.methodNode != null)
            cursor.methodNode.addChild(cursor.classNode);
    }

    private void startMethodNode(ClassInfo classInfo, TraceCursor cursor)
    {
        AbstractMainViewPanel mainPanel = getContext().getMainPanel();
        // The lookup key is the ClassInfo's getTotalSize() value, looked up in the same
        // methods-by-id map.
        Long classId = classInfo.getTotalSize();
        MethodRef ref = (MethodRef) mainPanel.getMethodsById().get(classId);
        if (ref == null)
        {
            System.err.println("ERROR: Unknown package id " + classId);
            return;
        }

        String methodName = ref.getMethodName();
        // Consecutive class nodes whose lookups give the same method name share one method node,
        // so no duplicate sibling is created.
        if (cursor.methodNode != null && cursor.methodNode.getName().equals(methodName))
            return;
        cursor.methodNode = new MethodNode(methodName, Long.valueOf(cursor.current.getMagnitude()));
        if (cursor.threadTrace != null)
            cursor.threadTrace.addChild(cursor.methodNode);
    }

    /**
     * {@inheritDoc}
     */
    public void updateCallTracerState()
    {
        super.updateCallTracerState();
        // Hidden filters are dropped on every state change, so a rebuild after this shows all
        // records.
        hiddenElements.clear();
        SessionController controller = getContext().getSessionController();
        boolean snapshot = controller.isSnapshotMode();
        // In snapshot mode, loaded records are shown straight away. In any other case the view
        // returns to the start hint and discards the records.
        if (snapshot && traces != null)
        {
            controller.requestStatistics();
            controller.flush();
            setCurrentCard("enabled");
            // This rebuild runs on the calling thread without the wait dialog that rebuildTraces
            // uses.
            traceTable.restoreState(buildTraceSnapshot());
            updateSummary();
        }
        else
        {
            setCurrentCard(START_TRACING_ACTION);
            traces = null;
            traceTable.clearModelRows();
        }
        // Recording controls are usable only outside snapshot mode.
        controls.setEnabled(!snapshot);
        traceTable.updateActionStates();
    }

    public void onActivate()
    {
        super.onActivate();
        controls.refreshState();
    }

    public void onDeactivate()
    {
        super.onDeactivate();
        controls.setEnabled(false);
        // Leaving the view turns off both the controls and their tracing flag.
        controls.setTracing(false);
    }

    public void hideElement(Row row)
    {
        ElementRow elementRow = (ElementRow) row;
        TraceFilter filter = elementRow.getFilter();
        // Filters are compared with contains, so hiding the same element twice keeps one entry.
        // The tree is not rebuilt here; it changes only on the next rebuildTraces.
        if (!hiddenElements.contains(filter))
            hiddenElements.add(filter);
    }

    public void showHiddenElementsDialog()
    {
        HiddenElementsDialog dialog = new HiddenElementsDialog(getOwnerWindow(), this);
        dialog.setItems(hiddenElements);
        dialog.setVisible(true);
        // The selected filters are removed and the tree rebuilt only when isConfirmed() returns
        // false.
        if (dialog.isConfirmed())
            return;
        hiddenElements.removeAll(dialog.getSelectedItems());
        rebuildTraces();
    }

    public LegendModel getDataSource()
    {
        // Null when the view has no settings panel, since contextPanel is only created in that
        // case.
        return contextPanel;
    }

    protected void buildHeader()
    {
        super.buildHeader();
        // The table and the controls are created here because the actions below, and the hint
        // panels in buildPanels, take them as arguments.
        controls = new TracerControls(this);
        traceTable = new NavigableTreeTable(this);
        deleteAction = new DeleteAction(traceTable);
        hideAction = new HideAction(this);
        searchAction = new SortOptionsMenu(traceTable);
    }

    protected void buildPanels()
    {
        super.buildPanels();
        startHint = new LabeledButtonPanel<AppWindow>(this, controls,
                "Press", "to start call tracing");
        stopHint = new LabeledButtonPanel<AppWindow>(this, controls,
                "Call traces are being recorded. Press",
                "to stop call tracing and show the recorded data.");
        if (hasSettingsPanel())
            contextPanel = new CallTracerSettingsPanel(getContext());
        // Created here; isHidden, updateSummary and the other filter users need it before any
        // records are grouped.
        hiddenElements = new ArrayList<TraceFilter>();
        summaryLabel = new StyledLabel(" ");
        exportAllCheckBox = new JCheckBox("Export all call traces");
        popupMenu = new HiddenElementsForm(this);
    }

    protected void buildLayout()
    {
        super.buildLayout();
        // The two hint cards are registered under the action names, which setCurrentCard later
        // uses to switch between them.
        addCard(startHint, START_TRACING_ACTION);
        addCard(stopHint, STOP_TRACING_ACTION);
        scrollPane = new JScrollPane(traceTable);
        scrollPane.setBorder(null);
        LookAndFeelUtils.whitenViewport(scrollPane);
        JPanel panel = getContentPanel();
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(createSummaryPanel(), BorderLayout.NORTH);
    }

    private JPanel createSummaryPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 5"));
        panel.add(summaryLabel);
        return panel;
    }

    protected void buildBody()
    {
        super.buildBody();
        SessionController controller = getContext().getSessionController();
        // Registers this view for CallTraceMessage responses, which reach responseReceived.
        controller.registerHandler(CallTraceMessage.class, this);
        traceTable.addKeyListener(new KeyAdapter()
        {
            /**
             * {@inheritDoc}
             */
            public void keyPressed(KeyEvent e)
            {
                // Only a bare Delete key triggers deletion; any held modifier makes the key press
                // be ignored here.
                if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getModifiers() == 0)
                {
                    int selectedRow = traceTable.getSelectedRow();
                    if (selectedRow > -1)
                    {
                        deleteAction.actionPerformed(new ActionEvent(this, 0, null));
                    }
                }
            }
        });
        MouseListener popupListner = createPopupListener(traceTable);
        traceTable.addMouseListener(popupListner);
        // Also attached to the viewport, so a popup trigger on the empty area below the rows still
        // opens the menu. This needs the scrollPane built in buildLayout.
        scrollPane.getViewport().addMouseListener(popupListner);
    }

    private MouseListener createPopupListener(final JTable table)
    {
        return new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                showPopupIfTriggered(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                showPopupIfTriggered(e);
            }

            public void mouseClicked(MouseEvent e)
            {
                showPopupIfTriggered(e);
            }

            // Checked on press, release and click because platforms differ in which mouse event
            // reports isPopupTrigger.
            private void showPopupIfTriggered(MouseEvent e)
            {
                if (!e.isPopupTrigger())
                    return;
                int x = e.getX();
                int y = e.getY();
                if (!table.isShowing())
                    return;
                int rowIndex = table.rowAtPoint(new Point(x, y));
                // The row under the pointer becomes the only selection so the menu acts on it;
                // over empty space the selection is left as it was.
                if (rowIndex > -1)
                {
                    table.clearSelection();
                    table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                }
                popupMenu.show(table, x, y);
            }
        };
    }

    protected void saveState(ExportContext context)
    {
        super.saveState(context);
        // Sources are registered in order, and each endGroup call separates the sources registered
        // before it from the next group.
        context.addSource(controls, ExportContext.CONTROLS);
        context.endGroup(ExportContext.CONTROLS);
        context.addSource(deleteAction, ExportContext.ACTIONS);
        context.addSource(hideAction, ExportContext.ACTIONS);
        context.endGroup(ExportContext.ACTIONS);
        context.addSource(traceTable.getPreviousAction(), ExportContext.ACTIONS);
        context.addSource(traceTable.getNextAction(), ExportContext.ACTIONS);
    }

    protected void restoreState(ImportContext context)
    {
        super.restoreState(context);
        context.restore(controls, ImportContext.CONTROLS);
        context.endGroup(ImportContext.CONTROLS);
        context.restore(deleteAction, ImportContext.ACTIONS);
        context.restore(hideAction, ImportContext.ACTIONS);
        context.endGroup(ImportContext.ACTIONS);
        context.restore(traceTable.getGoToSourceAction(), ImportContext.ACTIONS);
        context.restore(traceTable.getShowCallersAction(), ImportContext.ACTIONS);
        context.endGroup(ImportContext.ACTIONS);
        context.endGroup(ImportContext.ACTIONS);
        context.restore(traceTable.getPreviousAction(), ImportContext.ACTIONS);
        context.restore(traceTable.getNextAction(), ImportContext.ACTIONS);
        context.endGroup(ImportContext.ACTIONS);
        context.restore(traceTable.getExpandAction(), ImportContext.ACTIONS);
        context.restore(traceTable.getCollapseAction(), ImportContext.ACTIONS);
        context.restore(traceTable.getRefreshAction(), ImportContext.ACTIONS);
        context.endGroup(ImportContext.ACTIONS);
        context.restore(searchAction, ImportContext.MENU);
        context.endGroup(ImportContext.MENU);
        context.restore(getBodyPanel(), ImportContext.MENU);
        context.endGroup(ImportContext.MENU);
    }

    public RecordedData getRecordedData()
    {
        SessionConfig2 session = getContext().getSession();
        // Null when there is no session; callers such as onProfileEvent check for that.
        return session == null ? null : session.getRecordedData();
    }

    public void onRecordingChanged(boolean value)
    {
        // Starting a recording shows the recording hint and empties the table. Stopping leaves the
        // card to be changed by the incoming response.
        if (value)
        {
            setCurrentCard(STOP_TRACING_ACTION);
            traceTable.clearModelRows();
        }
        traceTable.updateActionStates();
        RecordedData recordedData = getRecordedData();
        // Passes the recording flag together with the session's sampling setting and trace cap.
        getContext().getSessionController().setSamplingOptions(
                value, recordedData.isSamplingEnabled(), recordedData.getMaxTraceCount());
    }

    public boolean isRecording()
    {
        // True only while the results card is shown, not while the recording hint is up.
        return getCurrentCard().equals("enabled");
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void updateControlStates()
    {
        boolean enabled = isRecording();
        // Delete needs results on screen and a selected row; hide needs results and at least one
        // hidden filter.
        deleteAction.setEnabled(enabled && traceTable.getSelectedRow() > -1);
        hideAction.setEnabled(enabled && hiddenElements.size() > 0);
    }

    public void rebuildTraces()
    {
        // Grouping runs under a wait dialog, and its result is handed to the table once compute
        // returns.
        traceTable.restoreState(WaitDialogRunner.runWithWaitDialog(new ResultTask<HiddenElementState>()
        {
            public HiddenElementState compute()
            {
                return buildTraceSnapshot();
            }
        }, "Building traces ...", getOwnerWindow()));
        updateSummary();
    }

    private void updateSummary()
    {
        // Builds StyledLabelBuilder markup where "{text:bold}" marks bold text. With a scroll
        // offset of 120, 500 records and 2 filters, the result is "{120:bold} of {500:bold}
        // traces, {2:bold} hidden elements"; without filters the " of ..." part is left out.
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        buffer.append(traceTable.getScrollOffset());
        buffer.append(":bold}");
        if (hiddenElements.size() > 0)
        {
            buffer.append(" of ");
            buffer.append("{");
            buffer.append(traces.length);
            buffer.append(":bold}");
        }
        buffer.append(" traces");
        buffer.append(", ");
        buffer.append("{");
        buffer.append(hiddenElements.size());
        buffer.append(":bold}");
        buffer.append(" hidden elements");
        summaryLabel.clearStyleRanges();
        StyledLabelBuilder.setStyledText(summaryLabel, buffer.toString());
    }

    /**
     * {@inheritDoc}
     */
    protected boolean acceptsSettings(ExportFormat format)
    {
        // Adds CSV to whatever export formats the base class accepts.
        return super.acceptsSettings(format) || format instanceof CsvFormat;
    }

    protected void addSettingsComponents(JPanel panel, ExportFormat format)
    {
        super.addSettingsComponents(panel, format);
        // The checkbox appears only for the format held in pageFormat, and its state comes from
        // the stored option string, defaulting to "false".
        if (format == pageFormat)
        {
            panel.add(exportAllCheckBox);
            exportAllCheckBox.setSelected(format.getOption(ALL_TRACES_KEY, "false").equals("true"));
        }
    }

    protected void storeSettings(ExportFormat format)
    {
        super.storeSettings(format);
        // Saves the checkbox state back into the format's options under the same key.
        format.getOptions().put(ALL_TRACES_KEY, formatBoolean(isShowAllTraces()));
    }

    private boolean isShowAllTraces()
    {
        return exportAllCheckBox.isSelected();
    }

    /**
     * {@inheritDoc}
     */
    protected void addSummaryEntries(List<MenuEntry> entries)
    {
        super.addSummaryEntries(entries);
        // Reports the full record count next to the table's scroll offset, which serves as the
        // displayed count.
        entries.add(new MenuEntry("Trace count", String.valueOf(traces.length)));
        entries.add(new MenuEntry("Displayed trace count",
                String.valueOf(traceTable.getScrollOffset())));
        entries.add(new MenuEntry("Hidden elements",
                String.valueOf(hiddenElements.size())));
    }

    protected boolean exportHtml(PrintWriter writer, File baseDir)
    {
        writer.print("<table class=\"monitor\" border=\"0\" cellpadding=\"0\">\n");
        writeTraceRows(writer, baseDir);
        writer.print("</table>\n");
        return true;
    }

    protected void writeTraceRows(PrintWriter writer, File baseDir)
    {
        HtmlTableCellWriter cellWriter =
                new HtmlTableCellWriter(getTraceTable().getColumnModel().getColumnCount());

        // With "export all", rows are walked from the model root with getNextRow; otherwise only
        // the rows the table currently reports through getRowCount are written.
        if (isShowAllTraces())
        {
            RootExpandableRow rootRow =
                    (RootExpandableRow) ((TreeTableModel) traceTable.getModel()).getRoot();
            Row row = traceTable.getNextRow(rootRow);
            while (row != null)
            {
                writeRow(writer, baseDir, row, cellWriter);
                row = traceTable.getNextRow(row);
            }
        }
        else
        {
            int rowCount = traceTable.getRowCount();
            for (int i = 0; i < rowCount; i ++)
            {
                Row row = traceTable.getRowAt(i);
                writeRow(writer, baseDir, row, cellWriter);
            }
        }
    }

    private void writeRow(PrintWriter writer, File baseDir, Row row, HtmlTableCellWriter cellWriter)
    {
        writer.print("<tr>");
        int columnCount = getTraceTable().getColumnModel().getColumnCount();
        for (int col = 0; col < columnCount; col ++)
        {
            if (row instanceof TraceRow)
            {
                // A trace row's first cell spans two columns, and column 1 is skipped so the row
                // keeps the same width as the others.
                if (col == 0)
                    cellWriter.setColspan(2);
                else if (col == 1)
                    continue;
            }
            Object value = row.getValueAt(col);
            // The renderer is taken from row 0 and called with row 0, unselected and without
            // focus, so the export never shows selection colours.
            TableCellRenderer renderer = traceTable.getCellRenderer(0, col);
            int indentationLevel = 1;
            if (renderer instanceof TreeTableCellRenderer)
            {
                renderer = ((TreeTableCellRenderer) renderer).getActualCellRenderer();
                // The tree column's inner renderer is used and the row's tree level is passed as
                // indentation; every other column uses indentation 1.
                indentationLevel = row.getLevel();
            }
            JComponent cell = (JComponent) renderer.
                    getTableCellRendererComponent(
                            traceTable, value, false, false, 0, col);
            // Labels and panels get rich cells, and any other component becomes an empty cell.
            if (cell instanceof JLabel)
                cellWriter.writeLabelCell((JLabel) cell, writer, baseDir, indentationLevel);
            else if (cell instanceof JPanel)
                cellWriter.writePanel((JPanel) cell, writer, baseDir);
            else
                writer.print("<td>&nbsp;</td>");
        }
        writer.print("</tr>\n");
    }

    protected void addExportHeaders(List<String> values)
    {
        values.add("Thread");
        values.add("Method");
        values.add("Time (microseconds)");
    }

    protected boolean nextExportRow(int rowNumber, List<String> values)
    {
        // Row 0 restarts the walk at the first row under the model root; an empty tree ends the
        // export at once.
        if (rowNumber == 0)
        {
            cursorRow = null;
            RootExpandableRow rootRow =
                    (RootExpandableRow) ((TreeTableModel) traceTable.getModel()).getRoot();
            cursorRow = traceTable.getNextRow(rootRow);
            if (cursorRow == null)
                return false;
        }

        // findMethodRow moves cursorRow to the row that is written next; null ends the export.
        // Rows must therefore be requested in order starting from 0.
        cursorRow = traceTable.findMethodRow(cursorRow);
        if (cursorRow == null)
            return false;
        AbstractMainViewPanel mainPanel = getContext().getMainPanel();

        TraceRow traceRow = (TraceRow) cursorRow;
        // The record's start value is the key into the thread-info map.
        ThreadRecord threadInfo = (ThreadRecord) mainPanel.getThreadInfos().get(Long.valueOf(traceRow.getStart()));
        values.add(threadInfo == null ? "<unknwown thread>" : threadInfo.getThreadName());

        StringBuffer buffer = new StringBuffer();
        MethodRef method = (MethodRef) mainPanel.getMethodsById().get(Long.valueOf(traceRow.getEnd()));

        if (method != null)
            CallLabelFormatter.appendLabel(buffer, method.getDeclaringClassInfo(), method, 0,
                    AggregationSettings.DEFAULT, true, true, mainPanel);
        else
            buffer.append("<unknown method>");
        values.add(buffer.toString());

        // Times are relative to the first visible record. For example, a magnitude of 1500 with
        // startTime 1000 exports "500".
        values.add(String.valueOf(traceRow.getMagnitude() - startTime));
        return true;
    }

    /**
     * Position and open nodes shared by the collectTraces helpers during one grouping pass; each
     * pass creates a new cursor, so nodes never carry over between rebuilds.
     */
    private class TraceCursor
    {
        private SignedValueRecord[] traces;
        private SignedValueRecord current;
        private int index;
        private ThreadTrace threadTrace;
        private MethodNode methodNode;
        private ClassNode classNode;


        public TraceCursor(SignedValueRecord[] traces)
        {
            super();
            this.index = 0;
            this.threadTrace = null;
            this.methodNode = null;
            this.classNode = null;
            this.traces = traces;
        }

        /**
         * Also sets current, which every helper reads as the record being placed.
         */
        public void moveTo(int index)
        {
            this.index = index;
            this.current = traces[index];
        }
    }
}
