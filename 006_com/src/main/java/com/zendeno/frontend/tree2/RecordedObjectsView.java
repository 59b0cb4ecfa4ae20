/*
 * Aggregation view listing the recorded objects, with the row set chosen by a liveness mode:
 * recorded classes for LIVE, excluded classes for GCED, and both merged for ALL. It listens for
 * three events. Liveness mode changes come from its menus, GC history resets come from
 * ResetGcHistoryAction, and the start of recording comes from the parent's allocation record
 * action. A notice card asks the user to record until allocation data is available. The tree and
 * hot spot actions send the selection to the parent's allocation views. onInit creates the actions
 * before populateMenu and configureToolbar use them.
 */
package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.MenuToolbarAction;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.viewsettings.AbstractDifferenceSettings;
import com.zendeno.frontend.viewsettings.RecordedObjectsSettings;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.memory.allocation.AllocationView;
import com.zendeno.frontend.memory.controls.AllocationRecordAction;
import com.zendeno.frontend.memory.controls.LivenessModeMenu;
import com.zendeno.frontend.memory.controls.ResetGcHistoryAction;
import com.zendeno.frontend.memory.controls.ShowAllocationHotSpotsAction;
import com.zendeno.frontend.memory.controls.ShowAllocationTreeAction;
import com.zendeno.chart.options.ObjectSource;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A view showing recorded objects.
 */
public class RecordedObjectsView extends AggregationView {
    /**
     * VIEW_KEY is the panel title. RECORD_NOTICE_KEY names the card that asks the user to start
     * recording.
     */
    private static final String VIEW_KEY = "zendeno.views.memory.recordedObjects",
            RECORD_NOTICE_KEY = "recordNotice";

    /**
     * Toolbar button that wraps its own LivenessModeMenu. That menu is separate from livenessMenu
     * in the popup, so both have to be kept in step on each mode change.
     */
    private MenuToolbarAction livenessButton;
    private ResetGcHistoryAction resetGcAction;
    private ShowAllocationTreeAction showAllocationTreeAction;
    private ShowAllocationHotSpotsAction showAllocationHotSpotsAction;

    private JMenuItem resetGcMenuItem;
    private AbstractButton resetGcButton;
    /**
     * Popup copy of the liveness menu, created in populateMenu. It is bound to livenessButton, so
     * its enabled state follows the button.
     */
    private LivenessModeMenu livenessMenu;
    private TextButtonPanel recordNoticePanel;
    private ArrayAllocationNotice noticePanel;
    /**
     * Current liveness mode. It decides which rows getRowObjects returns and is sent with each
     * allocation request.
     */
    private LivenessMode viewMode = LivenessMode.LIVE;

    public RecordedObjectsView(LiveMemoryView liveMemoryPanel) {
        super(liveMemoryPanel);
        setPanelName("Recorded Objects");
    }

    @Override
    public String getPanelTitle() {
        return VIEW_KEY;
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        // livenessMenu is assigned in populateMenu, so this needs the popup menu to have been
        // built.
        livenessMenu.setEnabled(enabled);
    }

    public ResetGcHistoryAction getResetGcAction() {
        return resetGcAction;
    }

    public MenuToolbarAction getTableModel() {
        return livenessButton;
    }

    public ShowAllocationTreeAction isPackageLevel() {
        return showAllocationTreeAction;
    }

    public ShowAllocationHotSpotsAction getShowAllocationHotSpotsAction() {
        return showAllocationHotSpotsAction;
    }

    @Override
    public LivenessMode getMode() {
        return viewMode;
    }

    /**
     * The heap usage property applies to this view while its data has not
     * been loaded and the view is showing.
     */
    @Override
    public boolean isViewEnabled(String key) {
        // All three conditions must hold. When data is frozen, or the view is not showing, or the
        // key is anything other than "heapUsage", the result is false.
        return !getDataAction().isFrozen()
                && key.equals("heapUsage")
                && isShowing();
    }

    public void showAllocationTree() {
        // The allocation tree goes to the parent's histogram view. The hot spots below go to its
        // identity view, with the same selection logic.
        AllocationView allocView = getViewParent().getHistogramView();
        applySelection(allocView);
    }

    public void showAllocationHotSpots() {
        AllocationView allocView = getViewParent().getIdentityView();
        applySelection(allocView);
    }

    @Override
    public String getName() {
        return "RecordedObjects";
    }

    private void applySelection(AllocationView allocView) {
        HeapItemClass liveClass = getSelectedObject();
        // Without a selection, nothing is requested.
        if (liveClass == null) return;

        if (getAggregationLevel() == GroupingType.PACKAGE
                && liveClass instanceof HeapItemGroup) {
            HeapItemGroup group = (HeapItemGroup) liveClass;
            // At package level a group is requested by its label, read with a null ClassLookup.
            // Anything else is requested as a one-element class array.
            String packageName = group.getName((ClassLookup) null);
            allocView.requestAllocationsByName(packageName, viewMode);
        } else {
            // The request carries viewMode, so the allocation view matches the liveness filter
            // shown here.
            allocView.requestAllocations(new HeapItemClass[]{liveClass}, viewMode);
        }
    }

    /**
     * React to liveness mode changes, garbage collector history resets and
     * the start of allocation recording.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String property = e.getPropertyName();
        // A mode change from either liveness menu updates viewMode, both menus, the popup menu,
        // the button's active item and the reset GC controls.
        if (property.equals(LivenessModeMenu.VIEW_MODE_PROPERTY)) {
            viewMode = (LivenessMode) e.getNewValue();
            // Both liveness menus are built in the same order, so the index found in the popup
            // menu also names the button's item. For example, GCED gives 1.
            int index = livenessMenu.setMode(viewMode);
            ((AggregationMenu) getPopupMenu()).onModeChanged(viewMode);
            livenessButton.activateItem(index);
            ((LivenessModeMenu) livenessButton.getMenu()).setMode(viewMode);
            // Resetting the GC history only matters for modes that include collected objects: it
            // is hidden for LIVE and visible for GCED and ALL.
            boolean visible = viewMode != LivenessMode.LIVE;
            resetGcMenuItem.setVisible(visible);
            resetGcButton.setVisible(visible);
            // A hidden view is not refreshed on a mode change.
            if (isShowing()) {
                refreshInBackground();
            }
        } else if (property.equals(ResetGcHistoryAction.RESET_GC_PROPERTY)) {
            FrontendFrame frame = (FrontendFrame) getSession();
            // Requests heap usage once and returns the view to live mode, which removes any mark.
            // Data is reloaded only if it is not frozen.
            frame.getSessionControl().requestHeapUsageOnce();
            setLiveMode(true);
            if (!getDataAction().isFrozen()) {
                reloadData();
            }
        } else if (property.equals("record")
                && (Boolean) e.getNewValue()) {
            setCurrentCard("enabled");
            updateActionStates(true);
        } else {
            super.propertyChange(e);
        }
    }

    public int countObjects() {
        FrontendFrame frame = (FrontendFrame) getSession();
        // The count comes from the data action, based on the frame's profiled method count.
        return getDataAction().filterRow(frame.getProfiledMethodCount());
    }

    @Override
    protected void updateActionStates(boolean enable) {
        super.updateActionStates(enable);
        FrontendFrame frame = (FrontendFrame) getSession();
        boolean isDefaultAction = frame.getSessionControl().getDefaultAction();
        livenessButton.setEnabled(enable);
        // Reset GC is enabled only if the session is not in default-action mode. The liveness
        // button simply follows enable.
        resetGcAction.setEnabled(!isDefaultAction && enable);
    }

    /**
     * The allocation tree and hot spot actions are only enabled while the
     * session is running and the selection is not an array or default package group.
     */
    @Override
    protected void selectionChanged(boolean enabled) {
        super.selectionChanged(enabled);
        boolean isRunning = ((FrontendFrame) getSession()).getSessionControl().isRunning();
        // Both actions stay disabled while the session is not running, whatever the selection.
        enabled = enabled && isRunning;
        if (enabled) {
            HeapItemClass pe = getSelectedObject();
            if (getAggregationLevel() == GroupingType.PACKAGE && pe instanceof HeapItemGroup) {
                String packageName = ((HeapItemGroup) pe).getName((ClassLookup) null);
                // At package level, a group whose label marks arrays or the default package
                // disables both actions, because it cannot be requested by name.
                enabled = !HeapItemSummary.isArrayGroupLabel(packageName)
                        && !HeapItemSummary.isDefaultPackageLabel(packageName);
            }
        }

        showAllocationTreeAction.setEnabled(enabled);
        showAllocationHotSpotsAction.setEnabled(enabled);
    }


    @Override
    public void onOpen() {
        super.onOpen();
        FrontendFrame frame = (FrontendFrame) getSession();
        // The record notice card shows only when both isAllocRecording() and getDefaultAction()
        // are false. Otherwise the data card is enabled.
        if (!frame.getSession2().isAllocRecording() && !frame.getSessionControl().getDefaultAction()) {
            setCurrentCard(RECORD_NOTICE_KEY);
            updateActionStates(false);
        } else {
            setCurrentCard("enabled");
            updateActionStates(true);
        }
        // The array allocation notice is hidden once communication with the session has stopped.
        noticePanel.setVisible(!frame.getSessionControl().isCommunicationStopped());
    }

    /**
     * The recorded objects are what a heap dump can be restricted to (the heap dump option
     * "select recorded objects").
     */
    @Override
    public boolean hasContent() {
        return true;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    /**
     * Request new heap usage data if the session is running.
     */
    @Override
    protected void reloadData() {
        ProfilingSessionController listener = ((FrontendFrame) getSession()).getSessionControl();
        // Nothing happens while the session is not running. The busy cursor is set before the
        // asynchronous heap usage request.
        if (listener.isRunning()) {
            setBusyCursor();
            listener.requestHeapUsage();
        }
    }

    /**
     * Get the appropriate set of data for whatever liveness mode is current.
     */
    @Override
    protected Set getRowObjects() {
        LiveMemoryView lmp = getViewParent();
        Set currentObjects;
        // Given recorded {A, B} and excluded {C}, LIVE shows {A, B}, GCED shows {C} and ALL shows
        // {A, B, C}.
        if (viewMode == LivenessMode.GCED) {
            currentObjects = lmp.getExcludedClasses();
        } else if (viewMode == LivenessMode.ALL) {
            currentObjects = HeapItemSummary.mergeSets(lmp.getRecordedClasses(), lmp.getExcludedClasses());
        } else {
            currentObjects = lmp.getRecordedClasses();
        }
        return currentObjects;
    }

    @Override
    protected Set getSavedObjects() {
        // Saved objects are always the recorded classes, whatever the liveness mode.
        return getViewParent().getRecordedClasses();
    }

    @Override
    protected AbstractDifferenceSettings createFilterModel() {
        return new RecordedObjectsSettings((FrontendFrame) getSession());
    }

    /**
     * Add our own menu components.
     */
    @Override
    protected void populateMenu(MenuBuilder menu) {
        super.populateMenu(menu);
        // getTable returns the parent's allocation record action, which goes first in the popup.
        menu.addAction(getViewParent().getTable(), MenuBuilder.PRIORITY_FIRST);
        menu.addSeparator(MenuBuilder.PRIORITY_FIRST);
        menu.addAction(showAllocationTreeAction, MenuBuilder.PRIORITY_HIGH);
        menu.addAction(showAllocationHotSpotsAction, MenuBuilder.PRIORITY_HIGH);
        // Built here with livenessButton bound and this view as listener, so a choice in the popup
        // reaches propertyChange. This relies on onInit having already created livenessButton.
        livenessMenu = new LivenessModeMenu(livenessButton, this);
        livenessMenu.setIcon(FrontendUtil.spacerIcon);
        menu.addItem(livenessMenu, MenuBuilder.PRIORITY_NORMAL);
        resetGcMenuItem = menu.addAction(resetGcAction, MenuBuilder.PRIORITY_NORMAL);
        // The initial visibility follows the same rule as in propertyChange: hidden for LIVE.
        resetGcMenuItem.setVisible(viewMode != LivenessMode.LIVE);

        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    /**
     * Add our own toolbar buttons.
     */
    @Override
    protected void configureToolbar(ButtonBarBuilder toolbar) {
        super.configureToolbar(toolbar);
        toolbar.addAction(getViewParent().getTable(), ButtonBarBuilder.PRIORITY_HIGH);
        toolbar.addGlue(ButtonBarBuilder.PRIORITY_HIGH);
        toolbar.addAction(livenessButton, ButtonBarBuilder.PRIORITY_NORMAL);
        // The button is kept so that propertyChange can toggle its visibility together with the
        // menu item.
        resetGcButton = toolbar.addAction(resetGcAction, ButtonBarBuilder.PRIORITY_LOW);
        resetGcButton.setVisible(viewMode != LivenessMode.LIVE);
    }

    protected ComparisonTableModel createTreePanel() {
        return new ComparisonTableModel(this, false);
    }

    protected ComparisonTableModel createHotSpotPanel() {
        return new ComparisonTableModel(this, true);
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new AggregationMenu(this);
    }

    @Override
    protected void onInit() {
        super.onInit();

        // The button's menu gets no button binding, because its enabled state comes from
        // livenessButton itself. Item 0 (LIVE) is the initial active item.
        livenessButton = new MenuToolbarAction(new LivenessModeMenu(null, this), 0);
        livenessButton.putValue(Action.SHORT_DESCRIPTION, "Change the liveness mode for this view");
        resetGcAction = new ResetGcHistoryAction();
        // Makes a reset press arrive at propertyChange as RESET_GC_PROPERTY.
        resetGcAction.addPropertyChangeListener(this);
        showAllocationTreeAction = new ShowAllocationTreeAction(this);
        showAllocationHotSpotsAction = new ShowAllocationHotSpotsAction(this);
    }

    /**
     * Create the notice that asks the user to start allocation recording.
     */
    @Override
    protected void createCards() {
        super.createCards();
        AllocationRecordAction recordAction = getViewParent().getTable();
        // The notice panel offers the parent's record action as its button.
        recordNoticePanel = new TextButtonPanel(this, recordAction, "Press", "to record allocation data");
        refreshCard();
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        // recordNoticePanel comes from createCards, so the cards must be created before the
        // layout.
        addCard(recordNoticePanel, RECORD_NOTICE_KEY);
        // onOpen reads noticePanel, so the layout must be done before the view opens.
        noticePanel = new ArrayAllocationNotice();
        getAggregationPanel().add(noticePanel, BorderLayout.NORTH);
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        // Lets the "record" event from the record action reach propertyChange.
        getViewParent().getTable().addPropertyChangeListener(this);
    }

    /**
     * Add the selected liveness mode to the view information.
     */
    @Override
    protected void addHtmlItems(List infoList) {
        super.addHtmlItems(infoList);
        // Shown as the text of the selected popup item, for example "Live".
        infoList.add(new SelectableItem("Garbage collector mode", livenessMenu.getSelectedModeName()));
    }

    @Override
    protected void addFormatOption(List actionList) {
        super.addFormatOption(actionList);
        actionList.add(LIVENESS_OPTION);
    }

    /**
     * Load the saved liveness mode before calling the superclass.
     */
    @Override
    public boolean validateSettings(Properties p, ReportFormat format) {
        // If the "liveness" property names no mode, the method returns false and the superclass
        // validation is skipped.
        if (!selectAggregation(p.getProperty("liveness", null))) return false;
        return super.validateSettings(p, format);
    }

    private boolean selectAggregation(String title) {
        LivenessMode mode = LivenessMode.fromLabel(title);
        if (mode == null) {
            System.err.println("Cound not find liveness mode with name \"" + title + "\"");
            return false;
        }
        // Updates the popup selection and viewMode without firing VIEW_MODE_PROPERTY, so no
        // refresh starts here.
        livenessMenu.setMode(mode);
        viewMode = mode;
        return true;
    }

    @Override
    protected ObjectSource getRequestSettings() {
        return ObjectSource.RECORDED_OBJECTS;
    }

    @Override
    protected MonitorTableModel createRowModel() {
        // The row model is the hot spot variant, with flag true. createModel below uses the tree
        // variant, with flag false.
        return createHotSpotPanel();
    }

    @Override
    protected MonitorTableModel createModel() {
        return createTreePanel();
    }
}
