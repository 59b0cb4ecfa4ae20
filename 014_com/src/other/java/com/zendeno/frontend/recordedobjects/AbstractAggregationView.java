/*
 * Base view that shows recorded classes grouped by the level chosen in the aggregation combo,
 * using a tree table for package grouping and a flat table otherwise. Subclasses supply the live
 * and saved object sets, the reference scope and the settings model. reloadRows copies the source
 * set, groups it and pushes the rows into the matching table. setLive switches between following
 * live data and a paused snapshot of saved and recorded objects. initCliOptions and initListeners
 * use the combo and options panel created in initTable, so that hook has to run first.
 */
package com.zendeno.frontend.recordedobjects;

import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.util.collections2.lookup.ClassLookup;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.panels.viewsettings.ToolbarSettingsModel;
import com.zendeno.frontend.panels.viewsettings.ViewSettingsBase;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.AggregationSelector;
import com.zendeno.frontend.table.AbstractTreeTableView;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableItemInfo;
import com.zendeno.frontend.table.TreeRow;
import com.zendeno.frontend.table.TreeTableView;
import com.zendeno.frontend.actions2.ShowBytecodeAction;
import com.zendeno.frontend.actions2.ShowSourceAction;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.recordedobjects.actions.AddToClassTrackerAction;
import com.zendeno.frontend.recordedobjects.actions.MarkCurrentValuesAction;
import com.zendeno.frontend.recordedobjects.actions.RemoveMarkAction;
import com.zendeno.frontend.recordedobjects.actions.ShowInHeapWalkerAction;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.viewselector.toolbar.FreezeAction;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.ClassMonitorSettings;
import com.zendeno.settings.view.ViewSettings;
import com.zendeno.view.config.option.ObjectSource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractAggregationView<M extends ObjectTreeModel> extends AbstractTreeTableView<SessionFrame, M> implements ItemGroup.TableModelFactory, TableItemInfo, DetailProvider, LivenessAware, FeatureSupport, ActionListener {
    /**
     * Property and command-line option name that asks for package nodes to be expanded after
     * settings are restored.
     */
    private static final String expandPackagesKey = "expandpackages";

    private ShowSourceAction drillDownAction;
    private ShowBytecodeAction showDetailsAction;
    private MarkCurrentValuesAction modeAction;
    private RemoveMarkAction snapshotAction;
    private ShowInHeapWalkerAction liveModeAction;
    private AddToClassTrackerAction gcAction;
    /**
     * Freeze toggle; while it is frozen, layout changes don't reload the data.
     */
    private FreezeAction autoRefresher;
    private JPanel centerPanel;
    private AggregationSelector aggregationCombo;
    private ViewOptionsPanel optionsPanel;
    private ToolbarSettingsModel toolbarModel;
    /**
     * True while the view shows a paused snapshot; only setLive changes it.
     */
    private boolean paused = false;

    public AbstractAggregationView(MemoryView owner) {
        super(owner);
    }

    protected abstract void loadData();

    protected abstract Set<ClassRef> getSourceObjects();

    protected abstract Set<ClassRef> getSavedObjects();

    protected abstract ToolbarSettingsModel createAggregationModel();

    protected abstract ObjectSource getFilterSettings();

    protected abstract ObjectScope getReferenceType();

    @Override
    public TableModel createTableModel(ArrayList<ClassRef> objects) {
        ObjectTreeModel mm = (ObjectTreeModel) createModel2();
        initModel((M) mm, objects);
        return mm;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only aggregation combo changes trigger a reload, and only while the view is on screen.
        if (e.getSource() == aggregationCombo && isShowing()) {
            reloadRows();
        }
    }

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        // A frozen view keeps its current data across layout changes.
        if (!autoRefresher.isFrozen()) {
            loadData();
        }
    }

    /**
     * Opens the class tracker's details for the selection. At package level a group is filtered by
     * its package display name; anything else is filtered by the single selected item. With no
     * selection nothing happens.
     */
    public void requestDetails() {
        ClassItem selection = getSelectedObject();
        if (selection == null) return;

        ClassFilter filter;
        if (getAggregationLevel() == AggregationLevel.PACKAGE && selection instanceof ItemGroup) {
            ItemGroup group = (ItemGroup) selection;
            filter = new ClassFilter(group.getDisplayName((ClassLookup) null));
        } else {
            filter = new ClassFilter(new ClassItem[]{selection}, null);
        }

        getConfigHolder().getClassTracker().openDetails(filter, getFilterSettings(), getReferenceType());
    }

    @Override
    public ViewSettingsBase getSettingsPanel() {
        // Built lazily and only once the view is ready, so this returns null before then.
        if (toolbarModel == null && isReady()) {
            toolbarModel = createAggregationModel();
        }
        return toolbarModel;
    }

    @Override
    public synchronized void onFilterEvent(FilterEvent event) {
        super.onFilterEvent(event);

        ClassMonitorSettings monitorSettings = getFrame().getSessionConf().getClassMonitorSettings();
        // Only events whose value equals the monitored class name go further; other filter events
        // get only the superclass handling. When the controller is attached the table refreshes at
        // once; otherwise the refresh is deferred.
        if (monitorSettings == null) return;
        if (!event.getValue().equals(monitorSettings.getClassName())) return;

        if (getFrame().getController().isAttached()) {
            refreshTable();
            reloadRows();
        } else {
            refreshLater();
        }
    }

    protected JPanel getCenterPanel() {
        return centerPanel;
    }

    public boolean isPaused() {
        return paused;
    }

    public ShowSourceAction getDrillDownAction() {
        return drillDownAction;
    }

    public ShowBytecodeAction getShowDetailsAction() {
        return showDetailsAction;
    }

    @Override
    public MarkCurrentValuesAction getModeAction() {
        return modeAction;
    }

    @Override
    public RemoveMarkAction getSnapshotAction() {
        return snapshotAction;
    }

    public ShowInHeapWalkerAction getLiveModeAction() {
        return liveModeAction;
    }

    protected FreezeAction getAutoRefresher() {
        return autoRefresher;
    }

    public AddToClassTrackerAction getGcAction() {
        return gcAction;
    }

    @Override
    protected void addCliOptions(List<CliOption> list) {
        super.addCliOptions(list);
        // optionsPanel is created in initTable, which must have run before this.
        optionsPanel.addCliOptions(list);
        list.add(outputOption);
        list.add(new CliOption(expandPackagesKey, "true|false", "Expand package nodes in the package aggregation level to show contained classes. The default value is \"false\". Has no effect for other aggregation levels and with csv output format."));
    }

    @Override
    public boolean restoreSettings(Properties p, ExportFormat format) {
        // Updating stays on while the inherited settings, the aggregation level and the options
        // panel are restored. If any of them fails, the method returns false at that point.
        setUpdating(true);

        if (!super.restoreSettings(p, format)) return false;
        if (!selectAggregation(p.getProperty("aggregation", null))) return false;
        if (!optionsPanel.restoreFromProperties(p)) return false;

        setUpdating(false);
        // Rows are rebuilt once, with all restored settings in place.
        reloadRows();

        if (getAggregationLevel() == AggregationLevel.PACKAGE) {
            if (getBooleanProperty(p, expandPackagesKey, false)) {
                // Expansion is deferred: clearCache flushes the controller first, then every row
                // is expanded on the event thread. The row count is re-read on each pass, so rows
                // added by an expansion are visited as well.
                SwingLafUtils.runLater(() -> {
                    clearCache();
                    IconLoader.runOnEventThread(() -> {
                        TreeTableView table = getTable2();
                        for (int i = 0; i < table.getRowCount(); i++) {
                            table.expandRow(i, true);
                        }
                    });
                });
            }
        }

        return true;
    }

    protected void clearCache() {
        getFrame().getController().flush();
        SwingLafUtils.runOnEdt(() -> {});
    }

    @Override
    protected boolean hasFooterView() {
        return true;
    }

    private boolean selectAggregation(String name) {
        // A name that fromXmlValue can't resolve is reported on standard error and fails the
        // restore; a resolved level is selected in the combo.
        AggregationLevel level = AggregationLevel.fromXmlValue(name);
        if (level == null) {
            System.err.println("Could not find aggregation level with name \"" + name + "\"");
            return false;
        }
        aggregationCombo.setSelectedItem(level);
        return true;
    }

    @Override
    public String getLabel() {
        // Group rows and an empty selection give no label. A class row's name is resolved through
        // the main panel's class lookup.
        ClassItem selectedObject = getSelectedObject();
        if (selectedObject != null && !(selectedObject instanceof ItemGroup)) {
            return selectedObject.getName(getFrame().getMainPanel().getClassLookup());
        } else {
            return null;
        }
    }

    @Override
    public String getDescription2() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public SessionConfig getValue() {
        return getFrame().getSessionConf();
    }

    @Override
    public void onHide() {
        super.onHide();
        setControlsEnabled(false);
    }

    protected void setControlsEnabled(boolean enabled) {
        // The mode action and the freeze toggle also stay off once the controller is stopped,
        // while the combo follows enabled alone. Selection-dependent actions are enabled only if a
        // row is also selected.
        boolean stopped = getFrame().getController().isStopped();
        modeAction.setEnabled(!stopped && enabled);
        aggregationCombo.setEnabled(enabled);
        autoRefresher.setEnabled(!stopped && enabled);
        onSelectionChanged(enabled && getSelectedObject() != null);
    }

    @Override
    public void onActivate() {
        super.onActivate();

        autoRefresher.getButtonSize();
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // Leaving the view switches it back to live mode.
        setLive(true);
    }

    public synchronized void reloadRows() {
        // Runs on the event thread, where the menu update and the table changes take place.
        IconLoader.runOnEventThread(() -> {
            if (isShowing()) {
                getFrame().createMenus().update(this);
            }

            Set<ClassRef> sourceObjects = getSourceObjects();
            ArrayList<ClassRef> objects = null;
            // Copying the set can throw ConcurrentModificationException if another thread changes
            // it meanwhile. The loop retries until a complete copy is taken.
            do {
                try {
                    objects = new ArrayList<>(sourceObjects);
                } catch (ConcurrentModificationException e) {
                    // retry while the set is being modified
                }
            } while (objects == null);
            AggregationLevel level = getAggregationLevel();
            ArrayList rows = ItemGroup.groupItems(objects, level, getFrame().getMainPanel().getClassLookup(), this);
            // Package grouping uses the tree table and its own reload. Other levels reuse the flat
            // table model and keep the previously selected class selected.
            if (level == AggregationLevel.PACKAGE) {
                showView("treeTable");
                reloadRows(rows, -1);
            } else {
                restoreSelection(rows);
                showView("table");
            }
            // createRootElement is a hook that runs after the rows are in place and before the
            // footer is refreshed.
            createRootElement();

            refreshFooter();
        });
    }

    protected void createRootElement() {
        // Override as needed.
    }

    /**
     * Remembers the class in the selected row, replaces the rows, then selects that class at its
     * new index. For example, a class at row 3 that now lands on row 7 becomes selected at 7. If
     * the class is no longer present, the selection-dependent actions are disabled.
     */
    private void restoreSelection(ArrayList<? extends ClassRef> rows) {
        JTable t = getTable();
        M dataModel = (M) getDataModel();

        int row = t.getSelectedRow();
        ClassRef o = null;
        if (row > -1) {
            o = dataModel.getRowValue(row);
        }
        dataModel.setRows(rows);

        if (o != null) {
            int newRow = dataModel.indexOfRow(o);
            if (newRow > -1) {
                t.getSelectionModel().setSelectionInterval(newRow, newRow);
            } else {
                onSelectionChanged(false);
            }
        }
    }

    @Override
    protected Row createRow(Object itemRef, SortableTableModel aggregationModel) {
        // A group row gets one icon-row child per member, taken from the group's own table model,
        // and those children refer to that model rather than to aggregationModel. Other references
        // become leaf rows.
        ClassRef ref = (ClassRef) itemRef;
        TreeRow row = new AggregationRow(ref, aggregationModel);
        if (ref instanceof ItemGroup) {
            SortableTableModel groupModel = (SortableTableModel) ((ItemGroup) ref).getTableModel();
            for (ClassRef childRef : (ArrayList<ClassRef>) groupModel.getRows()) {
                row.addChild(new AggregationIconRow(childRef, groupModel));
            }
        }
        return row;
    }

    @Override
    public void setLive(boolean live) {
        // Pausing copies the saved and recorded object sets, so later changes to the originals
        // don't alter the snapshot. Going live passes null for both.
        paused = !live;

        MemoryView owner = getConfigHolder();
        Set<ClassRef> savedObjects = null;
        Set<ClassRef> trackedObjects = null;
        if (!live) {
            savedObjects = new HashSet<>(getSavedObjects());
            trackedObjects = new HashSet<>(owner.getRecordedObjects());
        }
        // Both models are invalidated and then given the same objects; snapshotAction is enabled
        // only while paused.
        resetModels();
        getCurrentModel().setObjects(live, savedObjects, trackedObjects);
        updateModelState();
        ((M) getDataModel()).setObjects(live, savedObjects, trackedObjects);
        restoreSelection();
        snapshotAction.setEnabled(!live);
    }

    @Override
    public ClassItem[] getSelectedNodes() {
        ClassItem selectedObject = getSelectedObject();
        if (selectedObject == null) return null;
        return new ClassItem[]{selectedObject};
    }

    @Override
    public SelectionPath getChildSource() {
        return null;
    }

    @Override
    public boolean isSummaryOnly() {
        return false;
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        // Read straight from the combo, so it changes as soon as the user picks a level.
        return aggregationCombo.getSelectedLevel();
    }

    @Override
    public SelectionPath getDetailSource() {
        return null;
    }

    @Override
    public boolean canExpandAll() {
        return false;
    }

    @Override
    public MonitorEntry getFilterRule() {
        return null;
    }

    @Override
    public DetailProvider.Info getSelectionState() {
        return null;
    }

    @Override
    public ProbeSelection getSortInfo() {
        return null;
    }

    @Override
    public boolean isTableVisible() {
        return true;
    }

    @Override
    protected void initActions() {
        drillDownAction = new ShowSourceAction(getFrame(), this);
        showDetailsAction = new ShowBytecodeAction(getFrame(), this);
        modeAction = new MarkCurrentValuesAction(this);
        snapshotAction = new RemoveMarkAction(this);
        liveModeAction = new ShowInHeapWalkerAction(this);
        gcAction = new AddToClassTrackerAction(this);
        autoRefresher = new FreezeAction(this);
        super.initActions();
    }

    @Override
    protected void initTable() {
        super.initTable();
        // The combo and options panel are created here because initCliOptions, initListeners and
        // several other methods use them.
        aggregationCombo = SwingLafUtils.applyComboBoxStyle(new AggregationSelector(false));
        optionsPanel = new ViewOptionsPanel(getConfigHolder());

        resetModels();
    }

    @Override
    protected void initCliOptions() {
        super.initCliOptions();
        JPanel mainPanel = getContentPanel();
        centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(createHeaderPanel(), BorderLayout.CENTER);

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(optionsPanel, BorderLayout.SOUTH);

        initLayoutExtras();
    }

    private JPanel createHeaderPanel() {
        // Two columns with the second one growing, so the combo takes the remaining width.
        JPanel headerPanel = new JPanel(new MigLayout(SwingLafUtils.getInsetsConstraint(SwingLafUtils.Edge.TOP) + ", wrap", "[][grow]", "[]"));
        headerPanel.add(new JLabel("Aggregation level: "));
        headerPanel.add(aggregationCombo, "growx");
        return headerPanel;
    }

    @Override
    protected void addMenus(MenuBuilder b) {
        super.addMenus(b);
        b.addAction(liveModeAction, MenuBuilder.PRIORITY_NORMAL + 50);
        b.addItem(autoRefresher, MenuBuilder.PRIORITY_NORMAL + 50);
        // The class tracker action sits at NORMAL + 60, above the NORMAL + 50 entries. The
        // remaining actions share the NORMAL + 40 band, split by separators.
        b.addAction(gcAction, MenuBuilder.PRIORITY_NORMAL + 50 + 10);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        b.addAction(drillDownAction, MenuBuilder.PRIORITY_NORMAL + 40);
        b.addAction(showDetailsAction, MenuBuilder.PRIORITY_NORMAL + 40);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        b.addAction(modeAction, MenuBuilder.PRIORITY_NORMAL + 40);
        b.addAction(snapshotAction, MenuBuilder.PRIORITY_NORMAL + 40);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
    }

    @Override
    protected void addButtons(ToolBarBuilder bl) {
        super.addButtons(bl);
        bl.add(autoRefresher, ToolBarBuilder.PRIORITY_HIGH);
        bl.addAction(liveModeAction, ToolBarBuilder.PRIORITY_HIGH);
        bl.addAction(modeAction, ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        aggregationCombo.addActionListener(this);
        getFrame().getController().registerAware(this);
    }

    @Override
    protected void addMouseListeners(JTable table, JScrollPane jspTable) {
        super.addMouseListeners(table, jspTable);

        // Keeps the action states in step with the table's selection.
        table.getSelectionModel().addListSelectionListener(createButtonStateListener(table));
    }

    @Override
    public boolean handleMouseClick(JTable table, MouseEvent event) {
        // A double click runs the show-source action and consumes the event; other clicks go to
        // the superclass.
        if (event.getClickCount() == 2) {
            drillDownAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }
        return super.handleMouseClick(table, event);
    }

    @Override
    protected void onSelectionChanged(boolean rowSelected) {
        // Source and bytecode need a single class, so group rows disable them. The heap walker and
        // class tracker actions also need an attached controller.
        boolean showDetailsPossible = !(getSelectedObject() instanceof ItemGroup);
        drillDownAction.setEnabled(rowSelected && showDetailsPossible);
        showDetailsAction.setEnabled(rowSelected && showDetailsPossible);
        boolean flag2 = rowSelected && getFrame().getController().isAttached();
        liveModeAction.setEnabled(flag2);
        gcAction.setEnabled(flag2);
    }

    protected ClassItem getSelectedObject() {
        ClassItem item = null;
        // At package level the selection is read from the tree table row. Otherwise the flat
        // table's selected index is looked up in the data model, and no selected row gives null.
        if (isPackageLevel()) {
            TreeTableView table = getTable2();
            AggregationRow row = (AggregationRow) table.getRowAt(table.getSelectedRow());
            if (row != null) {
                item = (ClassItem) row.getClassRef();
            }
        } else {
            JTable t = getTable();
            int row = t.getSelectedRow();
            if (row >= 0) {
                M model = (M) getDataModel();
                item = (ClassItem) model.getRow(row);
            }
        }

        return item;
    }

    @Override
    public ViewSettings getViewSettings() {
        return getFrame().getSessionConf().getClassMonitorSettings();
    }

    /**
     * Invalidates both the data model and the model currently shown.
     */
    @Override
    protected void resetModels() {
        ((M) getDataModel()).invalidate();
        getCurrentModel().invalidate();
    }

    private ObjectTreeModel getCurrentModel() {
        return (ObjectTreeModel) getModel3().getModel();
    }

    @Override
    public String getAggregationName() {
        return "classes";
    }

    @Override
    protected boolean isSelectOnPopup() {
        return true;
    }

    protected MemoryView getConfigHolder() {
        return (MemoryView) getOwnerView();
    }

    @Override
    protected void collectHeaders(List<ActionDescriptor> actions) {
        super.collectHeaders(actions);
        // Adds the current aggregation level's label and the options panel's headers to the header
        // list.
        AggregationLevel level = aggregationCombo.getSelectedLevel();
        actions.add(new ActionDescriptor("Aggregation level", level.getLabel4(), null));
        optionsPanel.addHeaders(actions);
    }

    private boolean isPackageLevel() {
        return getAggregationLevel() == AggregationLevel.PACKAGE;
    }
}
