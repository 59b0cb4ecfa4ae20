/*
 * Shows a probe's recorded events as a table tree, where each event row gets child rows for its
 * secondary events, plus analysis tabs for the selected rows and a running count of consolidated
 * events. Subclasses supply the probe-specific parts: the analysis toggle action, how incoming
 * event messages are stored, and which session states allow hot spots and call trees. Incoming
 * events go to handleEvents, then their stack traces go to the stack resolver. If the view is
 * active, the table is then refreshed on the event dispatch thread by collecting events into
 * cachedEvents under the table model's lock. While the session cannot record, a record notice card
 * replaces the table. The split pane is switched on once recording or a suitable session status
 * allows it.
 */
package com.zendeno.frontend.events.views;

import com.welneria.framework.gui.EdtRunner;
import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.core.comm.dispatch.EventHolder;
import com.zendeno.core.comm.messages.CallTreeEvent;
import com.zendeno.core.comm.messages.ProbeEventsMessage;
import com.zendeno.core.comm.messages.SessionMessages;
import com.zendeno.core.comm.messages.ThreadNamesMessage;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.TablePopupMenu;
import com.zendeno.frontend.common.gui.table.filter.AbstractFilteredTableModel;
import com.zendeno.frontend.common.gui.table.filter.TableConfig;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.views.probes.base.AbstractProbeTableView;
import com.zendeno.frontend.views.shared.actions.AbstractTraceToggleAction;
import com.zendeno.model.Configuration;
import com.zendeno.model.export.ExportFormat;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public abstract class AbstractEventsView<M extends AbstractFilteredTableModel<ProbeEvent>, S extends ConsolidationPanel>
        extends AbstractProbeTableView implements ViewListener {

    protected static final String RECORD_NOTICE_KEY = "recordNotice";

    /**
     * Events gathered from the table model. reloadCachedEvents clears and refills this list, while
     * refreshEvents only adds to it.
     */
    private List<ProbeEvent> cachedEvents = new ArrayList<>();
    private AbstractTraceToggleAction analysisPanel;
    /**
     * Running total of consolidated events reported by subclasses. It only grows and is shown in
     * the filter panel's count label.
     */
    private long consolidatedCount;
    private EventAnalysisTabs analysisTabs;
    private CalculatePanel<FrontendFrame> eventTableModel;

    protected AbstractEventsView(ProbePanel probePanel, String viewKey) {
        super(probePanel, viewKey);
    }

    protected abstract AbstractTraceToggleAction createAnalysisPanel();

    protected abstract boolean canHaveProbeHotspots(SessionMessages.StatusEvent sessionStatus);

    protected abstract boolean canHaveProbeCallTree(SessionMessages.StatusEvent sessionStatus);

    protected abstract void recordingChanged(boolean recording);

    protected abstract String getEventTableKey();

    protected abstract void handleEvents(ProbeEventsMessage allocationEvent);

    protected abstract boolean isDetailRecorded(CallTreeEvent.Detail method);

    public AbstractTraceToggleAction getAnalysisPanel() {
        return analysisPanel;
    }

    protected List<ProbeEvent> getCachedEvents() {
        return cachedEvents;
    }

    public long getConsolidatedCount() {
        return consolidatedCount;
    }

    public EventAnalysisTabs getAnalysisTabs() {
        return analysisTabs;
    }

    @Override
    protected M getEventModel() {
        return getBaseModel();
    }

    /**
     * Works only while the view is active. Becoming active rebuilds the event cache, so events
     * that arrived while inactive are picked up.
     */
    @Override
    public void activeChanged(boolean active) {
        if (!isViewActive()) {
            return;
        }
        if (active) {
            reloadCachedEvents();
        }
    }

    @Override
    public void reload() {
        super.reload();
        refreshEvents();
    }

    /**
     * Clears and collects under the model's lock, so the table model cannot change while the cache
     * is rebuilt.
     */
    private void reloadCachedEvents() {
        AbstractFilteredTableModel treeTableModel = (AbstractFilteredTableModel)getTablePanel().getModel();
        synchronized (treeTableModel.getLock()) {
            cachedEvents.clear();
            collectEvents(cachedEvents, -1);
        }
    }

    @Override
    public void messageReceived(EventHolder eventHolder) {
        if (isViewActive()) {
            Object event = eventHolder.getEvent();
            // While the view is active, thread name updates only cause a repaint on the event
            // dispatch thread, presumably for thread names shown in rows. They are not passed on
            // to the superclass.
            if (event instanceof ThreadNamesMessage) {
                SwingUtilities.invokeLater(() -> getTreeTable().repaint());
                return;
            }
        }
        super.messageReceived(eventHolder);
    }

    @Override
    public void viewCreated() {
        super.viewCreated();
        SessionMessages.StatusEvent currentStatus = getProbeContext().getStatus();
        FrontendFrame mainFrame = (FrontendFrame)getFrame();
        // Outside snapshot loading, a missing status or one that rules out probe hot spots shows
        // the record notice and disables the split pane button.
        if (!mainFrame.getSessionController().isOpeningSnapshot() && (currentStatus == null || !canHaveProbeHotspots(currentStatus))) {
            showCard(RECORD_NOTICE_KEY);
            getSplitPaneButton().setEnabled(false);
        }
        ((ConsolidationPanel)getFilterPanel()).updateEventCount(consolidatedCount);
    }

    @Override
    public boolean isHidden(String key) {
        // Because && binds tighter than ||, the "threads" key is hidden either when the superclass
        // hides it or when this view does not show threads.
        return super.isHidden(key) || key.equals("threads") && !showsThreads();
    }

    @Override
    public void beforeUpdate() {
        if (!isViewActive()) {
            return;
        }
        SessionController controller = ((FrontendFrame)getFrame()).getSessionController();
        // Thread descriptions are requested only for a live session and only while the split pane
        // button is not expanded.
        if (controller.isConnected() && !getSplitPaneButton().isExpanded()) {
            controller.requestThreadDescriptions();
        }
        super.beforeUpdate();
    }

    public CalculatePanel<FrontendFrame> getEventTableModel() {
        return eventTableModel;
    }

    @Override
    protected void createActions() {
        super.createActions();
        // The action is created here so that initComponents can hand it to the CalculatePanel. It
        // therefore relies on createActions running before initComponents.
        analysisPanel = createAnalysisPanel();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        analysisTabs = new EventAnalysisTabs(this);
        getTreeTable().setShowTreeLines(false);
        // The panel gets the same analysis action as the toolbar and menu. buildLayout later
        // registers it as the record notice card.
        eventTableModel = new CalculatePanel<FrontendFrame>(this, analysisPanel, getEventTableKey());
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        addCenterComponents(getCenterPanel());
        getContentPanel().setBackground(EdtRunner.getPanelBackground());
        getContentPanel().setOpaque(true);
        setMainCard("treeTable");
        // Uses eventTableModel, so initComponents must already have run.
        addCard(eventTableModel, RECORD_NOTICE_KEY);
        updateEventCount();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        ((FrontendFrame)getFrame()).getSessionController().addConsumer(ThreadNamesMessage.class, this);
    }

    protected void addCenterComponents(JPanel centerPanel) {
        centerPanel.add(analysisTabs, "Center");
    }

    @Override
    protected void fillContextMenu(MenuBuilder menuBuilder) {
        super.fillContextMenu(menuBuilder);
        menuBuilder.add(analysisPanel, MenuBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    protected void fillToolBar(ToolBarBuilder toolBarBuilder) {
        super.fillToolBar(toolBarBuilder);
        toolBarBuilder.add(analysisPanel, ToolBarBuilder.PRIORITY_NORMAL + 50);
    }

    protected EventTableConfig createEventTableModel() {
        return new EventTableConfig(this);
    }

    @Override
    protected void eventsReceived(ProbeEventsMessage event) {
        // handleEvents runs on the calling thread. Only the table refresh is moved onto the event
        // dispatch thread, and only while the view is active.
        handleEvents(event);
        getStackResolver().addStackTraces(event.getStackTraces());
        if (isViewActive()) {
            SwingUtilities.invokeLater(this::refreshEvents);
        }
    }

    private void refreshEvents() {
        // Collecting inside analysisTabs.runUpdate lets the tabs treat the change as a single
        // update. Selection actions and status are refreshed afterwards, outside the model lock.
        analysisTabs.runUpdate(() -> {
            AbstractFilteredTableModel treeTableModel = (AbstractFilteredTableModel)getTablePanel().getModel();
            synchronized (treeTableModel.getLock()) {
                collectEvents(cachedEvents, -1);
            }
        });
        updateSelectionActions(getTreeTable().getSelectedRow() > -1);
        updateStatus();
    }

    /**
     * Zero and negative values are ignored. For example, adding 5, then 0, then 3 leaves the total
     * at 8, and the label is updated only twice.
     */
    protected void addConsolidatedCount(long consolidatedCount) {
        if (consolidatedCount > 0L) {
            this.consolidatedCount += consolidatedCount;
            updateEventCount();
        }
    }

    private void updateEventCount() {
        // Skipped while inactive. viewCreated later shows the accumulated total.
        if (isViewActive()) {
            EdtRunner.runOnEdt(() -> {
                ConsolidationPanel consolidationPanel = (ConsolidationPanel)getFilterPanel();
                consolidationPanel.updateEventCount(consolidatedCount);
            });
        }
    }

    @Override
    protected boolean supportsSplitPane() {
        return true;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        // Ignores selection events fired during a table update, so the analysis tabs are not
        // recomputed for each intermediate change.
        if (!isUpdating()) {
            analysisTabs.selectionChanged(true);
        }
    }

    @Override
    protected void selectionCleared() {
        analysisTabs.selectionChanged(false);
    }

    /**
     * Each event becomes an EventRow, and each of its secondary events becomes a SecondaryEventRow
     * child. A null secondary array gives a row without children.
     */
    protected Row createRow(Object row, M eventListModel) {
        ProbeEvent event = (ProbeEvent)row;
        ProbeEventTable eventListModel1 = (ProbeEventTable)eventListModel;
        EventRow treeTableNode = new EventRow(event, eventListModel1);
        SecondaryEvent[] secondaryEvents = event.getSecondaryEvents();
        if (secondaryEvents != null) {
            for (SecondaryEvent secondaryEvent : secondaryEvents) {
                SecondaryEventRow secondaryEventNode = new SecondaryEventRow(secondaryEvent, eventListModel1);
                treeTableNode.addChild(secondaryEventNode);
            }
        }
        return treeTableNode;
    }

    @Override
    protected boolean supportsExportFormat(ExportFormat type) {
        return super.supportsExportFormat(type) || type == ExportFormat.XML;
    }

    @Override
    public String getViewKey() {
        return "probeEvents";
    }

    @Override
    public void syncRecordActions(SessionMessages.StatusEvent sessionStatus, boolean sessionConnected) {
        super.syncRecordActions(sessionStatus, sessionConnected);
        if (!isViewActive()) {
            return;
        }
        if (sessionConnected) {
            if (sessionStatus != null) {
                // The split pane counts as needing to be opened whenever the current split state
                // is anything other than "splitPaneEnabled".
                boolean shouldOpenSplitPane = !getSplitState().equals("splitPaneEnabled");
                boolean canHaveProbeHotspots = canHaveProbeHotspots(sessionStatus);
                boolean canHaveProbeCallTree = canHaveProbeCallTree(sessionStatus);
                // The call tree part of the action is allowed only when the split pane still needs
                // opening. A disconnected session or a missing status disables both parts.
                analysisPanel.updateEnabled(canHaveProbeHotspots, canHaveProbeCallTree && shouldOpenSplitPane);
                if (canHaveProbeHotspots && shouldOpenSplitPane) {
                    enableSplitPane();
                }
            } else {
                analysisPanel.updateEnabled(false, false);
            }
        } else {
            analysisPanel.updateEnabled(false, false);
        }
    }

    private void enableSplitPane() {
        EdtRunner.runOnEdt(() -> {
            showCard(getSplitPaneKey());
            getSplitPaneButton().setEnabled(true);
        });
    }

    protected String getSplitPaneKey() {
        return "splitPaneEnabled";
    }

    /**
     * Starting a recording rebuilds the cache and opens the split pane. In both directions the
     * subclass is notified and the configuration is saved.
     */
    public void setRecording(boolean recording) {
        if (recording) {
            reloadCachedEvents();
            enableSplitPane();
        }
        recordingChanged(recording);
        Configuration.getInstance().save();
    }

    @Override
    public boolean acceptsEvent(CallTreeEvent.Record event) {
        return event.isActive() && isRecordingEnabled(event);
    }

    /**
     * When the selected probe has no detail on the record, the event is accepted. Otherwise the
     * subclass decides from the detail.
     */
    private boolean isRecordingEnabled(CallTreeEvent.Record event) {
        CallTreeEvent.Detail method = event.getDetail(getProbeSelection().getSelectedProbe());
        if (method != null) {
            return isDetailRecorded(method);
        }
        return true;
    }

    public void addSelectionInfo(List<ItemDescriptor> actionItems) {
        int selectedEventCount = getTreeTable().getSelectedRowCount();
        actionItems.add(
                new ItemDescriptor(
                        ProbeMessages.getString("number.of.selected.events"),
                        "eventCount",
                        String.valueOf(selectedEventCount)));
    }

    @Override
    protected TableConfig createTableConfig() {
        return createEventTableModel();
    }

    @Override
    protected Row createRow(Object o, ResultTableModel resultTableModel) {
        // An unchecked cast: the result model passed in is assumed to be this view's M.
        return createRow(o, (M)resultTableModel);
    }

    @Override
    protected ResultTableModel getResultModel() {
        return getEventModel();
    }

    /**
     * Each call builds a new EventTableConfig, so the table config and the popup menu are separate
     * instances.
     */
    @Override
    protected TablePopupMenu createPopupMenu() {
        return createEventTableModel();
    }

}
