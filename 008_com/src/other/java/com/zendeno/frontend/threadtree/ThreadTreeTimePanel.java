/*
 * Abstract panel that shows a time-based call tree for a chosen thread, thread status and
 * aggregation level; subclasses supply the settings, thread selector, expansion state, record
 * action, filter state and refresh logic. Setup runs in stages: initComponents creates the
 * call-graph action, initFilterAndPopup builds the selector panel, an optional record notice and
 * the time bar, and layoutComponents places the selector to the north and the time bar to the
 * south. The selected status feeds the node filter key, the saved view state, the details list and
 * the count unit suffix. Settings events for this view's snapshot either rebuild the tree or clear
 * its root.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.SettingsEvent;
import com.zendeno.config.views.ProfileSettings;
import com.zendeno.config.views.TimeSettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.data.ThreadInfo;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.filters.TreeFilterState;
import com.zendeno.frontend.ui.common.ExportContext;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.frontend.ui.common.components.ColoredValue;
import com.zendeno.frontend.ui.common.components.ExpansionState;
import com.zendeno.frontend.ui.common.components.ThreadDisplayUtil;
import com.zendeno.frontend.ui.common.treeview.actions.FilterControls;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.views.profiling.TimeBarPanel;
import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.views.profiling.calltree.CallTreeMemento;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.ThreadSelector;
import com.zendeno.frontend.calltree.TreeHolder;
import com.zendeno.frontend.views.profiling.calltree.TreeRenderer;
import com.zendeno.frontend.views.profiling.calltree.filter.NodeFilter;
import com.zendeno.frontend.recording.TargetRecordAction;
import com.zendeno.frontend.filter.menu.ShowCallGraphAction;
import com.shared.lib.gui.SelectionHandler;
import com.shared.lib.gui.actions.ToolbarLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;

public abstract class ThreadTreeTimePanel extends AbstractTreeView {
    /**
     * State key shown while a record action exists, nothing has been recorded yet and the settings
     * are not paused.
     */
    private static final String RECORD_NOTICE_KEY = "recordNotice";

    /**
     * Created lazily by getTreeFilterState and then kept, even if isFilterNeeded later returns
     * false.
     */
    private TreeFilterState treeFilterState;

    private TimeBarPanel timeBar;
    private EmptyPanel recordButton;

    /**
     * Created in initComponents; onTreeStateChanged, onStopped and the menu and toolbar methods
     * use it without a null check, so they assume initComponents has already run.
     */
    private ShowCallGraphAction callGraphAction;
    /**
     * Built in initFilterAndPopup; createNodeFilter, loadProperties, layout and view-state methods
     * dereference it.
     */
    private ThreadSelector.ThreadSelectorPanel threadPanel;


    public ThreadTreeTimePanel(AbstractView owner) {
        super(owner);
    }

    @Override
    public abstract TimeSettings getTimeSettings();

    protected abstract ThreadSelector getThreadSelector();

    protected abstract ExpansionState getExpansionState();

    protected abstract void refreshTree(boolean updateNames, boolean forceReload);

    protected abstract TargetRecordAction getTargetAction();

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.TIME;
    }

    public FilterControls getCallGraphAction() {
        return callGraphAction;
    }

    @Override
    public void onTreeStateChanged(boolean treeHasRoot, JTree tree) {
        super.onTreeStateChanged(treeHasRoot, tree);
        callGraphAction.setTree(tree);
        callGraphAction.setEnabled(treeHasRoot && getWindow().getSettings().isRecordingAllowed());
    }

    @Override
    public void onStopped() {
        super.onStopped();
        callGraphAction.setEnabled(false);
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();
        MainWindow w = getWindow();
        // The record notice is shown only when a record action was supplied, the session has not
        // recorded yet and the settings are not paused; in every other case the state is
        // "enabled".
        if (recordButton != null && !w.getSession().hasRecorded() && !w.getSettings().isPaused())
            setStateKey(RECORD_NOTICE_KEY);
        else
            setStateKey("enabled");
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a "record" event whose new value is true leaves the notice state and calls the
        // hook; all other events, including record set to false, go to the parent. For "record"
        // the new value must be a non-null Boolean, or the cast or unboxing throws.
        if (evt.getPropertyName().equals("record") && ((Boolean) evt.getNewValue())) {
            setStateKey("enabled");
            onRecordingStarted();
        } else
            super.propertyChange(evt);
    }

    @Override
    protected boolean isFilterSupported() {
        return true;
    }

    @Override
    protected void onHiddenNodesChanged() {
        // A change to hidden nodes refreshes the tree with both flags false.
        refreshTree(false, false);
    }

    /**
     * Empty hook for subclasses; it runs after the state is switched to "enabled".
     */
    protected void onRecordingStarted() {
    }

    @Override
    protected NodeFilter createNodeFilter() {
        // The key pairs the selector's aggregation with the selector panel's status, so changing
        // either one gives a different filter key.
        return new ThreadTreeKey(getAggregationLevel(), getThreadSelectorPanel().getSelectedStatus());
    }

    @Override
    public TreeFilterState getTreeFilterState() {
        // Returns null while no state has been created and no filter is needed.
        if (treeFilterState == null && isFilterNeeded())
            treeFilterState = createTreeFilterState();
        return treeFilterState;
    }

    /**
     * Events are matched by comparing their source with this view's snapshot ID, and any other
     * source is ignored, as is an event arriving before the tree holder exists.
     */
    @Override
    public synchronized void onSettingsChanged(SettingsEvent e) {
        ProfileSettings settings = getTimeSettings();

        if (settings == null || !e.getSource().equals(settings.getSnapshotId()))
            return;

        TreeHolder h = getTreePanel().getHolder();
        if (h == null)
            return;

        refreshAllPanels();

        // The tree is rebuilt or cleared only when a model is installed; without one, the panels
        // are refreshed and nothing else happens.
        if (h.getModel() != null) {
            if (getTreeFilterState().isRebuildOnChange())
                onHiddenNodesChanged();
            else
                clearTreeRoot();
        }
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return getThreadSelector().getAggregation();
    }

    @Override
    protected String getInherentTitle() {
        return "Inherent time";
    }

    @Override
    protected String getValueColumnTitle() {
        // Uses the same invocation test as getUnitSuffix, so the column title and the node count
        // suffix agree.
        return isInvocationMode() ? "Invocations" : "Events";
    }

    protected boolean isInvocationMode() {
        return getThreadSelector().getStatus().isInvocation();
    }

    protected abstract TreeFilterState createTreeFilterState();

    @Override
    public int getRowHeight() {
        return getWindow().getSize();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        callGraphAction = new ShowCallGraphAction(this);
    }

    @Override
    protected void initFilterAndPopup() {
        // The selector panel is built before the inherited setup runs; overrides here such as
        // createNodeFilter read it and would fail on null if they were called earlier.
        threadPanel = getThreadSelector().createPanel(getSelectionHandler(), getViewModeListener());
        super.initFilterAndPopup();

        // Without a target action, recordButton stays null, so onStateChanged never selects the
        // notice state and no hover listeners are added.
        TargetRecordAction c = getTargetAction();
        if (c != null)
            recordButton = new EmptyPanel<>(this, c, "Press", "to record CPU data");

        timeBar = createTimeBar();
    }

    protected TimeBarPanel createTimeBar() {
        return new TimeBarPanel(getWindow(), getContentPanel(), true);
    }

    @Override
    protected TimeBarPanel getTimeBar() {
        return timeBar;
    }

    @Override
    protected void addContextItems(List<CliOption> items) {
        super.addContextItems(items);

        items.add(CONTEXT_TREE_OPTION);
        items.add(CONTEXT_TIME_OPTION);
        items.add(CONTEXT_THREAD_OPTION);

    }

    @Override
    public boolean loadProperties(Properties properties, ExportContext.ExportSettings settings) {
        // After the inherited load succeeds, a fresh CallTreeModel is installed, and the selector
        // panel then checks status, thread group and thread, and aggregation in that order. The
        // first mismatch returns false, but the new model stays installed. A missing property
        // reaches the matcher as null.
        if (!super.loadProperties(properties, settings))
            return false;

        getTreePanel().getHolder().getTree().setModel(new CallTreeModel(this));

        String threadStatus = properties.getProperty("threadstatus", null);
        if (!threadPanel.matchesStatus(threadStatus))
            return false;

        String groupName = properties.getProperty("threadgroup", null);
        String threadName = properties.getProperty("thread", null);
        if (!threadPanel.matchesThread(groupName, threadName))
            return false;

        String aggregationName = properties.getProperty("aggregation", null);
        if (!threadPanel.matchesAggregation(aggregationName))
            return false;

        return true;
    }

    protected ThreadSelector.ThreadSelectorPanel getThreadSelectorPanel() {
        return threadPanel;
    }

    protected SelectionHandler getSelectionHandler() {
        return null;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        if (recordButton != null)
            addHoverListeners(recordButton, RECORD_NOTICE_KEY);

        JPanel panel = getContentPanel();

        // Both areas are placed by default; subclasses can turn off either one through these
        // hooks.
        if (isThreadPanelVisible())
            panel.add(threadPanel, BorderLayout.NORTH);

        if (isTimeBarVisible())
            panel.add(timeBar, BorderLayout.SOUTH);
    }

    protected boolean isThreadPanelVisible() {
        return true;
    }

    protected boolean isTimeBarVisible() {
        return true;
    }

    @Override
    protected void addMenuItems(MenuBuilder e) {
        super.addMenuItems(e);
        // Same priority and order values that ThreadTreeStateWriter uses for this action.
        e.add(callGraphAction, MenuBuilder.PRIORITY_NORMAL + 40);
        e.setOrder(MenuBuilder.PRIORITY_NORMAL + 50 + 1);

    }

    @Override
    protected void addToolbarItems(ToolbarLayout layout) {
        super.addToolbarItems(layout);
        layout.add(callGraphAction, ToolbarLayout.ACTION_POSITION);
    }

    @Override
    protected void addTargetListener() {
        super.addTargetListener();
        // Registering this panel as a listener is what routes the action's "record" events into
        // propertyChange.
        TargetRecordAction c = getTargetAction();
        if (c != null)
            c.addPropertyChangeListener(this);
    }

    @Override
    protected void addDetails(List<SelectableItem> details) {
        super.addDetails(details);

        // The selection is read from the selector, while the status comes from the selector panel;
        // a null status would fail at getDisplayName below.
        Object group = getThreadSelector().getSelectedThread();
        ThreadInfo status = getThreadSelectorPanel().getSelectedStatus();
        AggregationLevel aggregation = getThreadSelector().getAggregation();

        ColoredValue c = new ColoredValue(null, Color.BLACK);
        c.setValue(status);


        // Rows added in this order: thread selection name and icon, status name with a black
        // colored value, and aggregation label.
        details.add(new SelectableItem("Thread selection", ThreadDisplayUtil.getName(group), ThreadDisplayUtil.getIcon(group)));
        details.add(new SelectableItem("Thread status", status.getDisplayName(), c));
        details.add(new SelectableItem("Aggregation level", aggregation.getLabel4()));
    }

    public ThreadSelector.ViewModeListener getViewModeListener() {
        return null;
    }

    @Override
    public TreeRenderer createTreeRenderer(JTree tree) {
        return new ThreadTreeView(this, tree);
    }

    @Override
    protected ThreadTreeMemento createViewState() {
        // getViewState casts to ThreadTreeMemento, which relies on this factory supplying that
        // type.
        return new ThreadTreeMemento(this);
    }

    @Override
    public ThreadTreeMemento getViewState() {
        return (ThreadTreeMemento) super.getViewState();
    }

    @Override
    protected void initViewState(ExpansionState h) {
        super.initViewState(h);
        // Initialization and reset both store the current status through setThreadStatusSelection,
        // which goes via applyChange.
        getViewState().setThreadStatusSelection(threadPanel.getSelectedStatus());
    }

    @Override
    public void resetViewState() {
        super.resetViewState();
        getViewState().setThreadStatusSelection(threadPanel.getSelectedStatus());
    }

    @Override
    protected void restoreFromState(ExpansionState h) {
        super.restoreFromState(h);
        // The expansion state is passed to the selector panel as well, after the inherited
        // restore.
        threadPanel.setSelection(h);
    }

    @Override
    public void setViewParameters(AggregationLevel aggregationLevel) {
        // Only the selector panel's aggregation changes here; the parent method is not called.
        threadPanel.setAggregation(aggregationLevel);
    }

    @Override
    protected void restoreViewState(CallTreeMemento h) {
        super.restoreViewState(h);
        // The memento passed in must be a ThreadTreeMemento, or the cast throws.
        threadPanel.setStatus(((ThreadTreeMemento) h).getThreadStatusSelection());
    }

    @Override
    protected void applyViewState(CallTreeMemento h) {
        super.applyViewState(h);
        // Copies the expansion state and then the live status into the memento; the status uses
        // the direct assign path, not applyChange.
        h.setSelection(getExpansionState());
        ((ThreadTreeMemento) h).assignThreadStatusSelection(getThreadSelectorPanel().getSelectedStatus());
    }

    public String getUnitSuffix() {
        // Example: an invocation status gives "inv.", so node labels read "<count> <count
        // label>inv.", and any other status gives "evt.".
        if (getThreadSelector().getStatus().isInvocation())
            return "inv.";
        return "evt.";
    }
}
