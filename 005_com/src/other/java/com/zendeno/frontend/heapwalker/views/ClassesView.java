/*
 * Shows heap classes in a table that switches between a flat list and a package tree, depending on
 * the aggregation level picked in the view selector. Loading runs from reload or the
 * retained-sizes link through onProgressTick to the section's classes provider, and then into
 * showResult. showResult groups the entries with ItemGroup.groupItems and fills the tree model or
 * the flat data model. The inner ClassesTableController builds the models and rows, owns the
 * filter panel, and hands table selections back through applySelection, which stores
 * selectedObjects and recomputes action states. Code that changes the selector must set
 * updatingSelection around the change, or the selector's listener reloads and clears the
 * selection.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.jidesoft.grid.Row;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.InstanceStats;
import com.zendeno.core.model.ItemGroup;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ItemListResult;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.components.display.grid.ColumnsTable;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.ui.tree.icon.IconTreeNode;
import com.zendeno.frontend.ui.tree.icon.PrimaryIconNode;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.description.InspectionDescription;
import com.zendeno.frontend.views.heapwalker.state.IndexedNameState;
import com.zendeno.frontend.views.heapwalker.state.SelectionState;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.allocation.table.AllocationClassesTable;
import com.zendeno.frontend.allocation.table.AllocationColumnsTable;
import com.zendeno.frontend.allocation.table.ClassFilterPanel;
import com.zendeno.frontend.allocation.table.action.GroupByClassLoaderAction;
import com.zendeno.frontend.allocation.table.action.ShowInstancesAction;
import com.zendeno.frontend.allocation.table.action.UseRetainedObjectsAction;
import com.zendeno.frontend.allocation.table.action.UseSelectedClassObjectsAction;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.ViewSettings;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ClassesView extends NestedViewContainer implements ItemGroup.TableModelFactory, ColumnDataSource {
    /**
     * Component name given to the retained-sizes link in initButtons.
     */
    public static final String RETAINED_SIZES_COMPONENT_NAME = "calculateRetainedClassSizes";
    public static final String CLASSES_COMPONENT_NAME = "classes";

    /**
     * updateActionStates enables this and classObjectsAction only for a single selection that is
     * not a group; the table selection listener can also switch both on.
     */
    private ShowSourceAction instancesAction;
    private ShowBytecodeAction classObjectsAction;
    private ShowInstancesAction defaultAction;
    /**
     * Classes last passed to applySelection, or null when the controller reported no selection;
     * canUse looks at its first element.
     */
    private ClassData[] selectedObjects;
    private UseRetainedObjectsAction retainedObjectsAction;
    private GroupByClassLoaderAction groupingPanel;
    private AggregationLevelComboBox viewSelector;
    /**
     * True while code, not the user, changes the view selector; the selector's listener skips its
     * reload and selection clearing while it is set.
     */
    private boolean updatingSelection;
    private UseSelectedClassObjectsAction selectedClassesAction;
    private HyperlinkButton calculateRetainedSizesLink;

    public ClassesView(ProfileView profileView) {
        super(profileView);
    }

    @Override
    protected AbstractNestedTableView createView() {
        return createClassesView();
    }

    protected ClassesTableController createClassesView() {
        return new ClassesTableController(getSection());
    }

    public ClassData[] createHeader() {
        return selectedObjects;
    }

    /**
     * In the flat view the selected-classes action needs at least one selected row whose class has
     * a class object in the session; in package view that check is skipped. The retained-objects
     * action follows flag alone.
     */
    public void setUseEnabled(boolean flag) {
        super.setUseEnabled(flag);
        boolean flag2;
        if (!isPackageView()) {
            flag2 = false;
            int[] rows = getTable().getSelectedRows();
            SessionPanel panel = getProfileView().getSection().getSessionPanel();
            for (int row : rows) {
                ClassData classOrArrayKey = (ClassData) getDataModel().getRow(row);
                if (classOrArrayKey.hasClassObject(panel)) {
                    flag2 = true;
                    break;
                }
            }
        }
        else {
            flag2 = true;
        }
        selectedClassesAction.setEnabled(flag && flag2);
        retainedObjectsAction.setEnabled(flag);
    }

    public void updateEnabled(boolean flag) {
        super.updateEnabled(flag);
        viewSelector.setEnabled(flag);
        calculateRetainedSizesLink.setEnabled(flag);
        // The grouping toggle stays disabled even when flag is true if isGroupingSupported is
        // false.
        groupingPanel.setEnabled(flag && isGroupingSupported());
    }

    /**
     * Grouping by class loader is offered unless the current selection step is an inspection that
     * already groups instances or classes by loader.
     */
    private boolean isGroupingSupported() {
        SelectionStep selectionStep = getProfileView().getSection().getSelectionStep();
        if (selectionStep instanceof InspectionDescription) {
            InspectionType t = ((InspectionDescription) selectionStep).getInspection().getType();
            if (t == InspectionType.GROUP_INSTANCES_BY_LOADER || t == InspectionType.GROUP_CLASSES_BY_LOADER) {
                return false;
            }
        }
        return true;
    }

    public AggregationLevel getActionName() {
        return viewSelector.getSelectedLevel();
    }

    /**
     * The controller handles the change only when flag is set, but the selector always goes back
     * to the flat table, with no reload, because showTableView suppresses the listener.
     */
    @Override
    public void onDataChanged(boolean flag) {
        super.onDataChanged(flag);
        if (flag) {
            ((ClassesTableController) getView()).handleDataChanged();
        }
        showTableView();
    }

    /**
     * Table controller for this view: builds the flat and tree models and the rows, owns the
     * filter panel, and forwards selection, export and action updates to the enclosing
     * ClassesView.
     */
    public class ClassesTableController extends AbstractNestedTableView implements Executable {

        /**
         * Set from ItemListResult.isFlag in showResult; while true the retained-sizes link stays
         * hidden.
         */
        private boolean loadingSelection;
        private ClassFilterPanel totalsPanel;

        private ClassesTableController(HeapWalkerSection heapWalkerSection) {
            super(ClassesView.this, heapWalkerSection, false);
            applyTitle(HeapWalkerMessages.getString("heap.walker.classes.view.title"));
        }

        @Override
        public boolean hasTotalLineTable() {
            return true;
        }

        /**
         * The filter text is stored in the state next to the base selection, so the state must be
         * an IndexedNameState (see createState).
         */
        public void saveSelection(SelectionState selectionState) {
            super.saveSelection(selectionState);
            ((IndexedNameState) selectionState).setName(totalsPanel.getFilter().getText());
        }

        /**
         * A null state clears the filter text; otherwise the saved text is restored. Either way
         * this happens before the base selection restore.
         */
        public void restoreSelection(SelectionState viewSelection) {
            if (viewSelection != null) {
                totalsPanel.setFilterText(((IndexedNameState) viewSelection).getName());
            } else {
                totalsPanel.setFilterText("");
            }
            super.restoreSelection(viewSelection);
        }

        public ClassFilterPanel getTotalsPanel() {
            return totalsPanel;
        }

        public ShowSourceAction createRootElement() {
            return instancesAction;
        }

        public ShowBytecodeAction getClassObjectsAction() {
            return classObjectsAction;
        }

        public void updateActions() {
            super.updateActions();
            ClassesView.this.updateActionStates();
        }

        @Override
        protected void addToolbar(MenuBuilder builder) {
            super.addToolbar(builder);
            builder.addAction(instancesAction, MenuBuilder.PRIORITY_MEDIUM);
            builder.addAction(classObjectsAction, MenuBuilder.PRIORITY_MEDIUM);
            builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        }

        /**
         * The flat and tree models are both AllocationClassesTable and differ only in the boolean
         * passed here (false) and in createTreeModel (true).
         */
        protected AllocationClassesTable createFlatModel() {
            return new AllocationClassesTable(this, false);
        }

        protected void fillModel(AllocationClassesTable model, List<? extends InstanceStats> objects) {
            super.fillModel(model, objects);
        }

        protected AllocationClassesTable createTreeModel() {
            return new AllocationClassesTable(this, true);
        }

        @Override
        public ViewSettings getViewSettings() {
            return getSettings().getViewSettings();
        }

        @Override
        protected ColumnsTable createContextMenu() {
            return new AllocationColumnsTable(this);
        }

        /**
         * The outer view's parameters are added ahead of the base export headers.
         */
        @Override
        protected void addExportHeaders(List selection) {
            ClassesView.this.addParameters(selection);
            super.addExportHeaders(selection);
        }

        /**
         * Base output is written first and the outer view appends its own; the method returns true
         * whatever the base call returned.
         */
        @Override
        protected synchronized boolean writeSelection(PrintWriter writer, File file) {
            super.writeSelection(writer, file);
            ClassesView.this.writeSelection(writer, file);
            return true;
        }

        @Override
        public boolean isMultiSelectEnabled() {
            return true;
        }

        /**
         * Any non-null array, even an empty one, installs the fourth tab as the use action, while
         * null clears it. The return value is true only for a non-empty selection, e.g. an array
         * of two classes gives true and an empty array gives false.
         */
        @Override
        public boolean applySelection(Object[] selection) {
            boolean flag = selection != null && selection.length > 0;
            ClassesView.this.selectedObjects = (ClassData[]) selection;
            if (selection != null)
                ClassesView.this.setUseAction(ClassesView.this.getProfileView().getFourthTab());
            else
                ClassesView.this.setUseAction(null);
            ClassesView.this.updateActionStates();
            return flag;
        }

        @Override
        protected void initTable() {
            super.initTable();

            // initLayout and setupListeners both use totalsPanel, so it has to exist by the time
            // they run.
            totalsPanel = new ClassFilterPanel(ClassesView.this.getProfileView().getSection());
        }

        @Override
        protected void initLayout() {
            super.initLayout();

            getContentPanel().add(totalsPanel, "South");
        }

        @Override
        protected void setupListeners() {
            super.setupListeners();

            JTable table = getTable();
            // This listener only ever turns the two actions on, once a row is selected;
            // updateActionStates is what turns them off again.
            table.getSelectionModel().addListSelectionListener(evt -> {
                if (!instancesAction.isEnabled() && table.getSelectedRow() > -1) {
                    instancesAction.setEnabled(true);
                    classObjectsAction.setEnabled(true);
                }
            });

            totalsPanel.setFilter(this);
        }

        /**
         * Wraps the class in an IconTreeNode. For an ItemGroup such as a package, each row of the
         * group's own table model becomes a PrimaryIconNode child, so a package node lists its
         * classes.
         */
        protected Row createRow(Object obj, AllocationClassesTable model) {
            ClassData classOrArrayKey = (ClassData) obj;
            ExpandableRow2 row = new IconTreeNode(classOrArrayKey, model);
            if (classOrArrayKey instanceof ItemGroup) {
                AllocationClassesTable childModel = (AllocationClassesTable) ((ItemGroup) classOrArrayKey).getTableModel();
                for (Iterator it = childModel.getRows().iterator(); it.hasNext(); ) {
                    ClassData key = (ClassData) it.next();
                    row.addChild(new PrimaryIconNode(key, childModel));
                }
            }
            return row;
        }

        @Override
        protected Object[] getPathAt(int row) {
            return new ClassData[row];
        }

        /**
         * The tree table is used only at package aggregation; every other level uses the flat
         * table.
         */
        @Override
        protected boolean usesTreeTable() {
            return ClassesView.this.isPackageView();
        }

        public ClassesView getOwner() {
            return ClassesView.this;
        }

        public boolean isLoadingSelection() {
            return loadingSelection;
        }

        @Override
        public void execute2() {
            ClassesView.this.reload();
        }

        @Override
        public void onClose() {
            super.onClose();
            totalsPanel.dispose();
        }

        /**
         * createModel3 supplies the tree model and createModel the flat one; these untyped
         * overrides only cast and delegate to the AllocationClassesTable versions.
         */
        @Override
        protected SortableTableModel2 createModel3() {
            return createTreeModel();
        }

        @Override
        protected Row createRow(Object row, SortableTableModel2 model) {
            return createRow(row, (AllocationClassesTable) model);
        }

        @Override
        protected void fillModel(SortableTableModel2 treeModel, List rows) {
            fillModel((AllocationClassesTable) treeModel, rows);
        }

        @Override
        protected SortableTableModel2 createModel() {
            return createFlatModel();
        }
    }

    /**
     * Returns the key of the lead selected row. In package view this is the class key of the tree
     * row, or null if there is none. In the flat view it is the data-model row when the selected
     * index is 0 or more.
     */
    protected ClassOrArrayKey getExportSettings() {
        ClassOrArrayKey n = null;
        if (isPackageView()) {
            TreeDataTable treeTable = getTableModel();
            IconTreeNode row = (IconTreeNode) treeTable.getRowAt(treeTable.getSelectedRow());
            if (row != null)
                n = row.getClassKey();
        } else {
            int row = getTable().getSelectedRow();
            if (row >= 0) {
                n = (ClassOrArrayKey) getDataModel().getRow(row);
            }
        }
        return n;
    }

    /**
     * Counts selected rows in whichever table the current aggregation level uses.
     */
    protected boolean hasMultipleSelection() {
        return (isPackageView() ? getTableModel() : getTable()).getSelectedRowCount() > 1;
    }

    public SessionConfig2 getDataType() {
        return ((FrontendContext) getProfileView().getSection().getContext()).getSessionConf();
    }

    /**
     * Returns the display name of the lead selected class as resolved through the session panel,
     * or null when nothing is selected.
     */
    public String getKey() {
        ClassOrArrayKey selectedKey = getExportSettings();
        if (selectedKey == null) {
            return null;
        }
        return selectedKey.getName(getProfileView().getSection().getSessionPanel());
    }

    public String getDisplayName() {
        return null;
    }

    public String getTooltip() {
        return null;
    }

    @Override
    public TableModel createTableModel(List rows) {
        return createClassesModel(rows);
    }

    /**
     * Switches the selector to index 1 without triggering a reload, then applies the selection and
     * installs this view's own action as the use action.
     */
    public void showObjects(ClassData[] selectedClasses) {
        // suppress the reload triggered by the view selector's listener
        updatingSelection = true;
        viewSelector.setSelectedIndex(1);
        updatingSelection = false;

        ((ClassesTableController) getView()).applySelection(selectedClasses);

        setUseAction(getViewAction());
        refreshUseAction();
    }

    public UseSelectedClassObjectsAction getSelectedClassesAction() {
        return selectedClassesAction;
    }

    public UseRetainedObjectsAction getRetainedObjectsAction() {
        return retainedObjectsAction;
    }

    /**
     * Shows the flat table first, so rows are read from the flat data model. Each row is compared
     * with every resolved key. For example, rows [A, B, C] and keys [B] collect [B], select row 1
     * and return true. When nothing matches, it returns false and the stored selection and use
     * action are left as they were.
     */
    public boolean selectObjects(ClassOrArrayKey[] classObjects) {
        showTableView();

        ClassOrArrayKey[] checkedClassObjects = resolveClassObjects(classObjects);

        // select class objects in table
        SortableTableModel2 model = getDataModel();
        int rowCount = model.getRowCount();
        List<ClassData> selectedClassDatas = new ArrayList<>();
        for (int row = 0; row < rowCount; row++) {
            ClassData classData = (ClassData) model.getRow(row);
            for (ClassOrArrayKey classObj : checkedClassObjects) {
                if (classData.equals(classObj)) {
                    selectedClassDatas.add(classData);
                    getTable().getSelectionModel().setSelectionInterval(row, row);
                }
            }
        }
        if (selectedClassDatas.size() == 0) {
            return false;
        }

        ((ClassesTableController) getView()).applySelection(selectedClassDatas.toArray(new ClassData[0]));
        setUseAction(getViewAction());
        refreshUseAction();

        return true;
    }

    /**
     * Copies the keys, replacing any instance key whose class is java.lang.Class with a CLASS-type
     * key, so the matching in selectObjects can find it. Keys of other types are kept as they are.
     */
    private ClassOrArrayKey[] resolveClassObjects(ClassOrArrayKey[] classObjects) {
        ClassOrArrayKey[] checkedClassObjects = new ClassOrArrayKey[classObjects.length];
        for (int i = 0; i < classObjects.length; i++) {
            checkedClassObjects[i] = classObjects[i];
            if (classObjects[i].getType() == HeapObjectType.INSTANCE) {
                ClassInfo classInfo = getSection().getContext().getClassRepository().getClassDesc(classObjects[i].getClassId());
                if (classInfo != null && "java.lang.Class".equals(classInfo.getClassName())) {
                    // we've got a java.lang.Class instance, change the selection to java.lang.Class
                    checkedClassObjects[i] = new ClassOrArrayKey(HeapObjectType.CLASS, 0L);
                }
            }
        }
        return checkedClassObjects;
    }

    /**
     * Selects index 0, the flat table, with the listener suppressed, so no reload or selection
     * clearing happens.
     */
    public void showTableView() {
        updatingSelection = true;
        viewSelector.setSelectedIndex(0);
        updatingSelection = false;
    }

    /**
     * createTableModel, the ItemGroup.TableModelFactory hook, delegates here to build each group's
     * flat child model. createRow later reads that model's rows.
     */
    public AllocationClassesTable createClassesModel(List<ClassData> classes) {
        ClassesTableController view = (ClassesTableController) getView();
        AllocationClassesTable model = view.createFlatModel();
        view.fillModel(model, classes);
        return model;
    }

    public StepMarker createState() {
        return new IndexedNameState();
    }

    protected void createActions() {
        super.createActions();

        // The default action shows instances, and getInstancesAction returns this same object.
        defaultAction = new ShowInstancesAction(this);
        FrontendContext context = (FrontendContext) getProfileView().getSection().getContext();
        instancesAction = new ShowSourceAction(context, this);
        classObjectsAction = new ShowBytecodeAction(context, this);
        selectedClassesAction = new UseSelectedClassObjectsAction(this);
        retainedObjectsAction = new UseRetainedObjectsAction(this);
        groupingPanel = new GroupByClassLoaderAction(this);
    }

    protected void initButtons() {
        super.initButtons();
        viewSelector = new AggregationLevelComboBox(false);
        // The link disables itself and then loads classes with true passed to loadClasses, whereas
        // reload passes false. showResult decides afterwards whether the link stays visible.
        calculateRetainedSizesLink = new HyperlinkButton(HeapWalkerMessages.getString("calculate.retained.sizes.link.label"), new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                calculateRetainedSizesLink.setEnabled(false);
                onProgressTick(true);
            }
        });
        calculateRetainedSizesLink.setName(RETAINED_SIZES_COMPONENT_NAME);
    }

    /**
     * The aggregation selector comes before the base buttons and the class-loader grouping toggle
     * after them.
     */
    protected void addButtons(Box box) {
        box.add(viewSelector);
        super.addButtons(box);
        box.add(groupingPanel.createToolbarButton());
    }

    protected void addExtraButtons(Box box) {
        super.addExtraButtons(box);
        box.add(calculateRetainedSizesLink);
    }

    protected void initListeners() {
        super.initListeners();
        // Only a user change gets through. It reloads for the new level and clears the selection
        // in the table that level uses.
        viewSelector.addActionListener(evt -> {
            if (!updatingSelection) {
                reload();
                if (isPackageView()) {
                    getTableModel().clearSelection();
                } else {
                    getTable().clearSelection();
                }
            }
        });
    }

    /**
     * Records the selector index in the step marker so onRefresh can restore the same aggregation
     * level.
     */
    public void onSelectionChanged(StepMarker stepMarker) {
        super.onSelectionChanged(stepMarker);
        ((IndexedNameState) stepMarker).setIndex(viewSelector.getSelectedIndex());
    }

    /**
     * The saved index is restored with the listener suppressed, so the explicit reload below runs
     * only once.
     */
    public void onRefresh(StepMarker stepMarker) {
        if (stepMarker != null) {
            IndexedNameState indexedNameState = (IndexedNameState) stepMarker;
            updatingSelection = true;
            viewSelector.setSelectedIndex(indexedNameState.getIndex());
            updatingSelection = false;
        }
        reload();
        super.onRefresh(stepMarker);
    }

    public void showSettingsTab() {
        getProfileView().showSettings(HeapWalkerSettingsPanel.SettingsTab.CLASSES);
    }

    public void onEvent(SettingsChangeEvent settingsChangeEvent) {
        ((ClassesTableController) getView()).refreshSettings();
    }

    protected ViewAction getViewAction() {
        return getProfileView().getClassesViewAction();
    }

    protected Action getDefaultAction() {
        return defaultAction;
    }

    public ShowInstancesAction getInstancesAction() {
        return defaultAction;
    }

    /**
     * Using the selection is refused only in package view when the first selected object is a
     * group.
     */
    protected boolean canUse() {
        return !isPackageView()
                || selectedObjects == null
                || !(selectedObjects[0] instanceof ItemGroup);
    }

    public synchronized void reload() {
        onProgressTick(false);
    }

    /**
     * Any result from the provider goes straight to showResult, including null, which disables the
     * controls.
     */
    private void onProgressTick(boolean forceResize) {
        showResult(getProfileView().getSection().getClassesProvider().loadClasses(forceResize));
    }

    /**
     * A null result disables the controls. Otherwise the entries are grouped for the current
     * aggregation level, both models get updateGroupAction, and the grouped list goes into the
     * tree model at package level or into the flat data model otherwise. At package level the
     * controller also reloads its rows with -1.
     */
    public synchronized void showResult(ItemListResult itemListResult) {
        refreshContent();
        if (itemListResult != null) {
            // Kept on the controller for isLoadingSelection and used below to hide the
            // retained-sizes link.
            boolean loadingSelection = itemListResult.isFlag();

            ((ClassesTableController) getView()).loadingSelection = loadingSelection;

            updateEnabled(true);

            AggregationLevel actionName = getActionName();
            List classes = itemListResult.getEntries();
            if (classes != null) {
                // compute class groups
                classes = ItemGroup.groupItems(new ArrayList(classes), actionName, getProfileView().getSection()
                        .getSessionPanel(), this);
            }

            ((AllocationClassesTable) getClassesModel()).updateGroupAction();
            ((AllocationClassesTable) getDataModel()).updateGroupAction();

            AllocationClassesTable classesTableModel;
            if (isPackageView()) {
                classesTableModel = (AllocationClassesTable) getClassesModel();
            } else {
                classesTableModel = (AllocationClassesTable) getDataModel();
            }

            // The link is shown only when loadingSelection is false and the section supports
            // retained sizes.
            calculateRetainedSizesLink.setVisible(!loadingSelection && getProfileView().getSection().supportsRetainedSizes());

            classesTableModel.setRows(classes);

            if (actionName == AggregationLevel.PACKAGE) {
                applyTitle("treeTable");
                ((ClassesTableController) getView()).reloadRows(classes, -1);
            } else {
                applyTitle("table");
            }
        } else {
            updateEnabled(false);
        }
    }

    /**
     * The two actions are enabled only for exactly one selected row that is not a group. For
     * example, two selected classes, or one selected package, disable both.
     */
    private void updateActionStates() {
        ClassOrArrayKey selected = getExportSettings();
        boolean key = selected != null && !(selected instanceof ItemGroup);
        boolean hasMultiSel = hasMultipleSelection();
        instancesAction.setEnabled(key && !hasMultiSel);
        classObjectsAction.setEnabled(key && !hasMultiSel);
    }

    /**
     * The first item reuses the use button's action with its own label; the other two come from
     * the selected-classes and retained-objects actions.
     */
    protected DefaultPopupMenu createMenuModel() {
        DefaultPopupMenu contextMenu = new DefaultPopupMenu();

        JMenuItem classMenuItem = new JMenuItem(getUseButton().getAction());
        classMenuItem.setText(HeapWalkerMessages.getString("selected.instances.label"));
        contextMenu.add(classMenuItem);

        JMenuItem selectedClassMenuItem = selectedClassesAction.createMenuItem();
        selectedClassMenuItem.setText(HeapWalkerMessages.getString("selected.java.lang.class.objects.label"));
        contextMenu.add(selectedClassMenuItem);

        JMenuItem useRetainedMenuItem = retainedObjectsAction.createMenuItem();
        useRetainedMenuItem.setText(HeapWalkerMessages.getString("retained.objects.label"));
        contextMenu.add(useRetainedMenuItem);

        return contextMenu;
    }

    /**
     * The tree model of the detail model, which showResult fills at package level.
     */
    private SortableTableModel2 getClassesModel() {
        return getDetailModel().getTreeModel();
    }

    protected boolean isPackageView() {
        return getActionName() == AggregationLevel.PACKAGE;
    }
}
