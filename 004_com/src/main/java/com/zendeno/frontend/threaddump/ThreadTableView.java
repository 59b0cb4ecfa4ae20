/*
 * Shows the threads of the parent threads view as a filterable, searchable table, with a detail
 * panel listing the creation stack of the selected thread. ThreadStatusResolver supplies the
 * columns and rows; its column set is rebuilt on reset and when the end-time column no longer
 * matches the settings. The view registers itself for session updates. On first activation of a
 * live session it requests thread data and shows progress, and refreshSelection later copies the
 * thread set into the table on the event thread, restores the selection by thread id and hides the
 * progress.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.HelpLabelUtil;
import com.welneria.framework.gui.menu.MenuContributor;
import com.welneria.framework.gui.menu.ToolBarContributor;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.options.ComparisonConfig;
import com.zendeno.backend.options.ThreadViewSettings;
import com.zendeno.core.config.profiling.CpuTimeMeasurement;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.TableBase;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.ThreadMonitorSettingsPage;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.UpdateListener;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.threads.actions.TakeThreadDumpAction;
import com.zendeno.frontend.views.toolbar.CallTreeList;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;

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

public class ThreadTableView extends TableBase implements UpdateListener, ListSelectionListener {

    /**
     * Help text shown beside the creation-stack label in the detail panel.
     */
    public static final String filteredStackTracesHint = FrontendMessages.getHtml("thread.monitor.filtered.stack.traces", "Stack traces are only recorded <b>if CPU recording is active</b>.<p>The stack trace is not requested from the JVM for performance reasons, but is built from the current state of call tree recording, so elements are filtered according to your filter settings.</p>");
    /**
     * Created on first request and only for live views, then closed in cleanup.
     */
    private ThreadMonitorSettingsPage filteredStackTraces;
    /**
     * Built in initComponents, so that must run before createComponents, valueChanged or
     * refreshSelection use it.
     */
    private CallTreeList creationStackList;

    public ThreadTableView(ThreadsView model) {
        super(model);
        this.setViewType(ViewType.THREAD_MONITOR);
        ((MainWindow)this.getParentFrame()).getSession().addUpdateListener(this);
    }

    @Override
    public void reset() {
        super.reset();
        ((ThreadStatusResolver)this.getTableModel()).refreshColumns();
    }

    @Override
    public void setupTable() {
        ((ThreadStatusResolver)this.getTableModel()).attachTable(this.getTable());
        this.setTableReady(true);
    }

    @Override
    public int getSessionIndex() {
        return ((MainWindow)this.getParentFrame()).getSessionIndex();
    }

    @Override
    public void activate() {
        super.activate();
        ProfilingSession session = ((MainWindow)this.getParentFrame()).getSession();
        // The request is sent only once per session; the progress shown here is hidden again by
        // refreshSelection.
        if (session.isLiveSession() && !session.isThreadDataRequested()) {
            this.showProgress();
            session.requestThreadData();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // A new, empty model is used when nothing is selected, which clears the creation-stack
        // list.
        DefaultListModel defaultListModel = new DefaultListModel<>();
        int selectedRow = this.getTable().getSelectedRow();
        if (selectedRow > -1) {
            ThreadInfo2 threadInfo = (ThreadInfo2)((ThreadStatusResolver)this.getTableModel()).getRow(selectedRow);
            CallTreeModelBuilder.fillModel(((MainWindow)this.getParentFrame()).getViewContainer(), defaultListModel, threadInfo.getCreationStack());
        }
        this.creationStackList.setModel(defaultListModel);
    }

    @Override
    public AbstractSettingsDialog getSettingsDialog() {
        // Returns null for views that are not live.
        if (this.filteredStackTraces == null && this.isLiveView()) {
            this.filteredStackTraces = new ThreadMonitorSettingsPage((MainWindow)this.getParentFrame());
        }
        return this.filteredStackTraces;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (this.filteredStackTraces != null) {
            this.filteredStackTraces.close();
        }
    }

    public ThreadViewSettings getColumnSettings() {
        return this.getSettings().getThreadOptions();
    }

    @Override
    public boolean isInterestedIn(String type) {
        // Updates are handled only for the "threads" type and only while the view is on screen.
        return type.equals("threads") && this.isShowing();
    }

    @Override
    public synchronized void handleUpdate(UpdateEvent updateEvent) {
        super.handleUpdate(updateEvent);
    }

    synchronized public void refreshSelection() {
        final JTable jTable = this.getTable();
        final Set set = ((ThreadsView)this.getParentView()).getThreads();
        // With no thread set yet there is nothing to show, but the progress indicator still has to
        // be hidden.
        if (set == null) {
            this.hideProgress();
            return;
        }
        Iterator iterator = set.iterator();
        // The rows are collected now, on the calling thread, into a new list that is not tied to
        // the set given to the table later.
        final ArrayList arrayList = new ArrayList<>();
        while (iterator.hasNext()) {
            ThreadInfo2 threadInfo = (ThreadInfo2)iterator.next();
            arrayList.add(threadInfo);
        }
        // Rows and selection are Swing state, so they are replaced on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            int index;
            int selectedRow = jTable.getSelectedRow();
            int selectedIndex = ThreadTableView.this.creationStackList.getSelectedIndex();
            // 0 stands for no previous selection, and the restore below requires a non-zero id.
            long threadId = 0;
            ThreadStatusResolver threadStatusResolver = (ThreadStatusResolver)ThreadTableView.this.getTableModel();
            if (selectedRow > -1) {
                threadId = ((ThreadInfo2)threadStatusResolver.getRow(selectedRow)).getThreadId();
            }
            threadStatusResolver.setRows(arrayList);
            // Restore the previous selection after the rows have been replaced
            if (selectedRow > -1 && threadId != 0 && (index = threadStatusResolver.indexOfThread(threadId)) > -1) {
                jTable.getSelectionModel().setSelectionInterval(index, index);
                jTable.scrollRectToVisible(jTable.getCellRect(index, 0, true));
                // Setting the row selection fires valueChanged, which rebuilds the creation-stack
                // list first; the old list index is restored only if the new list is long enough.
                if (selectedIndex < ThreadTableView.this.creationStackList.getModel().getSize()) {
                    ThreadTableView.this.creationStackList.setSelectedIndex(selectedIndex);
                }
            }
            ThreadTableView.this.hideProgress();
        });
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        this.creationStackList = new CallTreeList((MainWindow)this.getParentFrame());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        JPanel legend = this.getDetailPanel();
        // One growing column with a label row above a list row that takes the remaining height.
        legend.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        HelpLabelUtil.addWithHelp(new JLabel(FrontendMessages.getMessage("stack.trace.for.thread.creation.label")), "gapleft 5", legend, filteredStackTracesHint);
        legend.add(this.creationStackList.getScrollPane(), "grow");
        this.revalidateView();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        this.getTable().getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected void addToolBarActions(ToolBarContributor toolBar) {
        super.addToolBarActions(toolBar);
        toolBar.add(this.getLegend(), ToolBarContributor.VIEW_SPECIFIC);
        toolBar.addSeparator(ToolBarContributor.VIEW_SPECIFIC);
    }

    @Override
    protected void addMenuActions(MenuContributor menu) {
        super.addMenuActions(menu);
        menu.addItem(this.getLegend(), MenuContributor.VIEW_SPECIFIC);
    }

    private TakeThreadDumpAction getLegend() {
        return ((ThreadsView)this.getParentView()).getThreadDumpAction();
    }

    protected ThreadStatusResolver createModel() {
        return new ThreadStatusResolver(this);
    }

    @Override
    public ComparisonConfig getComparisonConfig() {
        return this.getColumnSettings();
    }

    @Override
    protected boolean supportsFiltering() {
        return true;
    }

    @Override
    protected void updateColumns() {
        // The columns are rebuilt only when the presence of the end-time column disagrees with
        // isCpuRecordingEnabled, which avoids rebuilding on every update.
        if (((ThreadStatusResolver)this.getTableModel()).hasCpuColumn() != this.isCpuRecordingEnabled()) {
            ((ThreadStatusResolver)this.getTableModel()).refreshColumns();
        }
    }

    @Override
    public String getEntityLabel() {
        return FrontendMessages.getMessage("threads.column");
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    public boolean isCpuRecordingEnabled() {
        ThreadViewSettings settings = this.getColumnSettings();
        if (settings != null) {
            // Returns the show-dead flag; with no settings, true is returned so the end-time
            // column is kept.
            return settings.isShowDead();
        }
        return true;
    }

    public CpuTimeMeasurement getRecordingMode() {
        SessionConfig sessionConf = ((MainWindow)this.getParentFrame()).getSessionConf();
        if (sessionConf != null) {
            return sessionConf.getCpuTimeMeasurement();
        }
        // Without a session config, estimated-CPU mode is assumed, which adds the CPU time column.
        return CpuTimeMeasurement.ESTIMATED_CPU;
    }

    @Override
    protected Renderer createTableModel() {
        // Delegates to createModel, which subclasses can override to supply a different resolver.
        return this.createModel();
    }
}
