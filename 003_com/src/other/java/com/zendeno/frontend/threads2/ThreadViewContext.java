/*
 * Shows the threads of the owning ViewGroup in a ThreadTableModel, with the creation stack trace
 * of the selected row in a detail list below it. createTableModel supplies the model through
 * createModel3. The columns are rebuilt on activation, and again when a source change leaves the
 * stack column out of step with isStackCaptureEnabled. reloadThreads drops filtered threads on the
 * calling thread and then passes the list to replaceData on the Swing event thread.
 * installListeners registers this view for table selection, so each selection change refills the
 * stack list through valueChanged.
 */
package com.zendeno.frontend.threads2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.config.AgentConfig;
import com.zendeno.common.ProfilerMessage;
import com.zendeno.common.viewsettings.TableViewSettings;
import com.zendeno.common.viewsettings.ThreadFilterSettings;
import com.zendeno.core.session.config.InstrumentationMode;
import com.zendeno.core.session.config.TimingMode;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.frontend.AttachController;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.settings.views.ThreadMonitorSettingsPanel;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.grid.AbstractTableView;
import com.zendeno.frontend.grid.ColumnTableModel;
import com.zendeno.frontend.views.TabVisibilityAware;
import com.zendeno.frontend.views.ViewGroup;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.dump.ui.StackTraceFormatter;
import com.zendeno.frontend.views.common.StackTraceList;
import com.zendeno.frontend.views.threads.actions.ThreadAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ThreadViewContext extends AbstractTableView implements TabVisibilityAware, ListSelectionListener {

    /**
     * Localized text with an HTML fallback, shown as help beside the stack trace label in
     * initLayout.
     */
    public static final String STACK_TRACE_NOTE = ThreadStrings.getString("thread.monitor.filtered.stack.traces",
        "Stack traces are only recorded <b>if CPU recording is active</b>.<p>"
      + "The stack trace is not requested from the JVM for performance reasons, but is built from the current state of call tree recording, "
      + "so elements are filtered according to your filter settings.</p>");

    /**
     * Stays null until initTable runs; valueChanged, replaceData and initLayout all dereference
     * it.
     */
    private StackTraceList stackList;

    public ThreadViewContext(ViewGroup sessionContext, boolean active) {
        super(sessionContext);

        setViewType(ViewType.THREAD_MONITOR, active);
    }

    @Override
    public void onActivate() {
        super.onActivate();

        ((ThreadTableModel)getTableModel()).rebuildColumns();
    }

    @Override
    public void onRefresh() {
        ((ThreadTableModel)getTableModel()).rebuildColumnModel(getMainTable());
        updateData(true);
    }

    @Override
    public int getMaxThreads() {
        return ((FrontendSession)getSession()).getMaxThreadCount();
    }

    @Override
    public void onActivated() {
        super.onActivated();

        AttachController attachController = ((FrontendSession)getSession()).getAttachController();
        // Requests only thread data, unlike the history view, which also requests monitor data;
        // when disconnected or suspended nothing is started.
        if (attachController.isConnected() && !attachController.isSuspended()) {
            startLoading();
            attachController.requestThreadData();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Starting from a new, empty model on each event means a cleared selection (row -1) leaves
        // the stack list empty.
        DefaultListModel listModel = new DefaultListModel();

        int selectedRow = getMainTable().getSelectedRow();
        if (selectedRow > -1) {
            ThreadInfo info = getTableModel().getRow(selectedRow);
            StackTraceFormatter.fillModel(((FrontendSession)getSession()).getStackTraceSettings(), listModel, info.getCreationStackTrace());
        }

        stackList.setModel(listModel);
    }

    @Override
    public ViewComponent.Factory<ThreadMonitorSettingsPanel> createViewFactory() {
        return  () -> new ThreadMonitorSettingsPanel((FrontendSession)getSession());
    }

    public ThreadFilterSettings getThreadFilter() {
        return getSettings().getThreadFilterSettings();
    }

    @Override
    public boolean isTabVisible(String tabId) {
        // Both the base check and the "threads" id must hold.
        return super.isTabVisible(tabId) && tabId.equals("threads");
    }

    @Override
    public synchronized void onMessage(ProfilerMessage msg) {
        // Synchronized so message handling and reloadThreads run under the same lock.
        super.onMessage(msg);
    }

    public synchronized void reloadThreads() {
        Set threadSet = ((ViewGroup) getOwnerView()).getThreads();
        // A null thread set only stops the loading indicator and leaves the table as it was.
        if (threadSet == null) {
            stopLoading();
        } else {
            Iterator it = threadSet.iterator();
            final List threadList = new ArrayList<>();
            while (it.hasNext()) {
                ThreadInfo info = (ThreadInfo) it.next();
                if (!info.isFiltered()) {
                    threadList.add(info);
                }
            }
            // Table replacement and the end of loading are deferred to the Swing event thread;
            // threadList is not touched after this point.
            SwingUtilities.invokeLater(() -> {
                replaceData(threadList);
                stopLoading();
            });
        }
    }

    @Override
    protected boolean replaceData(List data) {
        // The stack list selection is captured before the table data changes. The method returns
        // true only when the data changed and the old index is still below the new list size; for
        // example, index 3 with 2 entries left returns false.
        int selectedIndex = stackList.getSelectedIndex();
        boolean changed = super.replaceData(data);
        if (changed) {
            if (selectedIndex < stackList.getModel().getSize()) {
                stackList.setSelectedIndex(selectedIndex);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void initTable() {
        super.initTable();

        // Created here so it exists before initLayout adds its component to the detail panel.
        stackList = new StackTraceList((FrontendSession)getSession());
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        JPanel container = getDetailPanel();
        // One growing column holds a label row on top and a growing row for the stack list below.
        container.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));

        JLabel label = new JLabel(ThreadStrings.getString("stack.trace.for.thread.creation.label"));
        SwingLafUtils.addWithHelp(label, "gapleft 5", container, STACK_TRACE_NOTE);

        container.add(stackList.getComponent(), "grow");

        finishLayout();
    }

    @Override
    protected void installListeners() {
        super.installListeners();

        // Table selection drives valueChanged; the view also registers as a listener on the attach
        // controller.
        getMainTable().getSelectionModel().addListSelectionListener(this);

        ((FrontendSession)getSession()).getAttachController().addListener(this);
    }

    @Override
    protected void addToolbarItems(ToolBarBuilder toolbar) {
        super.addToolbarItems(toolbar);

        toolbar.addAction(getLeftTable(), ToolBarBuilder.PRIORITY_NORMAL);
        toolbar.addAction(getRightTable(), ToolBarBuilder.PRIORITY_NORMAL);
        toolbar.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void restoreLayout(MenuBuilder layoutStore) {
        super.restoreLayout(layoutStore);

        layoutStore.addItem(getLeftTable(), MenuBuilder.PRIORITY_NORMAL);
        layoutStore.addItem(getRightTable(), MenuBuilder.PRIORITY_NORMAL);
    }

    private ThreadAction getLeftTable() {
        return ((ViewGroup)getOwnerView()).getLeftThreadAction();
    }

    private ThreadAction getRightTable() {
        return ((ViewGroup)getOwnerView()).getRightThreadAction();
    }

    protected ThreadTableModel createModel3() {
        return new ThreadTableModel(this);
    }

    @Override
    public TableViewSettings getSourceData() {
        // Uses the thread filter as the settings source, the same object that
        // ThreadTableModel.fetchSourceRows reads.
        return getThreadFilter();
    }

    @Override
    protected boolean shouldResetOnChange() {
        return true;
    }

    @Override
    protected void onSourceChanged() {
        // The columns are rebuilt only when the presence of the stack column differs from
        // isStackCaptureEnabled, which avoids a rebuild on every source change.
        super.onSourceChanged();

        // the column set depends on the filter settings
        if (((ThreadTableModel)getTableModel()).hasStackColumn() != isStackCaptureEnabled()) {
            ((ThreadTableModel)getTableModel()).rebuildColumns();
        }
    }

    @Override
    protected boolean isSortable() {
        return true;
    }

    /**
     * Returns the filter's show-ended flag, or true when no filter settings exist.
     */
    public boolean isStackCaptureEnabled() {
        ThreadFilterSettings filterSettings = getThreadFilter();
        if (filterSettings != null) {
            return filterSettings.isShowEnded();
        }
        return true;
    }

    /**
     * True only when the timing mode is ESTIMATED_CPU and the instrumentation mode is
     * INSTRUMENTATION; false when there is no session config.
     */
    public boolean isEstimatedCpuInstrumented() {
        AgentConfig cfg = ((FrontendSession)getSession()).getSessionConf();
        if (cfg != null) {
            return cfg.getTimingMode() == TimingMode.ESTIMATED_CPU && cfg.getInstrumentationMode() == InstrumentationMode.INSTRUMENTATION;
        }
        return false;
    }

    @Override
    protected boolean isFilterable() {
        return true;
    }

    @Override
    protected ColumnTableModel createTableModel() {
        return createModel3();
    }
}
