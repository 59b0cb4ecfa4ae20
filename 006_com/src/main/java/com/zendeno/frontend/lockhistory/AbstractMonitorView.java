/*
 * Shows monitor contention records in a table with two stack-trace lists below it: one for the
 * waiting thread and one for the owning thread. Subclasses supply the response class, the request
 * to send, the history key and the freeze action. A response handler registered in the constructor
 * receives data from the session. Subclasses put the data into rows and call refreshLater. That
 * queues refreshSelection on the event thread, which pushes rows into the table model and keeps
 * the user's selection. Selecting a row fills both stack lists through valueChanged.
 */
package com.zendeno.frontend.lockhistory;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.FilterBar;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableView;
import com.zendeno.frontend.tree2.AggregationHost;
import com.zendeno.frontend.tree2.HostProvider;
import com.zendeno.frontend.memory.controls.ViewMouseHelper;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.ui.StackTraceList;
import com.zendeno.frontend.ui.recording.FreezeViewAction;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.ViewKeys;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractMonitorView extends TableView implements ResponseListener, HostProvider, ViewKeys, ListSelectionListener {
    /**
     * Rows last received from the session; refreshSelection copies them into the table model, and
     * onClear empties them.
     */
    protected ArrayList rows = new ArrayList();

    private StackTraceList waitingStackModel;
    private StackTraceList owningStackModel;
    private JScrollPane waitingStackPane;
    private JScrollPane owningStackPane;
    private boolean detailsVisible = true;
    private JLabel owningThreadLabel;
    private ViewMouseHelper contentionFilter;

    /**
     * Marks the view's availability as needing contention data and applies the attach-mode
     * restriction before the superclass sees it.
     */
    private static IconResources createAvailability(MonitorsView monitors, boolean attachModeRestricted) {
        ViewAvailability availability = (ViewAvailability) monitors.getDataSource();
        availability.setContentionRequired(true);
        availability.setAttachModeRestricted(attachModeRestricted);
        return availability;
    }

    /**
     * getEntityClass runs here while the superclass is still constructing, so implementations must
     * return a value that does not depend on subclass fields.
     */
    protected AbstractMonitorView(MonitorsView monitors, String title, IconResources icons) {
        super(monitors, icons);
        setPanelName(title);
        ((FrontendFrame)monitors.getSession()).getSessionControl().addMessageHandler(getEntityClass(), this);
    }

    public AbstractMonitorView(MonitorsView monitors, String title, boolean attachModeRestricted) {
        this(monitors, title, createAvailability(monitors, attachModeRestricted));
    }

    public SnapshotView getFrontendContext() {
        return ((FrontendFrame) getSession()).getSessionView();
    }

    public ViewMouseHelper getContentionFilter() {
        return contentionFilter;
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        updateFilterEnabled();
    }

    protected void updateFilterEnabled() {
        // Passes the table's current selected row, compared with -1, as the enabled state for the
        // view's actions.
        setActionsEnabled(getTable().getSelectedRow() >= -1);
    }

    protected ArrayList getRows() {
        return rows;
    }

    /**
     * Builds two fresh list models on every selection event, so with no row selected (sel is -1)
     * both stack panes are emptied rather than left showing the previous entry.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        DefaultListModel waitingModel = new DefaultListModel();
        DefaultListModel owningModel = new DefaultListModel();

        int sel=getTable().getSelectedRow();
        if (sel>-1){
            LockingHistoryTableModel model = (LockingHistoryTableModel) getDataModel();
            MonitorRecord entry = (MonitorRecord) model.getRow(sel);

            // Each record's wait and owner stacks are held as frame ids and are turned into
            // readable list entries against the session's snapshot view.
            StackTraceFormatter.fillFromFrameIds(getFrontendContext(),waitingModel,entry.getWaitStackIds());
            StackTraceFormatter.fillFromFrameIds(getFrontendContext(),owningModel,entry.getOwnerStackIds());
        }
        waitingStackModel.setModel(waitingModel);
        owningStackModel.setModel(owningModel);
        if (sel>-1){
            setActionsEnabled(true);
        }

    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        // contentionFilter is created in onInit, so this must not run before onInit.
        contentionFilter.setEnabled(enabled && ((FrontendFrame) getSession()).getSessionControl().isRunning());
    }

    @Override
    public void onClear() {
        super.onClear();
        getDataModel().clearRows();
        rows.clear();
        onActiveNodeChanged();
    }

    @Override
    public void onShow() {
        super.onShow();
        updateFilterEnabled();
    }

    /**
     * Requests fresh data only when the session is running, the default action is off and the view
     * is not frozen; thread descriptions are requested before the subclass-specific request.
     */
    @Override
    public void onSelected() {
        super.onSelected();
        ProfilingSessionController control = ((FrontendFrame) getSession()).getSessionControl();
        if (control.isRunning()){
            if (!control.getDefaultAction() && !getRowStatistics().isFrozen()){
                control.requestThreadDescriptions();
                applyFilter(control);
            }
        }
    }

    @Override
    public boolean isViewEnabled(String key) {
        // True only for the "threads" key or this view's own history key, and only while the view
        // is unfrozen and showing.
        return !getRowStatistics().isFrozen() &&(key.equals("threads") || key.equals(getHistoryKey())) && isShowing();
    }

    /**
     * Defers the table update to the Swing event thread via RefreshRunnable, so it can be called
     * from response handlers.
     */
    public void refreshLater() {
        SwingUtilities.invokeLater(new RefreshRunnable(this));
    }


    /**
     * Keeps the selection across a data replacement by looking up the previously selected record
     * in the new rows instead of reusing the row number.
     */
    synchronized void refreshSelection() {
        LockingHistoryTableModel model = (LockingHistoryTableModel) getDataModel();
        JTable table = getTable();
        int sel=table.getSelectedRow();
        // Stack list selections are saved before setRows, which replaces the table contents.
        int waitSel=waitingStackModel.getSelectedIndex();
        int lockSel=owningStackModel.getSelectedIndex();

        MonitorRecord old=null;
        if (sel>-1){
            old=(MonitorRecord) model.getRow(sel);
        }

        model.setRows(rows);

        if (sel>-1 && old!=null){
            int rowIndex = model.indexOf(old);
            if (rowIndex>-1){
                table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                // Saved stack indices are restored only if they still fit: with waitSel 3 and a
                // new waiting list of 2 frames, 3 < 2 fails and nothing is selected.
                if (waitSel<waitingStackModel.getModel().getSize()){
                    waitingStackModel.setSelectedIndex(waitSel);
                }
                if (lockSel<owningStackModel.getModel().getSize()){
                    owningStackModel.setSelectedIndex(lockSel);
                }
            }else{
                setActionsEnabled(false);
            }
        }
    }

    public synchronized void refresh() {
        refreshLater();
    }

    protected abstract String getHistoryKey();

    protected abstract Class getEntityClass();

    protected abstract void applyFilter(ProfilingSessionController control);

    protected abstract FreezeViewAction getRowStatistics();

    /**
     * Delegates to the freeze action's filterRow with the session's profiled method count.
     */
    public int getRowCount() {
        return getRowStatistics().filterRow(((FrontendFrame) getSession()).getProfiledMethodCount());
    }

    /**
     * Returns the threshold/mode filter bar; createRowFilter uses it as this view's row filter.
     */
    protected MonitorThresholdPanel createDetailModel() {
        MonitorThresholdPanel thresholdPanel = new MonitorThresholdPanel(this);
        return thresholdPanel;
    }

    @Override
    protected void onInit() {
        super.onInit();
        contentionFilter = new ViewMouseHelper(this);
    }

    @Override
    protected void createCards() {
        super.createCards();
        waitingStackModel = new StackTraceList((FrontendFrame) getSession());
        owningStackModel = new StackTraceList((FrontendFrame) getSession());
        waitingStackPane = waitingStackModel.installMouseListener();
        owningStackPane = owningStackModel.installMouseListener();
    }

    @Override
    protected boolean supportsSplitPane() {
        // The stack traces of the selected entry are shown in the detail pane below the table.
        return true;
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        JPanel panel = getDetailPanel();
        // Two growing columns with automatic wrap: the two labels fill the first row and the two
        // stack panes fill the second, growing row.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow][grow]", "[][grow]"));
        panel.add(new JLabel("Filtered stack trace for waiting thread:"), "gapleft 5");
        owningThreadLabel = new JLabel("Filtered stack trace for owning thread:");
        panel.add(owningThreadLabel, "gapleft 5");
        panel.add(waitingStackPane, "grow");
        panel.add(owningStackPane, "grow");
    }

    @Override
    protected void populateMenu(MenuBuilder menu) {
        super.populateMenu(menu);
        menu.addAction(getRowStatistics(), MenuBuilder.PRIORITY_HIGH);
        menu.addAction(contentionFilter, MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder builder) {
        super.configureToolbar(builder);
        builder.addAction(contentionFilter, ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(getRowStatistics(), ButtonBarBuilder.PRIORITY_HIGH);
    }

    /**
     * Hides or shows the owning-thread label and pane, and tells the table model whether to show
     * owning-thread data. Call only after layoutPanel, which creates owningThreadLabel.
     */
    public void setDetailsVisible(boolean detailsVisible) {
        // Stored so that a table model created later through createTableModel starts with the same
        // setting.
        this.detailsVisible = detailsVisible;
        owningThreadLabel.setVisible(detailsVisible);
        owningStackPane.setVisible(detailsVisible);
        ((LockingHistoryTableModel) getDataModel()).setShowOwningThread(detailsVisible);
    }

    @Override
    protected void installListeners(JTable table, JScrollPane scrollPane) {
        super.installListeners(table, scrollPane);
        // Registers this view for selection events so valueChanged refreshes the stack panes.
        table.getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected boolean hasColumnFooter() {
        return true;
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new LockingHistoryPane(this);
    }

    @Override
    protected boolean shouldSelectOnPopup() {
        return true;
    }

    protected LockingHistoryTableModel createTableModel() {
        return new LockingHistoryTableModel(this, detailsVisible);
    }

    @Override
    public String getTitle() {
        return "Monitor Contentions";
    }

    @Override
    protected String getSortLabel() {
        return getTitle();
    }

    @Override
    protected void onActiveNodeChanged() {

    }

    protected boolean allowsSorting() {
        return true;
    }

    @Override
    public AggregationHost getHostView() {
        return new MonitorEntryModel(this);
    }

    /**
     * The parent container is cast to MonitorsView, so the view must be placed inside one.
     */
    public MonitorsView getMonitorFrontend() {
        return (MonitorsView) super.getParentContainer();
    }

    protected LockingHistoryTableModel createTableAdapter() {
        return null;
    }

    @Override
    protected FilterBar createRowFilter() {
        return createDetailModel();
    }

    @Override
    protected MonitorTableModel createRowModel() {
        return createTableAdapter();
    }

    @Override
    protected MonitorTableModel createModel() {
        return createTableModel();
    }

    @Override
    public SectionContainer getParentContainer() {
        return getMonitorFrontend();
    }
}
