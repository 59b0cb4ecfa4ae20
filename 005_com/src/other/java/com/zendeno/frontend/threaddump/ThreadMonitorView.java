/*
 * Table view of the non-virtual threads selected in the parent ThreadsView, with a list below
 * showing the creation stack trace of the selected row. The table model is a ThreadStatusProvider
 * whose columns depend on this view. The end time column follows the show-dead setting, and a CPU
 * time column appears only for estimated CPU time with instrumentation recording. updateThreadList
 * collects the rows on the calling thread and swaps them in on the Swing event thread, keeping the
 * selected thread and stack frame. The view registers itself on the event bus when it is built and
 * listens to table selection to fill the stack trace list.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.calltree.request.TimeType;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.bookmarks.StackTraceList;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.k.j.actions.TakeThreadDumpAction;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ThreadsView;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.settings3.ThreadsMonitorSettings;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.ThreadsMonitorViewSettings;
import com.zendeno.view.settings.ViewSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * A view that displays the threads in a table, together with the creation stack trace
 * of the thread that is selected in the table.
 */
public class ThreadMonitorView extends BaseTablePanel implements FeatureKeys, ListSelectionListener {
    /**
     * Hint attached to the stack trace label, built once through the message bundle when the class
     * loads.
     */
    public static final String FILTERED_STACK_TRACES_HINT = Messages2.getHtml("thread.monitor.filtered.stack.traces",
            "Stack traces are only recorded <b>if CPU recording is active</b>." +
                    "<p>" +
                    "The stack trace is not requested from the JVM for performance reasons, but is built from the current state of call tree recording, so elements are filtered according to your filter settings." +
                    "</p>");

    /**
     * Created in initTable and used by initLayout, valueChanged and updateThreadList, so it must
     * exist before any of those run.
     */
    private StackTraceList stackTraceList;

    public ThreadMonitorView(ThreadsView threadsView) {
        super(threadsView);
        setViewType(ViewType.THREAD_MONITOR);
        ((FrontendContext) getFrontend()).getEventBus().register(this);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        ((ThreadStatusProvider) getTableModel()).reinstallColumns();
    }

    public void onResume() {
        ((ThreadStatusProvider) getTableModel()).installColumns(getTable());
        refreshTable(true);
    }

    @Override
    public int getViewIndex() {
        return ((FrontendContext) getFrontend()).getSelectionIndex();
    }

    @Override
    public void updateTableLayout() {
        super.updateTableLayout();
        EventBus dataDispatcher = ((FrontendContext) getFrontend()).getEventBus();
        // Dispatches pending events only when some are waiting and no dispatch is running, showing
        // the wait cursor first. In this class, updateThreadList is where the cursor is cleared
        // again.
        if (dataDispatcher.hasPendingEvents() && !dataDispatcher.isDispatching()) {
            showWaitCursor();
            dataDispatcher.dispatchPending();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // A new list model is built on each selection change. With no selected row (-1) it stays
        // empty, which clears the stack trace list.
        DefaultListModel model = new DefaultListModel();
        int row = getTable().getSelectedRow();
        if (row > -1) {
            ThreadRecord thread = getTableModel().getRow(row);
            // Fills the model from the thread's frame IDs, resolved against the profile data.
            StackTraceFormatter.populateModelFromIds(((FrontendContext) getFrontend()).getProfileData(), model, thread.getFrames());
        }
        stackTraceList.setModel(model);
    }

    @Override
    public ViewPanel.ViewDataSource<ThreadsMonitorSettings> createDataSource() {
        return () -> new ThreadsMonitorSettings((FrontendContext) getFrontend());
    }

    public ThreadsMonitorViewSettings getThreadFilter() {
        return getSettingsHolder().getThreadsMonitorSettings();
    }

    @Override
    public boolean canSearchField(String name) {
        // Searchable only for the name "threads", and only if the superclass also allows it.
        return super.canSearchField(name) && name.equals("threads");
    }

    @Override
    public synchronized void onDataUpdate(SettingsChangeEvent event) {
        super.onDataUpdate(event);
    }

    public synchronized void updateThreadList() {
        JTable table = getTable();
        Set<ThreadRecord> selectedThreads = ((ThreadsView) getParentGroup()).getSelectedThreads();
        // A null selection leaves the rows unchanged and only clears the wait cursor.
        if (selectedThreads == null) {
            clearWaitCursor();
            return;
        }
        Iterator<ThreadRecord> it = selectedThreads.iterator();
        List<ThreadRecord> threads = new ArrayList<>();
        while (it.hasNext()) {
            ThreadRecord thread = it.next();
            if (!thread.isVirtual()) {
                threads.add(thread);
            }
        }
        // restore the selected thread and stack trace element after the rows were replaced
        Runnable update = () -> {
            int row = table.getSelectedRow();
            int stackTraceIndex = stackTraceList.getSelectedIndex();
            // 0 means no thread was selected, and the restore step is then skipped. The step is
            // also skipped for a thread whose real ID is 0.
            long threadId = 0;
            ThreadStatusProvider model = (ThreadStatusProvider) getTableModel();
            if (row > -1) {
                threadId = model.getRow(row).getThreadId();
            }
            // Replacing the rows makes the old row index stale, so the thread is found again by
            // ID.
            model.setRows(threads);
            if (row > -1 && threadId != 0) {
                int i = model.indexOfThread(threadId);
                if (i > -1) {
                    // Setting the selection fires valueChanged, which refills the stack trace list
                    // for that thread before the index check below.
                    table.getSelectionModel().setSelectionInterval(i, i);
                    table.scrollRectToVisible(table.getCellRect(i, 0, true));
                    // The old stack frame index is selected again only if the refilled list is
                    // long enough to hold it.
                    if (stackTraceIndex < stackTraceList.getModel().getSize()) {
                        stackTraceList.setSelectedIndex(stackTraceIndex);
                    }
                }
            }
            clearWaitCursor();
        };
        // The row swap runs later on the Swing event thread, after this method has returned.
        SwingUtilities.invokeLater(update);
    }

    @Override
    protected void initTable() {
        super.initTable();
        stackTraceList = new StackTraceList((FrontendContext) getFrontend());
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        JPanel panel = getContentPanel();
        // One growing column with two rows: the label, then a growing row for the stack trace
        // list.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        ComponentFactory.addSizedRow(new JLabel(Messages2.getString("stack.trace.for.thread.creation.label")), "gapleft 5", panel, FILTERED_STACK_TRACES_HINT);
        panel.add(stackTraceList.installMouseListener(), "grow");
        applyBorder();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        // Registers this view as the selection listener, so valueChanged runs on each table
        // selection change.
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected void addToolbar(MenuBuilder menu) {
        super.addToolbar(menu);
        menu.addAction(getThreadSettingsPanel(), MenuBuilder.PRIORITY_LOW);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void addToolbarButtons(ToolBarBuilder toolBar) {
        super.addToolbarButtons(toolBar);
        toolBar.addPlainButton(getThreadSettingsPanel(), ToolBarBuilder.PRIORITY_LOW);
    }

    private TakeThreadDumpAction getThreadSettingsPanel() {
        return ((ThreadsView) getParentGroup()).getThreadDumpAction();
    }

    protected ThreadStatusProvider createTableModel() {
        return new ThreadStatusProvider(this);
    }

    @Override
    protected boolean shouldResetModel() {
        return true;
    }

    @Override
    protected void onSelectionUpdated() {
        super.onSelectionUpdated();
        // the end time column depends on whether dead threads are shown
        if (((ThreadStatusProvider) getTableModel()).getCutoffTotalRowLabel() != isThreadFilterEnabled()) {
            ((ThreadStatusProvider) getTableModel()).reinstallColumns();
        }
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    @Override
    public ViewSettings getCurrentItem() {
        return getThreadFilter();
    }

    /**
     * Returns the show-dead setting, or true when there are no settings. The end time column is
     * added when this is true.
     */
    public boolean isThreadFilterEnabled() {
        ThreadsMonitorViewSettings settings = getThreadFilter();
        if (settings != null) {
            return settings.isShowDead();
        }
        return true;
    }

    public boolean isEstimatedCpuInstrumented() {
        SessionConfig2 sessionConfig = ((FrontendContext) getFrontend()).getSessionConf();
        if (sessionConfig != null) {
            // True only for estimated CPU time under instrumentation recording; false when there
            // is no session configuration.
            return sessionConfig.getTimeType() == TimeType.ESTIMATED_CPU
                    && sessionConfig.getRecordingType() == MethodCallRecordingType.INSTRUMENTATION;
        }
        return false;
    }

    @Override
    protected SortableTableModel2 createModel() {
        return createTableModel();
    }
}
