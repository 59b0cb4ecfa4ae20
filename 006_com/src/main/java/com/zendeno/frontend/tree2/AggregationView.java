/*
 * Base class for a view that shows heap classes at a level picked in a combo box: package level
 * uses a tree table whose package rows hold class children, and other levels use a flat table.
 * Subclasses supply the row objects, saved objects, liveness mode and settings.
 * refreshInBackground copies the row set, groups or filters it for the current level and loads the
 * result into the matching card. setLiveMode passes the recorded and excluded class sets to both
 * models, while updateActionStates, selectionChanged and the selection listener enable or disable
 * the actions to match the selection and session state.
 */
package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.grid.Row;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.model.TableModelFactory;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.AggregationComboBox;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.frontend.history.table.ResultTable;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.history.table.TableViewBase;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.RowAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;
import com.zendeno.frontend.viewsettings.AbstractDifferenceSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.ui.GlobalFilterPanel;
import com.zendeno.frontend.ui.recording.FreezeViewAction;
import com.zendeno.frontend.memory.controls.MarkCurrentValuesAction;
import com.zendeno.frontend.memory.controls.RemoveMarkAction;
import com.zendeno.frontend.memory.controls.AddToClassTrackerAction;
import com.zendeno.frontend.memory.controls.ViewMouseHelper;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.Session;
import com.zendeno.session.view.TrackingView;
import com.zendeno.chart.options.ObjectSource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public abstract class AggregationView extends TableViewBase implements TableModelFactory, ColumnInfo, AggregationHost, ViewControls, ViewKeys, ActionListener
{
    /**
     * Report option key; at package level validateSettings expands the tree rows when it is true.
     */
    private static final String EXPAND_PACKAGES_KEY = "expandpackages";

    private SourceAction openAction;
    private BytecodeAction selectionAction;
    private MarkCurrentValuesAction expandAction;
    private RemoveMarkAction filterAction;
    private ViewMouseHelper snapshotAction;
    private AddToClassTrackerAction liveAction;
    private FreezeViewAction dataAction;
    private JPanel aggregationPanel;
    private AggregationComboBox aggregationLevelBox;
    private GlobalFilterPanel viewFilters;
    /**
     * Settings model built on the first call to createDataModel; it stays null while settings are
     * unavailable, so later calls try again.
     */
    private AbstractDifferenceSettings cachedModel;
    /**
     * Set by setLiveMode to the opposite of its argument.
     */
    private boolean disabled = false;

    public AggregationView(LiveMemoryView parent)
    {
        super(parent);
    }

    protected abstract void reloadData();

    protected abstract Set getRowObjects();

    protected abstract Set getSavedObjects();

    protected abstract AbstractDifferenceSettings createFilterModel();

    protected abstract ObjectSource getRequestSettings();

    protected abstract LivenessMode getMode();

    @Override
    public TableModel createTableModel(ArrayList rowUserObjects)
    {
        // The rows are put on a fresh model from createModel, so each call returns a separate
        // model.
        MonitorTableModel result = createModel();
        result.setRows(rowUserObjects);
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only the aggregation combo box causes a refresh, and only while the view is showing; a
        // hidden view reads the current level on its next refresh.
        if(e.getSource() == aggregationLevelBox)
        {
            if(isShowing())
            {
                refreshInBackground();
            }
        }
    }

    @Override
    public void onSelected()
    {
        super.onSelected();

        // A frozen view keeps the rows it has; only an unfrozen view reloads when it is selected.
        if(!dataAction.isFrozen())
        {
            reloadData();
        }
    }

    public void sendSelectionRequest()
    {
        final HeapItemClass item = getSelectedObject();
        // Nothing is sent when no row is selected.
        if(item == null) return;

        ClassFilter classFilter;
        // At package level a group is sent as a filter on its package name, resolved with a null
        // class lookup; any other item becomes a filter over that one class. The request carries
        // this view's request settings and mode.
        if(getAggregationLevel() == GroupingType.PACKAGE && item instanceof HeapItemGroup)
        {
            final HeapItemGroup group = (HeapItemGroup)item;
            classFilter = new ClassFilter(group.getName((ClassLookup)null));
        }
        else
        {
            classFilter = new ClassFilter(new HeapItemClass[] { item }, null);
        }
        getViewParent().getClassView().addSelection(classFilter, getRequestSettings(), getMode());
    }

    /**
     * Creates the view settings lazily if this view supports them.
     */
    @Override
    public ViewSettingsDialogBase createDataModel()
    {
        // Once created, the model is reused on every later call.
        if (cachedModel == null) {
            if (isSettingsAvailable())
            {
                cachedModel = createFilterModel();
            }
        }
        return cachedModel;
    }

    @Override
    protected synchronized void onActiveNodeChanged()
    {
        // The base calls this only for an event of the current tracking target (getActiveNode).
        {
            // While profiling, settings are applied and the rows are rebuilt at once; otherwise a
            // refresh is only scheduled.
            if(((FrontendFrame)getSession()).getSessionControl().isProfiling())
            {
                onSettingsChanged();
                refreshInBackground();
            }
            else
            {
                scheduleRefresh();
            }
        }
    }

    protected JPanel getAggregationPanel()
    {
        return aggregationPanel;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public SourceAction getOpenAction()
    {
        return openAction;
    }

    public BytecodeAction getSelectionAction()
    {
        return selectionAction;
    }

    @Override
    public MarkCurrentValuesAction getExpandAction()
    {
        return expandAction;
    }

    @Override
    public RemoveMarkAction getFilterAction()
    {
        return filterAction;
    }

    public ViewMouseHelper getSnapshotAction()
    {
        return snapshotAction;
    }

    protected FreezeViewAction getDataAction()
    {
        return dataAction;
    }

    public AddToClassTrackerAction getLiveAction()
    {
        return liveAction;
    }

    @Override
    protected void addFormatOption(final List list)
    {
        super.addFormatOption(list);

        // The two shared options are added first, then the package expansion option.
        list.add(AGGREGATION_CLASSES_OPTION);
        list.add(VIEW_FILTERS_OPTION);

        list.add(new CliOption(EXPAND_PACKAGES_KEY, "true|false", "Expand package nodes in the package aggregation level to show contained classes. The default " +
                                                                     "value is \"false\". Has no effect for other aggregation levels."));
    }

    @Override
    public boolean validateSettings(final Properties properties, final ReportFormat format)
    {
        // Steps run in a fixed order: base validation, aggregation level, filter text, refresh,
        // then optional expansion. A failure in the first two returns false and skips the rest.
        final boolean success = super.validateSettings(properties, format);
        if (!success)
        {
            return false;
        }

        // The aggregation property must name a known level key, or validation fails.
        final String aggregationName = properties.getProperty("aggregation", null);
        if (!selectAggregation(aggregationName))
        {
            return false;
        }

        // An empty default means a missing viewfilters property clears the filter text.
        final String viewFiltersString = properties.getProperty("viewfilters", "");
        viewFilters.setFilterText(viewFiltersString);

        refreshInBackground();

        // Expansion applies only at package level and only when the key reads as true, with false
        // passed as the default.
        if (getAggregationLevel() == GroupingType.PACKAGE && readBoolean(properties, EXPAND_PACKAGES_KEY, false))
        {
            final ResultTable tree = getTable2();
            // The row count is read again on each pass, so rows added by an earlier expansion are
            // also visited.
            for (int i = 0; i < tree.getRowCount(); ++i)
            {
                tree.expandRow(i, true);
            }
        }

        return true;
    }

    protected boolean isExportable()
    {
        return true;
    }

    private boolean selectAggregation(final String name)
    {
        // Unknown names are written to standard error and make validation fail; a known level is
        // set on the combo box, which may also fire its listeners.
        final GroupingType level = GroupingType.fromKey(name);
        if (level != null)
        {
            aggregationLevelBox.setSelectedItem(level);
            return true;
        }
        else
        {
            System.err.println("Could not find aggregation level with name \"" + name + "\"");
            return false;
        }
    }

    @Override
    public String getLabel()
    {
        // Only a single class has a label; a group or an empty selection gives null. The name is
        // resolved through the session view's index.
        final HeapItemClass selected = getSelectedObject();
        if (selected != null && !(selected instanceof HeapItemGroup))
        {
            return selected.getName(((FrontendFrame)getSession()).getSessionView().getIndex());
        }
        else
        {
            return null;
        }
    }

    @Override
    public String getHint()
    {
        return null;
    }

    @Override
    public String getUnit()
    {
        return null;
    }

    @Override
    public Session getValueType()
    {
        return ((FrontendFrame)getSession()).getSession2();
    }

    @Override
    public void onSessionStop()
    {
        super.onSessionStop();
        // After the session stops, the actions are updated with pause set to false, which disables
        // them.
        updateActionStates(false);
    }

    protected void updateActionStates(boolean pause)
    {
        // pause is the enabling flag: when it is false, expandAction, dataAction and the combo box
        // are disabled, and selectionChanged(false) disables the selection actions. expandAction
        // and dataAction also need an online session. Example: offline with pause true enables the
        // combo box but leaves both of those actions disabled.
        final boolean offline = ((FrontendFrame)getSession()).getSessionControl().isOffline();

        expandAction.setEnabled(!offline && pause);

        aggregationLevelBox.setEnabled(pause);
        dataAction.setEnabled(!offline && pause);

        selectionChanged(pause && getSelectedObject() != null);
    }

    @Override
    public void onClear()
    {
        super.onClear();
        // A clear also puts the freeze action back into its unfrozen display.
        dataAction.showUnfrozenState();
    }

    @Override
    public void onSessionStart()
    {
        super.onSessionStart();
        // Each session start switches the view back into live mode.
        setLiveMode(true);
    }

    public synchronized void refreshInBackground()
    {
        // The work runs through FrontendUtil.invokeSafely; the status bar is pointed at this view
        // only while it is showing.
        FrontendUtil.invokeSafely(new Runnable()
        {
            public void run()
            {
                if(isShowing())
                {
                    ((FrontendFrame)getSession()).getStatusBar().setView(AggregationView.this);
                }

                final Set objects = getRowObjects();
                ArrayList list = null;
                // the set may be modified concurrently, so copying is retried until it succeeds
                do
                {
                    try
                    {
                        list = new ArrayList(objects);
                    }
                    catch(ConcurrentModificationException e) {}
                }
                while(list == null);

                // The session's agent interface is passed to the grouping call as a flag.
                boolean isJvmpi = ((FrontendFrame)getSession()).getSessionControl().getAgentInterface() == AgentInterface.JVMPI;

                final GroupingType level = getAggregationLevel();
                // The copied list, the current level, the session index for names and this view go
                // into the grouping call.
                ArrayList result = HeapItemGroup.groupOrFilterList(list, level, ((FrontendFrame)getSession()).getSessionView().getIndex(), AggregationView.this, isJvmpi);

                // Package level shows the tree card and reloads all its rows; other levels update
                // the flat model in place, keeping the selection, before the table card is shown.
                if(level == GroupingType.PACKAGE)
                {
                    showCard("treeTable");
                    reloadRows(result, -1);
                }
                else
                {
                    restoreSelection(result);
                    showCard("table");
                }
                repaintFooter();
            }
        });
    }

    /**
     * The selected item, not its row index, is remembered before setRows replaces the rows, and is
     * then looked up again with indexOf. Example: row 4 holds item X; after the refresh X is at
     * row 2, so row 2 is selected; if X is gone, selectionChanged(false) disables the selection
     * actions. With no earlier selection, nothing is done after setRows.
     */
    private void restoreSelection(ArrayList result)
    {
        final JTable table = getTable();
        final ComparisonTableModel model = (ComparisonTableModel)getDataModel();

        int sel = table.getSelectedRow();
        HeapItemSummary item = null;
        if(sel > -1)
        {
            item = model.getItem(sel);
        }
        model.setRows(result);

        if(item != null)
        {
            sel = model.indexOf(item);

            if(sel > -1)
            {
                table.getSelectionModel().setSelectionInterval(sel, sel);
            }
            else
            {
                selectionChanged(false);
            }
        }
    }

    @Override
    protected Row createRow(final Object obj, final MonitorTableModel m)
    {
        // Each object must be a HeapItemSummary. A group gets one ClassRow child for each row of
        // its own sub-model, in that model's order, which gives package rows their class children;
        // any other item gets a row with no children.
        final HeapItemSummary item = (HeapItemSummary)obj;
        final TableModelAdapter row = new AggregationRow(item, m);

        if(item instanceof HeapItemGroup)
        {
            final HeapItemGroup group = (HeapItemGroup)item;
            // The group's table model must be a MonitorTableModel, because getRows comes from that
            // type.
            final MonitorTableModel subModel = (MonitorTableModel)group.getTableModel();
            final ArrayList children = subModel.getRows();
            for(final Iterator iterator = children.iterator(); iterator.hasNext();)
            {
                final HeapItemSummary subItem = (HeapItemSummary)iterator.next();
                final Row subRow = new ClassRow(subItem, subModel);
                row.addChild(subRow);
            }
        }

        return row;
    }

    @Override
    public void setLiveMode(boolean active)
    {
        // disabled records the opposite of active, so it is true exactly while live mode is off.
        disabled = !active;

        final LiveMemoryView view = getViewParent();
        Set recordedClasses = null;
        Set excludedClasses = null;
        // Only when leaving live mode are the saved and excluded classes copied into new sets; in
        // live mode both models get null for both sets.
        if(!active)
        {
            recordedClasses = new HashSet(getSavedObjects());
            excludedClasses = new HashSet(view.getExcludedClasses());
        }
        // The tree model is updated and emptied, then the flat data model gets the same sets.
        // Header names and table bindings are refreshed after both models change.
        getTableModel().update(active, recordedClasses, excludedClasses);


        getTableModel().clearRows();
        ((ComparisonTableModel)getDataModel()).update(active, recordedClasses, excludedClasses);
        updateHeaderNames();
        attachModels();

        // The filter action and the count sort action can be used only outside live mode.
        filterAction.setEnabled(!active);
        setOverviewEnabled(!active);
    }

    @Override
    public HeapItemClass[] getSelectedNodes()
    {
        // Returns null, not an empty array, when nothing is selected; otherwise a one-element
        // array, matching isMultiSelect returning false.
        final HeapItemClass item = getSelectedObject();
        if (item == null)
        {
            return null;
        }
        else
        {
            return new HeapItemClass[] { item };
        }
    }

    @Override
    public AllocationTreeNode getPrimaryDetail()
    {
        return null;
    }

    @Override
    public boolean isExpandable()
    {
        return false;
    }

    @Override
    public GroupingType getAggregationLevel()
    {
        // Reads the combo box directly, so it works only after createCards has built the box.
        return aggregationLevelBox.getSelectedLevel();
    }

    @Override
    public AllocationTreeNode getSecondaryDetail()
    {
        return null;
    }

    @Override
    public boolean isMultiSelect()
    {
        return false;
    }

    @Override
    public MonitorRecord getRootNode()
    {
        return null;
    }

    @Override
    public NodeInfo getNodeInfo()
    {
        return null;
    }

    @Override
    protected void onInit()
    {
        // All actions are created before the base init runs; populateMenu, configureToolbar,
        // updateActionStates and selectionChanged dereference these fields.
        openAction = new SourceAction(getSession(), this);
        selectionAction = new BytecodeAction(getSession(), this);
        expandAction = new MarkCurrentValuesAction(this);
        filterAction = new RemoveMarkAction(this);
        snapshotAction = new ViewMouseHelper(this);
        liveAction = new AddToClassTrackerAction(this);
        dataAction = new FreezeViewAction(this);
        super.onInit();
    }

    @Override
    protected void createCards()
    {
        super.createCards();

        // The combo box and filter panel are created here; layoutPanel and createAggregationPanel
        // use both fields, so this must run first. attachModels then binds the two models to their
        // tables.
        aggregationLevelBox = (AggregationComboBox) SwingUtils.setMacPopDown(new AggregationComboBox(false));

        viewFilters = new GlobalFilterPanel((FrontendFrame)getSession(), getContentPanel(), false);

        attachModels();
    }

    @Override
    protected void layoutPanel()
    {
        super.layoutPanel();

        final JPanel parent = getContentPanel();
        // The aggregation selector goes above the content and the view filter panel below it.
        aggregationPanel = new JPanel(new BorderLayout());
        final JPanel aggregationPanel2 = createAggregationPanel();
        aggregationPanel.add(aggregationPanel2, BorderLayout.CENTER);
        parent.add(aggregationPanel, BorderLayout.NORTH);
        parent.add(viewFilters, BorderLayout.SOUTH);
        applyDefaultBorder();
    }

    private JPanel createAggregationPanel()
    {
        final JPanel panel = new JPanel(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP) + ", wrap", "[][grow]", "[]"));
        panel.add(new JLabel("Aggregation level: "));
        panel.add(aggregationLevelBox, "growx");
        return panel;
    }

    @Override
    protected void populateMenu(MenuBuilder b)
    {
        super.populateMenu(b);
        b.addAction(snapshotAction, MenuBuilder.PRIORITY_HIGH);
        b.addAction(dataAction, MenuBuilder.PRIORITY_HIGH);
        b.addAction(liveAction, MenuBuilder.PRIORITY_HIGH + 10);

        b.insertSeparator(MenuBuilder.PRIORITY_NORMAL);
        b.addAction(openAction, MenuBuilder.PRIORITY_NORMAL);
        b.addAction(selectionAction, MenuBuilder.PRIORITY_NORMAL);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        b.addAction(expandAction, MenuBuilder.PRIORITY_NORMAL);
        b.addAction(filterAction, MenuBuilder.PRIORITY_NORMAL);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder b)
    {
        super.configureToolbar(b);
        b.addAction(dataAction, ButtonBarBuilder.PRIORITY_NORMAL);
        b.addAction(snapshotAction, ButtonBarBuilder.PRIORITY_NORMAL);
        b.addAction(expandAction, ButtonBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void onLayoutDone()
    {
        super.onLayoutDone();
        // The listener is attached only after layout, so setting the level during setup does not
        // trigger a refresh.
        aggregationLevelBox.addActionListener(this);
    }

    @Override
    protected void installListeners(JTable table, JScrollPane scroller)
    {
        super.installListeners(table, scroller);
        // Each table set up here reports selection changes to a SelectionListener, which only
        // signals new selections.
        table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
    }

    private ListSelectionListener createSelectionListener(final JTable table)
    {
        return new SelectionListener(this, table);
    }

    @Override
    public boolean shouldSkipPopup(final JTable table, final MouseEvent e)
    {
        // A double click runs openAction directly and suppresses the popup; other clicks follow
        // the base rule.
        if(e.getClickCount() == 2)
        {
            openAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }
        return super.shouldSkipPopup(table, e);
    }

    protected void selectionChanged(boolean sel)
    {
        // With no selection getSelectedObject gives null, which counts as a class here, so sel
        // alone must guard. Source and bytecode actions need a class, not a group; the other two
        // need a selection while profiling. Example: a selected package group while profiling
        // enables snapshotAction and liveAction but not openAction or selectionAction.
        final boolean classSelected = !(getSelectedObject() instanceof HeapItemGroup);
        openAction.setEnabled(sel && classSelected);
        selectionAction.setEnabled(sel && classSelected);

        final boolean liveSelection = sel && ((FrontendFrame)getSession()).getSessionControl().isProfiling();
        snapshotAction.setEnabled(liveSelection);
        liveAction.setEnabled(liveSelection);
    }

    protected HeapItemClass getSelectedObject()
    {
        HeapItemClass item = null;
        // At package level the item comes from the tree table's selected row and may be a group or
        // a class; otherwise the flat model's row is cast to HeapItemClass.
        if (isPackageLevel())
        {
            final ResultTable table = getTable2();
            final AggregationRow row = (AggregationRow)table.getRowAt(table.getSelectedRow());
            if(row != null)
            {
                item = row.getItem();
            }
        }
        else
        {
            final int selected = getTable().getSelectedRow();
            if(selected >= 0)
            {
                item = (HeapItemClass)((ComparisonTableModel)getDataModel()).getRow(selected);
            }
        }

        return item;
    }

    @Override
    public TrackingView getActiveNode()
    {
        // The tracking view is taken from the session on each call.
        return ((FrontendFrame)getSession()).getSession2().getTrackingView();
    }

    protected void attachModels()
    {
        ((ComparisonTableModel)getDataModel()).setupTable(getTable());
        getTableModel().setupTable(getTable2());
    }

    private ComparisonTableModel getTableModel()
    {
        // The tree model is the data model of getModel4().
        return (ComparisonTableModel)getModel4().getDataModel();
    }

    @Override
    protected String getSortLabel()
    {
        return "classes";
    }

    protected boolean supportsFiltering()
    {
        return true;
    }

    protected LiveMemoryView getViewParent()
    {
        return (LiveMemoryView)getParentContainer();
    }

    @Override
    protected void addHtmlItems(final List list)
    {
        super.addHtmlItems(list);
        final GroupingType aggregationLevel = aggregationLevelBox.getSelectedLevel();
        list.add(new SelectableItem("Aggregation level", aggregationLevel.getLabel(), null));
    }

    private void setOverviewEnabled(boolean b)
    {
        // Only the first sort action whose level equals the count statistic's model index is
        // switched.
        for(final RowAction action : getSortActions())
        {
            if(action.getLevel() == ((ComparisonTableModel)getDataModel()).getCountStat().getModelIndex())
            {
                action.setEnabled(b);
                break;
            }
        }
    }

    private boolean isPackageLevel()
    {
        return getAggregationLevel() == GroupingType.PACKAGE;
    }
}
