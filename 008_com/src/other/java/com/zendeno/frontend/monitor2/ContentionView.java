/*
 * Abstract base for the contention tables. It owns the shared rows list, the ThresholdFilter
 * selector and a detail panel showing the waiting and owning threads' stack traces for the
 * selected row. The constructor registers the view with the session controller for the subclass's
 * message type. Subclasses fill rows when a response arrives and call restoreSelection, which
 * reloads the table model on the event thread while keeping the selection. requestUpdate asks the
 * subclass to send its request through runRecordAction, and the record and data source actions are
 * shared between the popup menu and the toolbar.
 */
package com.zendeno.frontend.monitor2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.messages.MessageListener;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.model.MonitorEntry;
import com.zendeno.core.model.TypedRef;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.export.TableRowSource;
import com.zendeno.frontend.table.AbstractTableView;
import com.zendeno.frontend.common.views.table.TablePopupMenu;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.views.ViewAvailabilityPolicy;
import com.zendeno.frontend.filter.StackTraceFormatter;
import com.zendeno.frontend.filter.StackTraceList;
import com.zendeno.frontend.recording.FreezeAction;
import com.zendeno.frontend.views.selection.SelectedObjects;
import com.zendeno.frontend.views.selection.actions.SelectionAction;
import com.zendeno.frontend.memory.allocation.CallTreeNode;
import com.sylanex.widgets.common.menu.ToolbarLayout;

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

public abstract class ContentionView extends AbstractTableView<MainWindow, MonitorEntry, ContentionFilterList, ThresholdFilter> implements MessageListener, ListSelectionListener, QuickSearchHandler, SelectedObjects {

    /**
     * Shared with subclasses, which refill or replace it on each response. restoreSelection hands
     * it to the table model, and reset clears it.
     */
    protected ArrayList<MonitorEntry> rows = new ArrayList<MonitorEntry>();

    private StackTraceList waitingStack;
    private StackTraceList owningStack;
    private JScrollPane waitingScroll;
    private JScrollPane owningScroll;

    /**
     * Read by createTableModel, so the value last set through setFilterVisible also decides
     * whether a newly created model shows the owning-thread column.
     */
    private boolean filterVisible = true;
    private JLabel owningLabel;
    private SelectionAction recordButton;

    /**
     * Static so it can run inside the this(...) call before the object exists. The policy requires
     * contention views and records whether only local attaches qualify.
     */
    private static TableRowSource<MainWindow> createTableProvider(MonitorsView monitorsView, boolean localAttachOnly) {
        ViewAvailabilityPolicy policy = (ViewAvailabilityPolicy) monitorsView.getPolicyFactory().createPolicy();
        policy.setContentionViewsRequired(true);
        policy.setLocalAttachOnly(localAttachOnly);
        return policy;
    }

    protected ContentionView(MonitorsView monitorsView, TableRowSource<MainWindow> rowSource) {
        super(monitorsView, rowSource);
        // getTitle is a subclass override called during construction, so it must not rely on
        // subclass fields.
        setTitle(getTitle());
        // Responses of the type that getMessageType() returns are routed to this listener from
        // here on.
        monitorsView.getMainWindow().getSessionController().registerHandler(getMessageType(), this);
    }

    public ContentionView(MonitorsView monitorsView, boolean localAttachOnly) {
        this(monitorsView, createTableProvider(monitorsView, localAttachOnly));
    }

    public SessionViewPanel getSettings() {
        return getMainWindow().getMainPanel2();
    }

    public SelectionAction getRecordButton() {
        return recordButton;
    }

    @Override
    public void activated() {
        super.activated();
        refreshSelection();
    }

    protected void refreshSelection() {
        setActionsEnabled(getTable().getSelectedRow() >= -1);
    }

    protected ArrayList<MonitorEntry> getRows() {
        return rows;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        DefaultListModel waitingModel = new DefaultListModel();
        DefaultListModel owningModel = new DefaultListModel();

        int selectedRow = getTable().getSelectedRow();
        if(selectedRow > -1) {
            MonitorEntry entry = getModel().getRow(selectedRow);
            StackTraceFormatter.fillModelFromIds(getSettings(), waitingModel, entry.getWaitingStackTrace());
            StackTraceFormatter.fillModelFromIds(getSettings(), owningModel, entry.getOwningStackTrace());
        }

        waitingStack.setModel(waitingModel);
        owningStack.setModel(owningModel);

        if(selectedRow > -1) {
            setActionsEnabled(true);
        }
    }

    @Override
    protected void setActionsEnabled(boolean enabled) {
        // The record action also needs a live connection, so it stays disabled while disconnected
        // even when enabled is true.
        super.setActionsEnabled(enabled);
        recordButton.setEnabled(enabled && getMainWindow().getSessionController().isConnected());
    }

    @Override
    public void reset() {
        // rows is cleared after the base reset, and then dataCleared runs as a hook, which is
        // empty in this class.
        super.reset();
        rows.clear();
        dataCleared();
    }

    @Override
    public void sessionStarted() {
        super.sessionStarted();
        refreshSelection();
    }

    @Override
    public void requestUpdate() {
        super.requestUpdate();
        SessionController sessionController = getMainWindow().getSessionController();
        if(sessionController.isConnected() && !sessionController.isLoadingSnapshot()) {
            if(!getDataSource().isFrozen()) {
                sessionController.requestThreadDescriptions();
                runRecordAction(sessionController);
            }
        }
    }

    @Override
    public boolean isValidView(String quickSearchKey) {
        return !getDataSource().isFrozen() &&
                (quickSearchKey.equals("threads")
                    || quickSearchKey.equals(getTabKey()))
                && isShowing();
    }

    /**
     * Reloads the model from rows while keeping the user's place. All the work runs later on the
     * event thread, so the lock only covers scheduling it. The selected entry is remembered as an
     * object and found again by indexOf after filtering.
     */
    public synchronized void restoreSelection() {
        final ContentionFilterList list = getModel();
        final JTable table = getTable();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int selectedRow = table.getSelectedRow();
                int selectedWaiting = waitingStack.getSelectedIndex();
                int selectedOwning = owningStack.getSelectedIndex();

                MonitorEntry objRef = null;
                if (selectedRow > -1) {
                    objRef = list.getRow(selectedRow);
                }
                // setRows refilters, so row indices may shift; this is why the entry, not its
                // index, was remembered.
                list.setRows(rows);

                if (selectedRow > -1 && objRef != null) {
                    int row = list.indexOf(objRef);
                    if(row > -1) {
                        // Reselecting may fire valueChanged and refill both stack lists. For that
                        // reason the old list indices are restored only when they still fit the
                        // new list sizes, and an old index of -1 clears that list's selection.
                        table.getSelectionModel().setSelectionInterval(row, row);
                        if (selectedWaiting < waitingStack.getModel().getSize()) {
                            waitingStack.setSelectedIndex(selectedWaiting);
                        }
                        if (selectedOwning < owningStack.getModel().getSize()) {
                            owningStack.setSelectedIndex(selectedOwning);
                        }
                    } else {
                        // The remembered entry no longer passes the filters, so the row-bound
                        // actions are switched off.
                        setActionsEnabled(false);
                    }
                }

                updateStatus();
            }
        });
    }

    /**
     * ThresholdFilter calls this when its threshold or kind changes.
     */
    public synchronized void refresh() {
        restoreSelection();
    }

    protected abstract String getTitle();
    protected abstract String getTabKey();
    protected abstract Class<? extends CommResult> getMessageType();
    protected abstract void runRecordAction(SessionController sessionController);
    protected abstract FreezeAction getDataSource();

    @Override
    public int getFrozenState() {
        return getDataSource().resolveIndex(getMainWindow().getSessionPort());
    }

    @Override
    protected ThresholdFilter createSelector() {
        return new ThresholdFilter(this);
    }

    @Override
    protected void createActions() {
        super.createActions();
        recordButton = new SelectionAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // valueChanged and restoreSelection dereference these lists, so they must exist before any
        // selection event arrives.
        waitingStack = new StackTraceList(getMainWindow());
        owningStack = new StackTraceList(getMainWindow());
        waitingScroll = waitingStack.createScrollPane();
        owningScroll = owningStack.createScrollPane();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel stackPanel = getDetailPanel();
        // Two equal growing columns with wrap. The two labels fill the first row and the two
        // scroll panes fill the growing second row, with waiting on the left and owning on the
        // right.
        stackPanel.setLayout(new MigLayout("insets 0, wrap", "[grow][grow]", "[][grow]"));
        stackPanel.add(new JLabel("Filtered stack trace for waiting thread:"), "gapleft 5");
        // Kept as a field so that setFilterVisible can hide it together with the owning scroll
        // pane.
        owningLabel = new JLabel("Filtered stack trace for owning thread:");
        stackPanel.add(owningLabel, "gapleft 5");
        stackPanel.add(waitingScroll, "grow");
        stackPanel.add(owningScroll, "grow");
    }

    @Override
    protected void fillPopupMenu(MenuBuilder menuBuilder) {
        super.fillPopupMenu(menuBuilder);
        menuBuilder.addAction(getDataSource(), MenuBuilder.PRIORITY_NORMAL + 50);
        menuBuilder.addAction(recordButton, MenuBuilder.PRIORITY_HIGH + 20);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH + 20);
    }

    @Override
    protected void fillToolbar(ToolbarLayout toolbarLayout) {
        super.fillToolbar(toolbarLayout);
        toolbarLayout.addAction(recordButton, ToolbarLayout.NAVIGATION_GROUP);
        toolbarLayout.addAction(getDataSource(), ToolbarLayout.RECORDING_GROUP);
    }

    public void setFilterVisible(boolean visible) {
        // Hides or shows the owning-thread label and stack, and passes the flag to the model. The
        // model adds or drops the owning-thread filter column and rebuilds the table only if the
        // flag changed.
        filterVisible = visible;
        owningLabel.setVisible(visible);
        owningScroll.setVisible(visible);
        getModel().setShowThresholdFilter(visible);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected boolean hasFilterPanel() {
        return true;
    }

    @Override
    protected TablePopupMenu createPopupMenu() {
        return new ContentionDetails(this);
    }

    @Override
    protected boolean isRowSelectionEnabled() {
        return true;
    }

    @Override
    protected ContentionFilterList createTableModel() {
        return new ContentionFilterList(this, filterVisible);
    }

    @Override
    protected String getTableTitle() {
        return "Monitor Contentions";
    }

    @Override
    protected void dataCleared() {
    }

    @Override
    protected boolean hasDetailPanel() {
        return true;
    }

    /**
     * SelectedObjects is answered with empty results: no object or node selection, and null refs,
     * nodes and aggregation level. Only getSelectedEntry returns data.
     */
    @Override
    public boolean isObjectSelection() {
        return false;
    }

    @Override
    public TypedRef[] getSelectedRefs() {
        return null;
    }

    @Override
    public CallTreeNode getSelectedNode() {
        return null;
    }

    @Override
    public boolean isNodeSelection() {
        return false;
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return null;
    }

    @Override
    public CallTreeNode getSelectedParentNode() {
        return null;
    }

    @Override
    public boolean isParentNodeSelection() {
        return false;
    }

    @Override
    public MonitorsView getParentView() {
        return (MonitorsView) super.getParentView();
    }

    @Override
    public MonitorEntry getSelectedEntry() {
        int selectedRow = getTable().getSelectedRow();
        if(selectedRow >= 0) {
            return getModel().getRow(selectedRow);
        }
        return null;
    }

    @Override
    protected ContentionFilterList createSecondaryModel() {
        return null;
    }
}
