/*
 * Base for a memory view panel that shows class heap statistics either as a flat table or as a
 * package tree, chosen by the aggregation-level combo box. Subclasses supply the items, filtered
 * items, data model, scope and liveness type. reloadData copies the items, groups them with
 * PackageHeapStats.groupForDisplay at the selected level, then fills the tree or updates the table
 * while keeping the table selection. Actions built in createActions are shared by the toolbar, the
 * popup and AggregationMenu, and updateActionsEnabled switches them from the selection, lock and
 * recording state.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.comm.request.AggregationSettings;
import com.zendeno.core.comm.request.LivenessType;
import com.zendeno.core.comm.request.SelectionRequest;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.PackageHeapStats;
import com.zendeno.frontend.view.aggregation.node.AllocationNode;
import com.zendeno.frontend.view.aggregation.action.ExportAction;
import com.zendeno.frontend.view.aggregation.action.PropertiesAction;
import com.zendeno.frontend.view.aggregation.action.ShowAllAction;
import com.zendeno.frontend.view.aggregation.action.TreeExpandAction;
import com.zendeno.frontend.chart.options.ObjectScope;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.detail.AggregationLevelComboBox;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.detail.ViewFilterPanel;
import com.zendeno.frontend.view.detail.menu.ExportContext;
import com.zendeno.frontend.view.detail.menu.ImportContext;
import com.zendeno.frontend.settings.DataModel;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.settings.SelectionState;
import com.zendeno.frontend.table.ObjectTablePanel;
import com.zendeno.frontend.table.PanelInfo;
import com.zendeno.frontend.table.SingleColumnTable;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.detail.table.action.CollapseAction;
import com.zendeno.frontend.view.detail.table.action.ExpandAction;
import com.zendeno.frontend.view.detail.table.action.SortAction;
import com.zendeno.frontend.view.detail.table.ItemTreeNode;
import com.zendeno.frontend.view.ExportRequest.ExportFormat;
import com.zendeno.frontend.view.MemoryView;
import com.zendeno.frontend.FrontendContext;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class AggregationPanel<M extends AggregationTableModel>
    extends ObjectTablePanel<FrontendContext, M>
    implements PanelInfo, AggregationListener, AggregationContext, ActionListener, PackageHeapStats.TableModelFactory
{
    /**
     * Property key read in applyProperties; it only has an effect at the TREE level.
     */
    private static final String EXPAND_PACKAGES = "expandpackages";

    private ExpandAction expandAction;
    private CollapseAction collapseAction;
    private TreeExpandAction treeExpandButton;
    private ShowAllAction showAllAction;
    private ExportAction exportAction;
    private PropertiesAction propertiesAction;

    private AggregationLevelComboBox aggregationLevelBox;
    private ViewFilterPanel filterPanel;
    private DataModel dataModel;
    private boolean aggregationSuspended = false;

    public AggregationPanel(MemoryView memoryView) {
        super(memoryView);
    }

    protected abstract void loadRows();
    protected abstract Set<ClassHeapStats> getItems();
    protected abstract Set<ClassHeapStats> getFilteredItems();
    protected abstract DataModel createDataModel();
    protected abstract ObjectScope getObjectScope();
    protected abstract LivenessType getLivenessType();

    /**
     * Factory callback for PackageHeapStats that builds a fresh sortable model for a list of
     * items; reloadData passes this panel to groupForDisplay as that factory.
     */
    public TableModel createTableModel(ArrayList<ClassHeapStats> items) {
        SortableTableModel tableModel = newTableModel();
        initTableModel(tableModel, items);
        return tableModel;
    }

    /**
     * Reloads only when the aggregation-level box fires and the panel is on screen; a level picked
     * while hidden is shown on the next reload.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == aggregationLevelBox && isShowing()) {
            reloadData();
        }
    }

    /**
     * The superclass refreshes first, then the subclass loads its rows.
     */
    public void refresh() {
        super.refresh();
        loadRows();
    }

    /**
     * At the TREE level a selected package is exported by its name; any other selection is sent as
     * a one-item array. With no selection nothing is exported.
     */
    public void exportSelected() {
        HeapItem heapItem = getSelectedObject();
        if (heapItem == null) {
            return;
        }

        SelectionRequest request;
        if (getAggregationLevel() == AggregationSettings.TREE && heapItem instanceof PackageHeapStats) {
            PackageHeapStats phs = (PackageHeapStats)heapItem;
            request = new SelectionRequest(phs.getName(null));
        }
        else {
            request = new SelectionRequest(new HeapItem[] { heapItem }, null);
        }
        getPanelContext().getAllocationPanel().export(request, getObjectScope(), getLivenessType());
    }

    /**
     * Returns null rather than an empty array when nothing is selected; otherwise exactly one
     * item, since only one selected row is read.
     */
    public HeapItem[] getSelectedObjects() {
        HeapItem heapItem = getSelectedObject();
        if (heapItem == null) {
            return null;
        }
        return new HeapItem[] { heapItem };
    }

    public LegendModel getDataModel() {
        return dataModel;
    }

    /**
     * Ignores events whose name differs from the selected class name or when no class is selected;
     * while recording it refreshes the filter and reloads, otherwise it clears the shown data.
     */
    public synchronized void onNamedEvent(NamedEvent event) {
        SelectionState selection = getContext().getSession().getSelection();
        if (selection == null || !event.getName().equals(selection.getClassName())) {
            return;
        }

        if (getContext().getMenuBarHolder().isRecording()) {
            refreshFilter();
            reloadData();
        }
        else {
            clearData();
        }
    }

    public boolean isAggregationSuspended() {
        return aggregationSuspended;
    }

    public ExpandAction getExpandAction() {
        return expandAction;
    }

    public CollapseAction getCollapseAction() {
        return collapseAction;
    }

    public TreeExpandAction getTreeExpandButton() {
        return treeExpandButton;
    }

    public ShowAllAction getShowAllAction() {
        return showAllAction;
    }

    public ExportAction getExportAction() {
        return exportAction;
    }

    public PropertiesAction getPropertiesAction() {
        return propertiesAction;
    }

    protected void addPropertyDescriptors(List<NameHolder> propertyDescriptors) {
        super.addPropertyDescriptors(propertyDescriptors);
        propertyDescriptors.add(AGGREGATION_PROPERTY);
        propertyDescriptors.add(new NameHolder(EXPAND_PACKAGES, "true|false",
                                               "Expand package nodes in the package aggregation level to show contained classes. " +
                                               "The default value is \"false\". Has no effect for other aggregation levels."));
    }

    /**
     * Returns false at the first failure, checked in order: superclass properties, then an unknown
     * aggregation name. Package expansion comes after reloadData and reads the root of the tree
     * model at that point.
     */
    public boolean applyProperties(Properties properties, ExportFormat exportFormat) {
        if (!super.applyProperties(properties, exportFormat)) {
            return false;
        }

        // With no aggregation property, null is handed on to AggregationSettings.fromName.
        String aggregation = properties.getProperty("aggregation", null);
        if (!selectAggregationLevel(aggregation)) {
            return false;
        }
        reloadData();

        // Only the root's direct children are expanded, and only when the property is exactly
        // "true"; for example "TRUE" or a missing value leaves the tree collapsed.
        if (getAggregationLevel() == AggregationSettings.TREE && properties.getProperty(EXPAND_PACKAGES, "false").equals("true")) {
            SingleColumnTable treeTable = getTreeTable();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeTable.getTreeModel().getRoot();
            int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                treeTable.expandPath(new TreePath(((DefaultMutableTreeNode)root.getChildAt(i)).getPath()));
            }
        }

        return true;
    }

    /**
     * Returns false and leaves the box as it was when fromName finds no matching level.
     */
    private boolean selectAggregationLevel(String name) {
        AggregationSettings aggregationLevel = AggregationSettings.fromName(name);
        if (aggregationLevel != null) {
            aggregationLevelBox.setSelectedItem(aggregationLevel);
            return true;
        }
        else {
            System.err.println("Cound not find aggregation level with name \"" + name + "\"");
            return false;
        }
    }

    /**
     * Gives null for an empty selection and for packages; class names are resolved through the
     * main panel's filter map.
     */
    public String getSelectedItemName() {
        HeapItem heapItem = getSelectedObject();
        if (heapItem == null || heapItem instanceof PackageHeapStats) {
            return null;
        }
        return heapItem.getName(getContext().getMainPanel().getFilterMap());
    }

    public String getSelectedItemDescription() {
        return null;
    }

    public String getSelectedItemPath() {
        return null;
    }

    public SessionConfig2 getItemType() {
        return getContext().getSession();
    }

    public void onHide() {
        super.onHide();
        setControlsEnabled(false);
    }

    /**
     * The tree-expand button also stays off while the menu bar is locked, and the other actions
     * need a selection as well as enabled.
     */
    protected void setControlsEnabled(boolean enabled) {
        boolean locked = getContext().getMenuBarHolder().isLocked();
        treeExpandButton.setEnabled(!locked && enabled);
        aggregationLevelBox.setEnabled(enabled);
        updateActionsEnabled(enabled && getSelectedObject() != null);
    }

    /**
     * Passing true means applyExpandState receives null filtered and marked sets, and show-all and
     * the tree-column sort action are disabled.
     */
    public void onShow() {
        super.onShow();
        setAggregationSuspended(true);
    }

    /**
     * The reload body is handed to SwingLafUtils.runOnEdt; loading is shown on the status bar only
     * when the panel is on screen, and finishReload runs after both the tree and the table branch.
     */
    public synchronized void reloadData() {
        SwingLafUtils.runOnEdt(new Runnable() {
            public void run() {
                if (isShowing()) {
                    getContext().getStatusBar().startLoading(AggregationPanel.this);
                }

                Set<ClassHeapStats> classMap = getItems();
                ArrayList<ClassHeapStats> classList = null;
                // Repeats the copy until it completes without a ConcurrentModificationException;
                // each attempt copies the same set, so the list reflects its contents at the
                // successful attempt.
                while (classList == null) {
                    try {
                        // threading issue; one thread is working with this model
                        // while the other thread executes something that modifies
                        // this model.
                        classList = new ArrayList<ClassHeapStats>(classMap);
                    }
                    catch (ConcurrentModificationException e) {
                    }
                }
                AggregationSettings aggregationLevel = getAggregationLevel();
                // The grouped list goes to the tree card for TREE and to the table card for every
                // other level.
                ArrayList<ClassHeapStats> items =
                        PackageHeapStats.groupForDisplay(classList, aggregationLevel, getContext().getMainPanel().getFilterMap(),
                                                         AggregationPanel.this);

                if (aggregationLevel == AggregationSettings.TREE) {
                    setCard("treeTable");
                    fillTreeRows(items, -1);
                }
                else {
                    // The table rows are replaced before its card is shown, while the tree card is
                    // shown before it is filled.
                    updateTableRows(items);
                    setCard("table");
                }

                finishReload();
            }
        });
    }

    /**
     * Keeps the selection across a reload by object, not by row index: the selected object is
     * remembered, the rows replaced, and the object looked up again. For example, if the selected
     * class moves from row 4 to row 7 the selection moves with it; if it is no longer present, the
     * selection is not restored and the actions are disabled.
     */
    private void updateTableRows(ArrayList<? extends ClassHeapStats> items) {
        JTable table = getTable();
        AggregationTableModel tableModel = (AggregationTableModel)getTableModel();

        int selectedRow = table.getSelectedRow();
        ClassHeapStats selectedObject = null;
        if (selectedRow > -1) {
            selectedObject = tableModel.getRow(selectedRow);
        }
        tableModel.setRows(items);

        if (selectedObject != null) {
            int index = tableModel.indexOf(selectedObject);
            if (index > -1) {
                table.getSelectionModel().setSelectionInterval(index, index);
            }
            else {
                updateActionsEnabled(false);
            }
        }
    }

    /**
     * With false, the filtered items and the marked ids are copied into new sets and given to both
     * the tree and the table model; with true, both sets are null. The selection is reset between
     * the two model updates, then tree mode, model bindings, show-all and the tree-column sort
     * action are updated from the argument.
     */
    public void setAggregationSuspended(boolean aggregationSuspended) {
        this.aggregationSuspended = !aggregationSuspended;

        MemoryView viewContext = getPanelContext();
        Set<ClassHeapStats> filteredObjects = null;
        Set markedObjects = null;
        if (!aggregationSuspended) {
            filteredObjects = new HashSet<ClassHeapStats>(getFilteredItems());
            markedObjects = new HashSet(viewContext.getMarkedIds());
        }
        getTreeTableModel().applyExpandState(aggregationSuspended, filteredObjects, markedObjects);
        resetSelection();
        ((AggregationTableModel)getTableModel()).applyExpandState(aggregationSuspended, filteredObjects, markedObjects);
        updateTreeMode();
        refreshModels();
        showAllAction.setEnabled(!aggregationSuspended);
        setTreeRowEnabled(!aggregationSuspended);
    }

    /**
     * Reads the combo box directly, so it gives the level just picked even before any reload.
     */
    public AggregationSettings getAggregationLevel() {
        return aggregationLevelBox.getSelectedLevel();
    }

    /**
     * The base panel has no tree or table filter and allows neither grouping nor limited
     * selection; subclasses may override these four methods.
     */
    public AllocationNode getTreeFilter() {
        return null;
    }

    public boolean isSelectionLimited() {
        return false;
    }

    public AllocationNode getTableFilter() {
        return null;
    }

    public boolean isGroupable() {
        return false;
    }

    /**
     * The getters used by AggregationMenu and the toolbar return null until this method has run.
     */
    protected void createActions() {
        expandAction = new ExpandAction(getContext(), this);
        collapseAction = new CollapseAction(getContext(), this);
        treeExpandButton = new TreeExpandAction(this);
        showAllAction = new ShowAllAction(this);
        exportAction = new ExportAction(this);
        propertiesAction = new PropertiesAction(this);

        super.createActions();
    }

    /**
     * The data model exists only when usesDataModel() is true, so getDataModel may return null;
     * refreshModels binds the table models once their tables exist.
     */
    protected void createComponents() {
        super.createComponents();
        if (usesDataModel()) {
            dataModel = createDataModel();
        }
        // The box's action listener is attached later, in addListeners.
        aggregationLevelBox = new AggregationLevelComboBox(false);
        filterPanel = new ViewFilterPanel(getContext(), getContentPanel(), false);
        refreshModels();
    }

    protected void buildLayout() {
        super.buildLayout();

        JPanel contentPanel = getContentPanel();
        contentPanel.add(createAggregationRow(), BorderLayout.NORTH);
        contentPanel.add(filterPanel, BorderLayout.SOUTH);
    }

    /**
     * One row: a fixed label, then the combo box taking all extra width (weightx 1, horizontal
     * fill); the insets give 3 pixels around the pair but none between label and box.
     */
    private JPanel createAggregationRow() {
        JPanel aggregationRow = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 0);
        aggregationRow.add(new JLabel("Aggregation level: "), c);
        c.insets.left = 0;
        c.insets.right = 3;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        aggregationRow.add(aggregationLevelBox, c);
        return aggregationRow;
    }

    /**
     * Holds the same items as AggregationMenu.build, but here the expand/collapse group is opened
     * with startGroup before its items are added.
     */
    protected void addToolbarItems(ImportContext importContext) {
        super.addToolbarItems(importContext);

        importContext.addItem(exportAction, ImportContext.PRIORITY);
        importContext.addItem(propertiesAction, ImportContext.PRIORITY + 10);

        importContext.startGroup(ImportContext.GROUP);
        importContext.addItem(expandAction, ImportContext.GROUP);
        importContext.addItem(collapseAction, ImportContext.GROUP);
        importContext.endGroup(ImportContext.GROUP);

        importContext.addItem(treeExpandButton, ImportContext.GROUP);
        importContext.addItem(showAllAction, ImportContext.GROUP);
        importContext.endGroup(ImportContext.GROUP);
    }

    /**
     * Adds export and tree expansion after the popup items from the superclass.
     */
    protected void addPopupItems(ExportContext exportContext) {
        super.addPopupItems(exportContext);

        exportContext.addItem(exportAction, ExportContext.PRIORITY);
        exportContext.addItem(treeExpandButton, ExportContext.GROUP);
    }

    protected void addListeners() {
        super.addListeners();
        aggregationLevelBox.addActionListener(this);
    }

    /**
     * Each table configured here gets a listener that enables actions when a row is selected;
     * clearing the selection does not disable them through this listener.
     */
    protected void configureTable(JTable table, JScrollPane treeScrollPane) {
        super.configureTable(table, treeScrollPane);
        table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
    }

    private ListSelectionListener createSelectionListener(JTable table) {
        return new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (table.getSelectedRow() > -1) {
                    updateActionsEnabled(true);
                }
            }
        };
    }

    /**
     * A double click runs the expand action with this panel as source and consumes the click;
     * other clicks go to the superclass.
     */
    public boolean handleMouseClick(JTable table, MouseEvent e) {
        if (e.getClickCount() == 2) {
            expandAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }

        return super.handleMouseClick(table, e);
    }

    /**
     * Expand and collapse need the flag and a selection that is not a package; with no selection
     * notPackage is true, so the flag alone decides. Export and properties need the flag, an
     * unlocked menu bar and recording. For example, a selected package while recording and
     * unlocked enables export and properties but not expand or collapse.
     */
    protected void updateActionsEnabled(boolean clearCachedPosition) {
        HeapItem selectedObject = getSelectedObject();
        boolean notPackage = !(selectedObject instanceof PackageHeapStats);
        expandAction.setEnabled(clearCachedPosition && notPackage);
        collapseAction.setEnabled(clearCachedPosition && notPackage);

        boolean locked = getContext().getMenuBarHolder().isLocked();
        boolean actionsEnabled = clearCachedPosition && !locked && getContext().getMenuBarHolder().isRecording();
        exportAction.setEnabled(actionsEnabled);
        propertiesAction.setEnabled(actionsEnabled);
    }

    /**
     * In tree mode the selected row is mapped to its tree path and the item of its last node, and
     * a null path gives null. In table mode a row of -1 also gives null, and any other row is read
     * from the table model.
     */
    protected HeapItem getSelectedObject() {
        HeapItem selectedObject = null;

        if (isTreeMode()) {
            SingleColumnTable treeTable = getTreeTable();
            TreePath treePath = treeTable.getPathForRow(treeTable.getSelectedRow());
            if (treePath == null) {
                selectedObject = null;
            }
            else {
                ItemTreeNode treeNode = (ItemTreeNode)treePath.getLastPathComponent();
                selectedObject = treeNode.getItem();
            }
        }
        else {
            JTable table = getTable();
            int row = table.getSelectedRow();
            if (row >= 0) {
                selectedObject = (HeapItem)((AggregationTableModel)getTableModel()).getObjectAt(row);
            }
        }

        return selectedObject;
    }

    public ConfigNode getSelectedModel() {
        return getContext().getSession().getSelection();
    }

    /**
     * Rebinds both models to their tables; runs after components are created and after every
     * expand-state change.
     */
    protected void refreshModels() {
        ((AggregationTableModel)getTableModel()).bind(getTable());
        getTreeTableModel().bind(getTreeTable());
    }

    /**
     * The tree's model comes from getModelHolder and is separate from the one getTableModel
     * returns, though both are cast to AggregationTableModel.
     */
    private AggregationTableModel getTreeTableModel() {
        return (AggregationTableModel)getModelHolder().getModel();
    }

    protected String getNodeKindName() {
        return "classes";
    }

    protected boolean isSortable() {
        return true;
    }

    protected MemoryView getPanelContext() {
        return (MemoryView)getHostView();
    }

    /**
     * Adds the display name of the level selected in the box to the summary entries.
     */
    protected void addSummaryItems(List<MenuEntry> summaryItems) {
        super.addSummaryItems(summaryItems);

        AggregationSettings aggregationLevel = aggregationLevelBox.getSelectedLevel();
        summaryItems.add(new MenuEntry("Aggregation level", aggregationLevel.getDisplayName(), null));
    }

    /**
     * Switches only the first sort action whose column equals the model index of the table model's
     * column; the loop stops there.
     */
    private void setTreeRowEnabled(boolean enabled) {
        for (SortAction sortAction : getSortActions()) {
            if (sortAction.getColumn() == ((AggregationTableModel)getTableModel()).getColumn().getModelIndex()) {
                sortAction.setEnabled(enabled);
                break;
            }
        }
    }

    /**
     * Tree mode follows the combo box selection, not the card being shown.
     */
    private boolean isTreeMode() {
        return getAggregationLevel() == AggregationSettings.TREE;
    }
}
