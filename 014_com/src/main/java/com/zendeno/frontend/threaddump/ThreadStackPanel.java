/*
 * Shows profiled threads in a table, with a list underneath that holds the filtered creation stack
 * trace of the selected row. When the panel is shown on a live connection with no snapshot open,
 * it shows progress and asks the controller for thread descriptions. showExportDialog copies the
 * owner view's thread set and installs it in the ThreadTableModel on the Swing event thread,
 * restoring the selected thread by id and the trace-list index. Table selection events drive
 * valueChanged, which refills the trace list. The trace list is created in initTable and then used
 * by initContent and valueChanged.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.recording.TimeType;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.config.viewsettings.ThreadMonitorViewSettings;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.ThreadsView;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;
import com.zendeno.frontend.stacktrace.StackTraceList;
import com.zendeno.frontend.views2.threaddump.actions.ThreadActions;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.ThreadsMonitorSettings;
import com.zendeno.view.ViewSettingsBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ThreadStackPanel extends TableView
    implements FeatureSupport, ListSelectionListener
{
    /**
     * HTML fragment passed as the note beside the stack-trace label in initContent.
     */
    public static final String STACK_TRACE_NOTE =
        "Stack traces are only recorded <b>if CPU recording is active</b>." +
            "<p>The stack trace is not requested from the JVM for performance reasons, but is " +
            "built from the current state of call tree recording, so elements are " +
            "filtered according to your filter settings.";

    /**
     * Created on the first getDataExporter call made while the session is active; until then
     * getDataExporter returns null.
     */
    private ThreadMonitorViewSettings traceRenderer;
    private StackTraceList traceList;

    /**
     * Registering with the session controller makes this panel one of the feature supports that
     * isSupported is asked about.
     */
    public ThreadStackPanel(ThreadsView owner) {
        super(owner);
        setViewType(ViewType.THREAD_MONITOR);
        ((SessionFrame) getFrame()).getController().registerFeatureSupport(this);
    }

    @Override
    public void onTableOpen() {
        // Columns are rebuilt after the base open so they match the current settings.
        super.onTableOpen();
        ((ThreadTableModel) getDataModel()).refreshColumns();
    }

    @Override
    public void onRefreshed() {
        ((ThreadTableModel) getDataModel()).installTable(getTable());
        setInitialized(true);
    }

    @Override
    public int getSampleInterval() {
        return ((SessionFrame) getFrame()).getSessionThreadCount();
    }

    @Override
    public void onShow() {
        super.onShow();

        ProfilingController controller = ((SessionFrame) getFrame()).getController();
        // With no connection or with a snapshot open, nothing is requested and no progress
        // indicator appears.
        if (controller.isConnected() && !controller.isSnapshotOpen()) {
            showProgress();
            controller.requestThreadDescriptions();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // A fresh empty model is built on every event, so clearing the selection (row -1) empties
        // the trace list instead of keeping the old trace.
        DefaultListModel model = new DefaultListModel<>();
        int row = getTable().getSelectedRow();
        if (row > -1) {
            ThreadInfo2 thread = (ThreadInfo2) ((ThreadTableModel) getDataModel()).getRowValue(row);
            StackTraceFormatter.fillModel(((SessionFrame) getFrame()).getMainPanel(),
                model, thread.getCreationStackTrace());
        }
        traceList.setModel(model);
    }

    @Override
    public NoticeComponent getDataExporter() {
        // If the session is inactive, nothing is created and null is returned; a later call while
        // active creates the instance once.
        if (traceRenderer == null && isSessionActive()) {
            traceRenderer = new ThreadMonitorViewSettings((SessionFrame) getFrame());
        }
        return traceRenderer;
    }

    public ThreadsMonitorSettings getThreadFilter() {
        SessionConfig conf = ((SessionFrame) getFrame()).getSessionConf();
        // A null return here is handled by isCpuStackEnabled, which falls back to true.
        if (conf != null) {
            return conf.getThreadsView();
        } else {
            return null;
        }
    }

    @Override
    public boolean isSupported(String feature) {
        // Supports only "threads", and only while the panel is showing; a null feature would throw
        // because equals is called on it.
        return feature.equals("threads") && isShowing();
    }

    @Override
    public synchronized void onRecordChanged(FilterEvent evt) {
        super.onRecordChanged(evt);
    }

    public synchronized void showExportDialog() {
        final JTable table = getTable();
        Set threads = ((ThreadsView) getOwnerView()).getThreads();
        // If the owner view has no thread set yet, the progress indicator is cleared and the table
        // keeps its rows.
        if (threads == null) {
            hideProgress();
            return;
        }
        Iterator it = threads.iterator();
        // The lambda below uses only this copy, so later changes to the owner's set do not alter
        // the rows being installed.
        final ArrayList list = new ArrayList();
        while (it.hasNext()) {
            ThreadInfo2 thread = (ThreadInfo2) it.next();
            list.add(thread);
        }

        SwingUtilities.invokeLater(() -> {
            // Reinstall thread array
            int row = table.getSelectedRow();
            int index = traceList.getSelectedIndex();
            // Zero means "nothing selected", so a thread whose id is 0 is not reselected.
            long threadId = 0;
            ThreadTableModel data = (ThreadTableModel) getDataModel();
            if (row > -1) {
                ThreadInfo2 thread = (ThreadInfo2) data.getRowValue(row);
                threadId = thread.getThreadId();
            }
            // Preserve selected thread
            data.setRows(list);
            if (row > -1 && threadId != 0) {
                // The thread may sit at a different row after the new rows are loaded, for example
                // id 42 at row 3 before and row 5 after; -1 means it was filtered out, and then no
                // selection is restored.
                row = data.findRowByThreadId(threadId);
                if (row > -1) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                    table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    // The trace list may already hold a different trace, so the old index is
                    // applied only while it is below the list's current size.
                    if (index < traceList.getModel().getSize()) {
                        traceList.setSelectedIndex(index);
                    }
                }
            }

            // Progress is cleared on the event thread only after the rows and selection have been
            // applied.
            hideProgress();
        });
    }

    @Override
    protected void initTable() {
        super.initTable();
        // Created here because initContent adds this list to the content panel.
        traceList = new StackTraceList((SessionFrame) getFrame());
    }

    @Override
    protected void initContent() {
        super.initContent();
        JPanel content = getContentPanel();

        // One growing column and two rows; the second row, holding the trace list, takes the extra
        // height.
        content.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        ComponentFactory.addSplitRow(
            new JLabel("Filtered stack trace for thread creation:"), "gapleft 5",
            content, STACK_TRACE_NOTE);

        content.add(traceList.installMouseListener(), "grow");

        finishInit();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Row selection changes now reach valueChanged.
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected void configureMenu(MenuBuilder builder) {
        super.configureMenu(builder);
        // The owner view's thread actions and a following separator share priority NORMAL + 50.
        builder.addActions(getMenuActions(), MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    protected void configureToolbar(ToolBarBuilder toolbar) {
        super.configureToolbar(toolbar);
        toolbar.addActions(getMenuActions(), ToolBarBuilder.PRIORITY_NORMAL + 50);
    }

    private ThreadActions getMenuActions() {
        return ((ThreadsView) getOwnerView()).getMenu();
    }

    protected ThreadTableModel createThreadModel() {
        return new ThreadTableModel(this);
    }

    @Override
    public ViewSettingsBase getSelectedObject() {
        return getThreadFilter();
    }

    @Override
    protected boolean isRefreshOnChange() {
        return true;
    }

    @Override
    protected void refreshSelection() {
        // Columns are rebuilt only when the presence of the StackColumn disagrees with
        // isCpuStackEnabled. For example, if that flag turns true while the column is missing, a
        // rebuild follows; otherwise a refresh leaves the columns alone.
        if (((ThreadTableModel) getDataModel()).hasHistoryColumn() != isCpuStackEnabled()) {
            ((ThreadTableModel) getDataModel()).refreshColumns();
        }
    }

    @Override
    public String getTitle() {
        return "Threads";
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    public boolean isCpuStackEnabled() {
        ThreadsMonitorSettings settings = getThreadFilter();
        if (settings != null) {
            // Returns the settings' show-dead flag, or true when there are no settings.
            return settings.isShowDead();
        } else {
            return true;
        }
    }

    public TimeType getCpuRecordingMode() {
        SessionConfig conf = ((SessionFrame) getFrame()).getSessionConf();
        if (conf != null) {
            return conf.getCpuTimeType();
        } else {
            // Without a session config this returns ESTIMATED_CPU, so ThreadTableModel then adds
            // the CpuEstimateColumn.
            return TimeType.ESTIMATED_CPU;
        }
    }

    @Override
    protected SortableTableModel createModel() {
        return createThreadModel();
    }
}
