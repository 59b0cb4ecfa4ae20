/*
 * Shows recorded objects filtered by a liveness scope held in livenessMode. That scope selects the
 * class set returned by getTrackedObjects and is handed to the allocation tree and hot spot views
 * for the selected class or package. The view listens for three property changes: viewMode from
 * its liveness menu, resetGC from its reset action, and record from the allocation recording
 * action returned by the memory view's getFilterPanel. propertyChange dispatches these and passes
 * other names to the base class. The liveness menu, reset menu item and reset button are built in
 * buildToolbar and buildMenu, so code touching them needs those calls to have run first.
 */
package com.zendeno.frontend.recordedobjects;

import com.welneria.framework.gui.MenuAction;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.config.option.ObjectSource;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.config.viewsettings.SessionViewSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsBase;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.ui.widgets.record.RecordButton;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.recordedobjects.actions.AllocationRecordingAction;
import com.zendeno.frontend.recordedobjects.actions.LivenessModeMenu;
import com.zendeno.frontend.recordedobjects.actions.ResetGcHistoryAction;
import com.zendeno.frontend.recordedobjects.actions.ShowAllocationHotSpotsAction;
import com.zendeno.frontend.recordedobjects.actions.ShowAllocationTreeAction;
import com.zendeno.frontend.allocation2.AllocationView;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

public class RecordedObjectsView extends ObjectViewBase implements ProfilingDataListener {
    /**
     * Used both as the card name of the record button and as the state set when recording is not
     * possible.
     */
    private static final String RECORD_NOTICE_PROPERTY = "recordNotice";

    private RecordedObjectsTable table;
    private ResetGcHistoryAction resetGcAction;
    private ShowAllocationTreeAction allocationTreeAction;
    private ShowAllocationHotSpotsAction allocationHotSpotsAction;
    private JMenuItem resetGcMenuItem;
    private AbstractButton resetGcButton;
    private LivenessModeMenu livenessMenu;
    /**
     * Starts as LIVE, matching the item LivenessModeMenu checks first; changed by viewMode events
     * and by restoreSettings.
     */
    private ObjectScope livenessMode = ObjectScope.LIVE;
    private RecordButton recordButton;
    private RecordNoticePanel recordNoticePanel;

    public RecordedObjectsView(MemoryView memoryView) {
        super(memoryView);
        setViewType(ViewType.RECORDED_OBJECTS);
    }

    @Override
    public void setRecordingEnabled(boolean enabled) {
        super.setRecordingEnabled(enabled);
        livenessMenu.setEnabled(enabled);
    }

    public ResetGcHistoryAction getResetGcAction() {
        return resetGcAction;
    }

    public MenuAction getTable() {
        return table;
    }

    public ShowAllocationTreeAction getAllocationTreeAction() {
        return allocationTreeAction;
    }

    public ShowAllocationHotSpotsAction getAllocationHotSpotsAction() {
        return allocationHotSpotsAction;
    }

    @Override
    public ObjectScope getLivenessMode() {
        return livenessMode;
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        // True only for heapUsage, and only while the data state is not ready and the view is
        // showing; a ready state gives false for any feature.
        return !getDataState().isReady() && feature.equals("heapUsage") && isShowing();
    }

    public void showAllocationTree() {
        runOnSelection(getMemoryView().getAllocationCallTree());
    }

    public void showAllocationHotSpots() {
        runOnSelection(getMemoryView().getAllocationHotSpots());
    }

    /**
     * Does nothing without a selection. In package aggregation a selected group is passed by its
     * display name as a package; otherwise the selected item alone is passed as a class. Both
     * calls carry the current liveness scope.
     */
    private void runOnSelection(AllocationView view) {
        ClassItem selected = getSelectedItem();
        if (selected == null)
            return;

        if (getAggregationLevel() == AggregationLevel.PACKAGE && selected instanceof ItemGroup) {
            ItemGroup group = (ItemGroup) selected;
            String packageName = group.getDisplayName((ClassLookup) null);
            view.startRecordingPackage(packageName, livenessMode);
        } else {
            view.startRecordingClasses(new ClassItem[] { selected }, livenessMode);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals(LivenessModeMenu.VIEW_MODE_PROPERTY)) {
            livenessMode = (ObjectScope) event.getNewValue();
            // The returned index (LIVE 0, GCED 1 or ALL 2) tells the table which mode is active.
            int index = livenessMenu.selectMode(livenessMode);
            ((RecordedObjectsContextMenu) getContextMenu()).setMode(livenessMode);
            table.setModeIndex(index);
            // The table's own liveness menu is checked too; selectMode fires no viewMode event, so
            // this does not loop back here.
            LivenessModeMenu menu = (LivenessModeMenu) table.getLivenessMenu();
            menu.selectMode(livenessMode);
            // the GC history can only be reset when garbage collected objects are shown
            boolean visible = livenessMode != ObjectScope.LIVE;
            resetGcMenuItem.setVisible(visible);
            resetGcButton.setVisible(visible);
            if (isShowing())
                reloadData();
        } else if (event.getPropertyName().equals(ResetGcHistoryAction.RESET_GC_PROPERTY)) {
            // A reset requests heap usage from the controller and clears the marks; the recorded
            // data itself is reset only while the data state is not ready.
            SessionFrame frame = (SessionFrame) getSessionFrame();
            ProfilingController controller = frame.getController();
            controller.requestHeapUsage();
            setMarksCleared(true);
            if (!getDataState().isReady())
                resetRecording();
        } else if (event.getPropertyName().equals("record") && ((Boolean) event.getNewValue()).booleanValue()) {
            startRecording();
        } else {
            super.propertyChange(event);
        }
    }

    @Override
    public int getSelectedCount() {
        // The count comes from the data state indexed by the session's thread count, not from a
        // table selection.
        return getDataState().getIndex(((SessionFrame) getSessionFrame()).getSessionThreadCount());
    }

    @Override
    protected void updateEnableState(boolean readOnly) {
        super.updateEnableState(readOnly);
        // The reset action is enabled only when readOnly is true and no snapshot is open; the
        // table's enabled state follows readOnly directly.
        boolean snapshot = ((SessionFrame) getSessionFrame()).getController().isSnapshotOpen();
        table.setEnabled(readOnly);
        resetGcAction.setEnabled(!snapshot && readOnly);
    }

    @Override
    protected void updateActionStates(boolean readOnly) {
        super.updateActionStates(readOnly);

        // Allocation views require a connected session. With no selection, or outside package
        // aggregation, the flag stays as computed here; runOnSelection then returns quietly when
        // nothing is selected.
        boolean allowAllocation = readOnly && ((SessionFrame) getSessionFrame()).getController().isConnected();
        if (allowAllocation) {
            ClassItem selected = getSelectedItem();
            if (getAggregationLevel() == AggregationLevel.PACKAGE && selected instanceof ItemGroup) {
                ItemGroup itemGroup = (ItemGroup) selected;
                String name = itemGroup.getDisplayName((ClassLookup) null);
                // primitive and array groups have no allocation data to show
                allowAllocation = !ClassRef.isPrimitiveName(name) && !ClassRef.isArrayName(name);
            }
        }
        allocationTreeAction.setEnabled(allowAllocation);
        allocationHotSpotsAction.setEnabled(allowAllocation);
    }

    @Override
    public void refreshRecordState() {
        super.refreshRecordState();

        SessionFrame frame = (SessionFrame) getSessionFrame();
        // Recording counts as possible when the session configures recording, a snapshot is open,
        // or the allocation action reports support; otherwise the record notice card is shown and
        // the controls are disabled.
        boolean message = frame.getSessionConf().hasRecordingConfigured() || frame.getController().isSnapshotOpen() || getMemoryView().getFilterPanel().isAllocationSupported();
        if (!message) {
            setState(RECORD_NOTICE_PROPERTY);
            updateEnableState(false);
        } else
            startRecording();
        // The notice panel is shown whenever the agent is not idle, independent of the branch
        // above.
        recordNoticePanel.setVisible(!frame.getController().isAgentIdle());
    }

    /**
     * Switches to the enabled card and re-enables the controls; also reached from a record event
     * carrying true.
     */
    public void startRecording() {
        setState("enabled");
        updateEnableState(true);
    }

    @Override
    public boolean supportsRecording() {
        return true;
    }

    @Override
    protected void resetRecording() {
        // Without a connection nothing is cleared and no heap usage data is requested.
        ProfilingController controller = ((SessionFrame) getSessionFrame()).getController();
        if (controller.isConnected()) {
            clearRecordedData();
            controller.requestHeapUsageData();
        }
    }

    @Override
    protected Set<ClassRef> getTrackedObjects() {
        MemoryView view = getMemoryView();
        Set<ClassRef> result;
        // GCED returns only collected objects, ALL the union of tracked and collected ones, and
        // LIVE falls through to the tracked set.
        if (livenessMode == ObjectScope.GCED)
            result = view.getGcedObjects();
        else if (livenessMode == ObjectScope.ALL)
            result = ClassRef.union(view.getTrackedObjects(), view.getGcedObjects());
        else
            result = view.getTrackedObjects();
        return result;
    }

    @Override
    protected Set<ClassRef> getAllObjects() {
        // Unlike getTrackedObjects, this ignores the liveness scope.
        return getMemoryView().getTrackedObjects();
    }

    @Override
    protected ViewSettingsBase createTableModel() {
        return new SessionViewSettings((SessionFrame) getSessionFrame());
    }

    @Override
    protected void buildToolbar(MenuBuilder menuBuilder) {
        super.buildToolbar(menuBuilder);
        menuBuilder.addItem(getMemoryView().getFilterPanel(), MenuBuilder.PRIORITY_TOP + 20);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_TOP + 20);
        menuBuilder.addAction(allocationTreeAction, MenuBuilder.PRIORITY_NORMAL + 75);
        menuBuilder.addAction(allocationHotSpotsAction, MenuBuilder.PRIORITY_NORMAL + 75);
        // The menu is enabled and disabled with the table and reports viewMode events to this
        // view; setRecordingEnabled, propertyChange, applyLivenessName and addSummaryItems all use
        // it.
        livenessMenu = new LivenessModeMenu(table, this);
        livenessMenu.setIcon(CommonIcons.DEFAULT_ICON);
        menuBuilder.addItem(livenessMenu, MenuBuilder.PRIORITY_NORMAL + 60);
        resetGcMenuItem = menuBuilder.addAction(resetGcAction, MenuBuilder.PRIORITY_NORMAL + 60);
        // Initial visibility follows the current scope; propertyChange updates it afterwards, as
        // it does for the button below.
        resetGcMenuItem.setVisible(livenessMode != ObjectScope.LIVE);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 60);
    }

    @Override
    protected void buildMenu(ToolBarBuilder buttonList) {
        super.buildMenu(buttonList);
        buttonList.addButton(getMemoryView().getFilterPanel(), ToolBarBuilder.PRIORITY_HIGH + 30);
        buttonList.addSeparator(ToolBarBuilder.PRIORITY_HIGH + 30);
        buttonList.add(table, ToolBarBuilder.PRIORITY_NORMAL + 20);
        resetGcButton = buttonList.addAction(resetGcAction, ToolBarBuilder.PRIORITY_HIGH + 40);
        resetGcButton.setVisible(livenessMode != ObjectScope.LIVE);
    }

    /**
     * The flag passed to RecordedObjectsFilter is false for the live filter and true for the
     * garbage-collected one.
     */
    protected RecordedObjectsFilter createLiveFilter() {
        return new RecordedObjectsFilter(this, false);
    }

    protected RecordedObjectsFilter createGcedFilter() {
        return new RecordedObjectsFilter(this, true);
    }

    @Override
    protected ContextMenuBuilder createDataModel() {
        return new RecordedObjectsContextMenu(this);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        table = new RecordedObjectsTable(this);
        resetGcAction = new ResetGcHistoryAction();
        // Registering here routes the action's resetGC event into propertyChange.
        resetGcAction.addPropertyChangeListener(this);
        allocationTreeAction = new ShowAllocationTreeAction(this);
        allocationHotSpotsAction = new ShowAllocationHotSpotsAction(this);
        super.initComponents();
    }

    @Override
    protected void initDataView() {
        super.initDataView();
        AllocationRecordingAction action = getMemoryView().getFilterPanel();
        // The record button drives the allocation recording action supplied by the memory view.
        recordButton = new RecordButton<>(this, action, "Press", "to record allocation data");
        finishDataView();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        // refreshRecordState shows this card through setState when recording is not possible.
        addCard(recordButton, RECORD_NOTICE_PROPERTY);
        recordNoticePanel = new RecordNoticePanel();
        getContentPane().add(recordNoticePanel, BorderLayout.NORTH);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // This routes the allocation recording action's record events into propertyChange.
        getMemoryView().getFilterPanel().addPropertyChangeListener(this);
    }

    @Override
    protected void addSummaryItems(List items) {
        super.addSummaryItems(items);
        // The summary uses the checked item's text, which is empty when no item is checked.
        items.add(new ActionDescriptor("Garbage collector mode", livenessMenu.getSelectedModeName()));
    }

    @Override
    protected void addExportItems(List actionList) {
        super.addExportItems(actionList);
        actionList.add(exportAction);
    }

    @Override
    public boolean restoreSettings(Properties properties, ExportFormat format) {
        setInitialized(true);
        // A liveness value that fromKey cannot resolve logs to standard error and stops the
        // restore before the base settings are applied.
        if (!applyLivenessName(properties.getProperty("liveness", null)))
            return false;
        return super.restoreSettings(properties, format);
    }

    private boolean applyLivenessName(String modeName) {
        ObjectScope scope = ObjectScope.fromKey(modeName);
        if (scope == null) {
            System.err.println("Could not find liveness mode with name \"" + modeName + "\"");
            return false;
        }
        // Only the menu check and the field change here. The table mode index, context menu and
        // reset control visibility are updated only in propertyChange, which this path does not
        // reach.
        livenessMenu.selectMode(scope);
        livenessMode = scope;
        return true;
    }

    @Override
    protected ObjectSource getHelpTopic() {
        return ObjectSource.RECORDED_OBJECTS;
    }

    @Override
    public boolean isRowVisible(SnapshotData.RecordedState state) {
        // Rows that carry allocation data are hidden.
        return !state.isAllocationData();
    }

    @Override
    protected SortableTableModel getGcedFilter() {
        // Each call builds a new filter rather than reusing one.
        return createGcedFilter();
    }

    @Override
    protected SortableTableModel getLiveFilter() {
        return createLiveFilter();
    }
}
