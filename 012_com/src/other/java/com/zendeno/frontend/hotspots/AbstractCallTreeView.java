/*
 * Shared base for CPU call-tree views: it builds the record notice, thread selector, footer filter
 * panel, hot-spot action and settings dialog, lays them around the tree, and keeps them in step
 * with recording state and settings changes. createCheckBox creates the panels and createColumns
 * the hot-spot action, which later layout, toolbar and tree callbacks use. Recording state comes
 * from the "record" property of the CPU toolbar, and settings events named after the CPU settings
 * key refresh or reset the tree. loadSettings applies thread status, thread and aggregation from
 * exported properties, stopping at the first one that fails.
 */
package com.zendeno.frontend.hotspots;

import com.app.ui.ComponentAdder;
import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.SessionWindow;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.settings.CpuCallTreeSettings;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.settings.NodeViewSettingsDialog;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.view.CpuSection;
import com.zendeno.frontend.view.ExportRequest.ExportFormat;
import com.zendeno.frontend.view.SectionView;
import com.zendeno.frontend.view.cpu.ColoredIcon;
import com.zendeno.frontend.cpu2.ProfilerSession;
import com.zendeno.frontend.cpu2.ThreadListCellRenderer;
import com.zendeno.frontend.calltree.action.CallGraphAction;
import com.zendeno.frontend.cpu.CpuDataPanel;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.detail.ViewFilterPanel;
import com.zendeno.frontend.ui.components.ExportContext;
import com.zendeno.frontend.ui.components.ImportContext;
import com.zendeno.frontend.tables.LabeledButtonPanel;
import com.zendeno.frontend.detail.tree.AbstractTreeView;
import com.zendeno.frontend.view.detail.tree.NodeTreeModel;
import com.zendeno.frontend.view.detail.tree.NodeTreeView;
import com.zendeno.frontend.tree.actions.TreeNodeAction;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public abstract class AbstractCallTreeView extends AbstractTreeView
{
    /**
     * Used both as the name of the record button panel in layoutComponents and as a record state
     * in showDataStatus.
     */
    private static final String RECORD_NOTICE_KEY = "recordNotice";

    private NodeViewSettingsDialog cpuDataProvider;
    private ViewFilterPanel footerPanel;
    private LabeledButtonPanel recordButton;
    private CallGraphAction hotSpotAction;
    private ProfilerSession.ThreadSelector threadSelector;

    public AbstractCallTreeView(SectionView hostView)
    {
        super(hostView);
    }

    public abstract CpuCallTreeSettings getCpuSettings();

    public CpuSection getRecorder()
    {
        return  (CpuSection) getHostView();
    }

    public TreeNodeAction getHotSpotAction()
    {
        return hotSpotAction;
    }

    public void onTreeReady(boolean enableExpand, JTree tree)
    {
        super.onTreeReady(enableExpand, tree);
        hotSpotAction.setTree(tree);
        // The hot-spot action follows the tree and is enabled only when expansion is allowed and
        // the holder is active.
        hotSpotAction.setEnabled(enableExpand && getWindow().getMenuBarHolder().isActive());
    }

    public void showNoData()
    {
        super.showNoData();
        hotSpotAction.setEnabled(false);
    }

    public void showDataStatus()
    {
        super.showDataStatus();

        SessionWindow window = getWindow();
        // Record state is "enabled" when the pending callback can record or a recording is
        // running; otherwise it is the record notice.
        if (window.getSession().getPendingCallback().isRecordable() || window.getMenuBarHolder().isRecording())
            setRecordState("enabled");
        else
            setRecordState(RECORD_NOTICE_KEY);
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals("record"))
        {
            // A true value enables the view and calls the subclass hook without passing the event
            // on; false values and other properties go to the superclass.
            boolean isRecording = (Boolean) evt.getNewValue();
            if (isRecording)
            {
                setRecordState("enabled");
                onRecordingStarted();
                return;
            }
        }
        super.propertyChange(evt);
    }

    protected void onRecordingStarted()
    {
    }

    public LegendModel getCpuDataSource()
    {
        return cpuDataProvider;
    }

    public NodeViewSettingsDialog getDataProvider()
    {
        return cpuDataProvider;
    }

    /**
     * Reacts only to events named after the settings key; null settings or no current view end it
     * early.
     */
    public synchronized void handleRecordingEvent(NamedEvent event)
    {
        PercentageSettings settings = getCpuSettings();
        if (settings == null)
            return;
        if (!event.getName().equals(settings.getKey()))
            return;

        NodeTreeView currentView = getTreePanel().getCurrentView();
        if (currentView == null)
            return;
        updateRenderers();

        if (currentView.getSnapshot() != null)
        {
            // With a snapshot shown, a modified settings dialog refreshes the recorder's views;
            // otherwise the tree is only reset.
            if (cpuDataProvider.isModified())
                getRecorder().refreshViews(false, false);
            else
                resetTree();
        }
    }

    public AggregationSettings getAggregation()
    {
        return getRecorder().getControls().getAggregation();
    }

    public int getSessionValue()
    {
        return getWindow().getSessionValue();
    }

    protected void refreshIfNeeded(boolean leaf)
    {
        CpuSection recorder = getRecorder();
        CpuDataPanel dataPanel = recorder.getToolbar();
        // No toolbar refresh while paused, for a leaf answer, during a refresh already running, or
        // while the holder is frozen.
        boolean suppressRefresh = recorder.isPaused()
                || leaf
                || dataPanel.isRefreshing()
                || getWindow().getMenuBarHolder().isFrozen();

        if (suppressRefresh)
            return;

        dataPanel.refresh();
    }

    protected void createColumns()
    {
        super.createColumns();
        hotSpotAction = new CallGraphAction(this);
    }

    protected void addComponents(ImportContext group)
    {
        super.addComponents(group);
        group.addActionLast(hotSpotAction, ImportContext.GROUP_FIRST);
        // The spacer goes in the group numbered one above GROUP_LOW.
        group.addSpacerLast(_Integer.valueOf(ImportContext.GROUP_LOW.intValue() + 1));
    }

    protected void addExportButtons(ExportContext context)
    {
        super.addExportButtons(context);
        context.addButton(hotSpotAction, ExportContext.GROUP_CENTER);
    }

    protected void addListeners()
    {
        super.addListeners();
        CpuDataPanel dataPanel = getRecorder().getToolbar();
        // Lets the toolbar's property changes, such as "record", reach propertyChange.
        dataPanel.addPropertyChangeListener(this);
    }

    protected void addSummaryRows(List<MenuEntry> rows)
    {
        super.addSummaryRows(rows);

        Object threadName = getRecorder().getControls().getSelectedThreads();
        ThreadStatus2 status = getThreadSelector().getStatus();
        AggregationSettings level = getRecorder().getControls().getAggregation();

        ColoredIcon statusIcon = new ColoredIcon(null, Color.black);
        statusIcon.setStatus(status);

        // Uses the renderer's static helpers, so a thread shows its name with the group in
        // brackets and the live or dead icon, as in the combo box editor.
        rows.add(new MenuEntry("Thread selection", ThreadListCellRenderer.getDisplayText(threadName), ThreadListCellRenderer.getIconFor(threadName)));
        rows.add(new MenuEntry("Thread status", status.getLabel(), statusIcon));
        rows.add(new MenuEntry("Aggregation level", level.getLabel()));
    }

    public boolean loadSettings(Properties props, ExportFormat format)
    {
        if (!super.loadSettings(props, format))
            return false;

        // A fresh model is set before the thread settings are applied.
        getTreePanel().getCurrentView().getTree().setModel(new NodeTreeModel(this));

        // Each missing property is passed on as null; the selector decides whether that counts as
        // failure.
        String threadStatus = props.getProperty("threadstatus", null);
        if (!threadSelector.applyStatus(threadStatus))
            return false;

        String threadName = props.getProperty("thread", null);
        String nameRegex = props.getProperty("threadgroup", null);
        if (!threadSelector.applyThread(nameRegex, threadName))
            return false;

        String levelName = props.getProperty("aggregation", null);
        if (!threadSelector.applyAggregation(levelName))
            return false;

        return true;
    }

    protected ProfilerSession.ThreadSelector getThreadSelector()
    {
        return threadSelector;
    }

    protected ComponentAdder getSelectionFilter()
    {
        return null;
    }

    protected void layoutComponents()
    {
        super.layoutComponents();
        // Relies on createCheckBox having created these panels.
        addNamedPanel(recordButton, RECORD_NOTICE_KEY);
        JPanel main = getMainPanel();
        main.add(threadSelector, "North");
        main.add(footerPanel, "South");
    }

    protected String getTimeLabel()
    {
        return "time";
    }

    protected String getValueHeader()
    {
        return "Inherent time";
    }

    protected String getCountHeader()
    {
        return "Invocations";
    }

    protected abstract NodeViewSettingsDialog createCpuDataProvider();

    protected void createCheckBox()
    {
        super.createCheckBox();
        recordButton = new LabeledButtonPanel<>(this, getRecorder().getToolbar(), "Press", "to record CPU data");
        // Without CPU recording support no settings dialog is created, and cpuDataProvider stays
        // null.
        if (supportsCpuRecording())
            cpuDataProvider = createCpuDataProvider();
        footerPanel = new ViewFilterPanel(getWindow(), getMainPanel(), true);
        threadSelector = getRecorder().getControls().createThreadSelector(getSelectionFilter());
    }

    protected void collectColumns(List<NameHolder> columns)
    {
        super.collectColumns(columns);
        // Adds the time, inherent time and invocation columns after the superclass ones.
        columns.add(timeColumn);
        columns.add(inherentTimeColumn);
        columns.add(invocationsColumn);
    }

    public PercentageSettings createDataSource()
    {
        return getCpuSettings();
    }
}
