/*
 * Abstract base for monitor event tables with a split pane: the table on top, and below it the
 * stack traces of the waiting and owning threads for the selected row. The constructor enables
 * monitors in the section's availability and registers the view with the event bus for the
 * subclass's data type. Each data event stores its event context and hands the message to
 * handleResponse, which fills the protected entries under getLock(). refreshLater then installs
 * those entries on the EDT and restores the previous selection. A record-notice card with a button
 * for the subclass's record source stands in for the table until the subclass switches to the
 * split pane.
 */
package com.zendeno.frontend.monitor.stack;

import com.welneria.framework.gui.ComponentUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.data.snapshot.ProfileMessage;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.model.EventContext;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.bookmarks.StackTraceList;
import com.zendeno.frontend.sections.help.HelpTopics;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.allocation2.NullResultSet;
import com.zendeno.frontend.sections.view.ResultSet;
import com.zendeno.frontend.sections.view.ViewListener;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.ui.display.table.SelectionMenuProvider;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.ui.display.table.filter.FilterProvider;
import com.zendeno.frontend.table.filter.SelectionFilterMenu;
import com.zendeno.frontend.ui.display.table.filter.TableViewBase;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.MonitorsSettings;
import com.zendeno.view.settings.ViewSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Implements ListSelectionListener so that selection changes in the table refill the two stack
 * lists.
 */
public abstract class MonitorStackView extends TableViewBase implements DataListener, ViewListener, ListSelectionListener {
    
    /** Component name of the waiting stack list */
    public static final String WAITING_STACK_NAME = "waitingStack";

    /** Component name of the owning stack list */
    public static final String OWNING_STACK_NAME = "owningStackList";

    /** Name for component card */
    protected static final String RECORD_NOTICE_NAME = "recordNotice";

    private static DetailColumn<FrontendContext> createMonitorProvider(MonitorsSection section) {
        // Runs before the base constructor, because it is used in the super call, and turns
        // monitors on in the section's availability object, which then becomes the detail column
        // provider.
        ViewAvailability availability = (ViewAvailability) section.getPolicy().getAvailability();
        availability.setMonitorsEnabled(true);
        return availability;
    }

    /**
     * Gets each message after profilingDataAvailable has stored its event context. Implementations
     * update entries under getLock() and schedule a refresh.
     */
    protected abstract void handleResponse(ProfileMessage response);

    /**
     * Shared with subclasses. It is written by response handlers and read by refreshTable, and
     * both hold getLock().
     */
    protected List<ProfileEvent> entries = new ArrayList<>();
    /**
     * Event context of the latest message, used to resolve the waiting and owning stacks of the
     * selected event.
     */
    private EventContext monitorData;
    private StackTraceList waitingList;
    private StackTraceList owningList;
    /**
     * Starts true and is passed to each new MonitorStackTable, and setDetailsVisible keeps it in
     * step with the table.
     */
    private boolean detailsVisible = true;
    private JLabel owningLabel;
    private ShowInHeapWalkerAction filterButton;
    private LabeledButtonPanel<FrontendContext> noticePanel;

    protected MonitorStackView(MonitorsSection section, ViewType type) {
        // getMonitorType is called while the subclass is still being constructed, so
        // implementations must return a constant and must not read their own fields.
        super(section, createMonitorProvider(section));

        setPolicy(type);

        section.getOwner().getEventBus().register(getMonitorType(), this);
    }

    /**
     * @return the session panel of the owner
     */
    public SessionPanel getContext() {
        return ((FrontendContext) getOwner()).getSessionPanel();
    }

    /**
     * @return the filter button
     */
    public ShowInHeapWalkerAction getFilterButton() {
        return filterButton;
    }

    /** {@inheritDoc} */
    @Override
    public void resetCursor() {
        super.resetCursor();

        updateEnabledState();
    }

    protected void updateEnabledState() {
        onEnabledChanged(getTable().getSelectedRow() >= -1);
    }

    /** {@inheritDoc} */
    @Override
    public void onChanged(SettingsChangeEvent event) {
        // A change to this view's recording settings rebuilds the table columns and the visible
        // rows.
        super.onChanged(event);

        if (event.getName().equals(getRecordingConfig().getIdentifier())) {
            MonitorStackTable tableModel = (MonitorStackTable) getTableModel();
            tableModel.reinstallColumns();
            tableModel.resetCustomColumns();
            tableModel.refreshVisibleRows();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void valueChanged(ListSelectionEvent event) {
        // New models on every event, so when nothing is selected both lists end up empty.
        DefaultListModel waitingModel = new DefaultListModel();
        DefaultListModel owningModel = new DefaultListModel();
        int rowIndex = getTable().getSelectedRow();

        ProfileEvent selectedRow = getSelectedEntry();
        if (selectedRow != null) {
            StackTraceFormatter.populateModel(getContext(), waitingModel, selectedRow.getWaitingStack(monitorData));
            StackTraceFormatter.populateModel(getContext(), owningModel, selectedRow.getOwningStack(monitorData));
        }
        waitingList.setModel(waitingModel);
        owningList.setModel(owningModel);

        // Selecting a row enables the actions. Clearing the selection does not disable them here.
        if (rowIndex > -1) {
            onEnabledChanged(true);
        }
    }

    /**
     * @return the currently selected row
     */
    private ProfileEvent getSelectedEntry() {
        int rowIndex = getTable().getSelectedRow();
        ProfileEvent selectedRow = null;
        if (rowIndex > -1) {
            // The selected index is passed straight to the model's getRow.
            selectedRow = ((SortableTableModel2<ProfileEvent>) getTableModel()).getRow(rowIndex);
        }
        return selectedRow;
    }

    /** {@inheritDoc} */
    @Override
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);

        // The filter button is enabled only while the event bus is recording, whatever the
        // argument is.
        filterButton.setEnabled(enabled && ((FrontendContext) getOwner()).getEventBus().isRecording());
    }

    /** {@inheritDoc} */
    @Override
    public void registerView() {
        super.registerView();

        // Clears the entries under the shared lock before reloading, so stale rows are not shown
        // again.
        synchronized (getLock()) {
            entries.clear();
        }

        reloadData();
    }

    /** {@inheritDoc} */
    @Override
    public void onActivate() {
        super.onActivate();

        updateEnabledState();
    }

    /**
     * Refreshes the table on the event dispatch thread
     */
    public void refreshLater() {
        // Always goes through the EDT, so background threads that deliver data can call it.
        SwingUtilities.invokeLater(this::refreshTable);
    }

    private void refreshTable() {
        synchronized (getLock()) {
            MonitorStackTable tableModel = (MonitorStackTable) getTableModel();
            final JTable table = getTable();
            // The table row and both list selections are captured before setRows replaces the
            // rows, because installing new rows may reset them.
            int selectedIndex = table.getSelectedRow();

            int segmentSelectedIndex = waitingList.getSelectedIndex();
            int segmentOwnSelectedIndex = owningList.getSelectedIndex();

            ProfileEvent selectedRow = null;
            if (selectedIndex > -1) {
                selectedRow = (ProfileEvent) tableModel.getRow(selectedIndex);
            }

            // The model gets the entries list as it is while the lock is held.
            tableModel.setRows(entries);

            if (selectedIndex > -1 && selectedRow != null) {
                // Finds the same event again in the new rows. If it moved from index 5 to 2, index
                // 2 is selected, which also refills the stack lists through valueChanged before
                // the list selections are restored.
                int rowIndex = tableModel.indexOfRow(selectedRow);
                if (rowIndex > -1) {
                    table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);

                    // Each list index is restored only if it is still within the new list size,
                    // for example index 3 only when the list now has at least 4 entries.
                    if (segmentSelectedIndex < waitingList.getModel().getSize()) {
                        waitingList.setSelectedIndex(segmentSelectedIndex);
                    }

                    if (segmentOwnSelectedIndex < owningList.getModel().getSize()) {
                        owningList.setSelectedIndex(segmentOwnSelectedIndex);
                    }
                } else {
                    // The previously selected event is gone, so the actions that need a selection
                    // are disabled.
                    onEnabledChanged(false);
                }
            }

            // Clears the wait cursor set when recording started, once the rows are installed.
            clearWaitCursor();
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void refreshData() {
        // Only schedules the EDT refresh, so holding the monitor here does not block while the
        // table updates.
        refreshLater();
    }

    /**
     * @return the raw monitor type
     */
    protected abstract Class<? extends ProfilingData> getMonitorType();

    /**
     * @return the record source, which enables recording
     */
    protected abstract ToolbarAction getRecordSource();

    /**
     * @return the action name suffix
     */
    protected abstract String getActionSuffix();

    /**
     * Subclasses override this to add components to the filter, and createFilter uses it.
     */
    protected MonitorStateFilter createMonitorFilter() {
        return new MonitorStateFilter(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void preBuild() {
        super.preBuild();

        // Created in preBuild because the menu, toolbar and enabled-state updates dereference it.
        filterButton = new ShowInHeapWalkerAction(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildComponents() {
        super.buildComponents();

        // Notice whose button runs the subclass's record source, with its text built from the
        // shared prefix and the subclass's suffix.
        noticePanel = new LabeledButtonPanel<>(this, getRecordSource(), FrontendMessages.getMessage("press.button.prefix"),
                getActionSuffix());

        waitingList = new StackTraceList((FrontendContext) getOwner());
        // The component names let the two lists be told apart by name.
        waitingList.setName(WAITING_STACK_NAME);
        owningList = new StackTraceList((FrontendContext) getOwner());
        owningList.setName(OWNING_STACK_NAME);
    }

    /** {@inheritDoc} */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        JPanel stackPanel = getSplitBottomPanel();
        // Two columns: the labels in the first row and the stack lists in a growing second row.
        // Hidemode 3 lets the hidden owning label and list give up their space.
        stackPanel.setLayout(new MigLayout("insets 0, hidemode 3", "[][]", "[][grow]"));

        JLabel waitingLabel = new JLabel(MonitorMessages.getMessage("filtered.stack.trace.for.waiting.thread.label"));
        // Only non-JFR sessions get the waiting label with a help link to the monitors topic.
        if (getSession().isJfr()) {
            stackPanel.add(waitingLabel);
        } else {
            ComponentUtils.addWithHelp(waitingLabel, stackPanel, HelpTopics.MONITORS);
        }

        owningLabel = new JLabel(MonitorMessages.getMessage("filtered.stack.trace.for.owning.thread.label"));
        stackPanel.add(owningLabel);

        stackPanel.add(waitingList.installMouseListener(), "newline, grow, pushx");
        stackPanel.add(owningList.installMouseListener(), "grow, pushx");

        applyBorder();

        // Registers the notice card under RECORD_NOTICE_NAME, which the subclasses show and
        // replace with "splitPaneEnabled".
        addCard(noticePanel, RECORD_NOTICE_NAME);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildMenu(MenuBuilder menu) {
        super.buildMenu(menu);

        menu.addAction(filterButton, MenuBuilder.PRIORITY_MEDIUM);

        menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildToolBar(ToolBarBuilder toolBar) {
        super.buildToolBar(toolBar);

        toolBar.addPlainButton(filterButton, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    /**
     * @param visible flags, that determines, if details are shown
     */
    public void setDetailsVisible(final boolean visible) {
        // Requires layoutComponents to have run, because owningLabel and owningList are
        // dereferenced here.
        detailsVisible = visible;
        owningLabel.setVisible(visible);
        // Visibility is set on the component that installMouseListener returns, which is the same
        // call used when the list was added to the panel.
        owningList.installMouseListener().setVisible(visible);
        ((MonitorStackTable) getTableModel()).setDetailsVisible(visible);
    }

    /** {@inheritDoc} */
    @Override
    protected void bindListeners() {
        super.bindListeners();

        // Registers this view as the table's selection listener, which drives valueChanged.
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasTotalLineTable() {
        return true;
    }

    protected StackViewToolbar createStackModel() {
        // Default selection menu. MonitorHistoryView replaces it with a history variant that adds
        // the graph action.
        return new StackViewToolbar(this);
    }

    protected MonitorStackTable createStackTable() {
        return new MonitorStackTable(this, detailsVisible);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean usesSplitPane() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public ResultSet createResultSet() {
        return new NullResultSet() {
            @Override
            public ProfileEvent getStatus() {
                // The status is whatever row is selected when it is asked for, or null when there
                // is none.
                return getSelectedEntry();
            }
        };
    }

    /**
     * @return the monitors section of this view
     */
    public MonitorsSection getSession() {
        // getParentGroup below returns this method's result, and this method calls the base
        // version, so the two do not recurse.
        return (MonitorsSection) super.getParentGroup();
    }

    protected MonitorStackTable createDetailTable() {
        // No detail table model is supplied, so createDetailModel returns null.
        return null;
    }

    public MonitorsSettings getRecordingConfig() {
        // The recording config also serves as the view settings and as the identifier compared in
        // onChanged.
        return getEventBus().getSettings();
    }

    public void enableSplitPane() {
        // Shows the card named "splitPaneEnabled", replacing the record notice.
        setCurrentCard("splitPaneEnabled");
    }

    /** {@inheritDoc} */
    @Override
    protected SelectionFilterMenu createSelectionMenu() {
        return createStackModel();
    }

    /** {@inheritDoc} */
    @Override
    protected FilterProvider createFilter() {
        return createMonitorFilter();
    }

    /** {@inheritDoc} */
    @Override
    protected SortableTableModel2 createDetailModel() {
        return createDetailTable();
    }

    /** {@inheritDoc} */
    @Override
    protected SelectionMenuProvider createMenuProvider() {
        return createStackModel();
    }

    /** {@inheritDoc} */
    @Override
    protected SortableTableModel2 createStackTableModel() {
        return createStackTable();
    }

    /** {@inheritDoc} */
    @Override
    public ViewSettings getViewSettings() {
        return getRecordingConfig();
    }

    /** {@inheritDoc} */
    @Override
    public FilterSectionPanel getParentGroup() {
        return getSession();
    }

    /** {@inheritDoc} */
    @Override
    public final void profilingDataAvailable(DataEvent event) {
        ProfileMessage message = (ProfileMessage) event.getData();
        // The context is stored before handleResponse, so stacks shown after the new rows arrive
        // are resolved against the matching context.
        monitorData = message.getEventContext();
        handleResponse(message);
    }
}
