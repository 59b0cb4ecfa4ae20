/*
 * Lists the heap snapshot's classes in a flat table, or grouped by package in a tree table, and
 * drives the actions that open instances, java.lang.Class objects, retained objects, source and
 * bytecode for the selection. refreshData asks the session's object loader for classes, with
 * retained sizes only on request. updateFromResult then groups the entries by the selector's
 * aggregation level, fills the matching model and switches the card. The inner ClassesPanel builds
 * models and rows, hosts the class filter and writes result objects into selectedObjects, which
 * drive action enabling. updatingSelection marks changes made by code to the aggregation selector,
 * so its listener does not reload.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ObjectListResponse;
import com.zendeno.core.util.classes.lookup.ClassLookup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.heapwalker.HeapWalkerContext;
import com.zendeno.frontend.heapwalker.model.rows.ChildRow;
import com.zendeno.frontend.heapwalker.model.rows.ObjectRow;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.views.details.InspectionTask;
import com.zendeno.frontend.heapwalker.view.main.HeapWalkerView;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.inspection.view.ClassFilterPanel;
import com.zendeno.frontend.inspection.view.FilteredInspectionPage;
import com.zendeno.frontend.inspection.view.InspectionToolbarPanel;
import com.zendeno.frontend.inspection.view.action.GroupByClassLoaderAction;
import com.zendeno.frontend.inspection.view.action.OpenObjectSetAction;
import com.zendeno.frontend.inspection.view.action.UseRetainedObjectsAction;
import com.zendeno.frontend.inspection.view.action.UseSelectedClassesAction;
import com.zendeno.frontend.heapwalker.view.panels.grouping.GroupingMode;
import com.zendeno.frontend.heapwalker.view.state.ClassesSelection;
import com.zendeno.frontend.heapwalker.view.state.RowState;
import com.zendeno.frontend.ui.widgets.AggregationSelector;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableItemInfo;
import com.zendeno.frontend.table.TreeRow;
import com.zendeno.frontend.table.TreeTableView;
import com.zendeno.frontend.actions2.ShowBytecodeAction;
import com.zendeno.frontend.actions2.ShowSourceAction;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.ViewSettingsBase;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ClassesView extends TableViewBase implements ItemGroup.TableModelFactory, TableItemInfo {

    public static final String classesName = "classes";
    public static final String calculateRetainedSizesName = "calculateRetainedClassSizes";

    private ShowSourceAction instancesAction;
    private ShowBytecodeAction classesAction;
    private OpenObjectSetAction tableAction;
    private UseRetainedObjectsAction retainedAction;
    private UseSelectedClassesAction classObjectsAction;
    private GroupByClassLoaderAction sizeAction;
    private AggregationSelector viewSelector;
    /**
     * Classes last handed over by ClassesPanel.setResultObjects, null when there are none;
     * isSelectable inspects only its first element.
     */
    private ClassRef[] selectedObjects;
    /**
     * True only while code sets viewSelector itself; the selector listener skips its refresh then,
     * which keeps restoreState, setResultObjects and clearSelection3 from reloading.
     */
    private boolean updatingSelection;
    private ActionButton calculateRetainedAction;

    public ClassesView(HeapWalkerView heapWalkerView) {
        super(heapWalkerView);
    }

    public ClassRef[] getSelectedObjects() {
        return selectedObjects;
    }

    @Override
    public void setSelectedState(boolean selected) {
        super.setSelectedState(selected);
        // In the package view the class-object action follows selected alone; only the flat class
        // view checks the rows.
        boolean enabled = true;
        if (!isPackageView()) {
            enabled = false;
            int[] rows = getTable().getSelectedRows();
            ClassLookup classLookup = getHeapWalkerView().getSessionPanel().getClassInfo().getLookup();
            for (int r : rows) {
                // The cast relies on the flat list model holding ClassRef rows whenever the
                // package view is off.
                ClassRef classRef = (ClassRef)getListModel().getRowObject(r);
                if (classRef.hasClassObject(classLookup)) {
                    enabled = true;
                    // One row with a class object is enough: with three rows selected where only
                    // the second has one, the action is still enabled.
                    break;
                }
            }
        }
        classObjectsAction.setEnabled(selected && enabled);
        retainedAction.setEnabled(selected);
    }

    @Override
    public void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
        viewSelector.setEnabled(enabled);
        calculateRetainedAction.setEnabled(enabled);
        // Grouping by class loader also needs isGroupingAllowed, so it stays disabled while the
        // current inspection already groups by class loader.
        sizeAction.setEnabled(enabled && isGroupingAllowed());
    }

    private boolean isGroupingAllowed() {
        SelectionStep selection = getHeapWalkerView().getSessionPanel().getSelectionStep();
        // Any selection step that is not an InspectionTask, including null, allows grouping.
        if (selection instanceof InspectionTask) {
            if (((InspectionTask)selection).getInspection().getGrouping() == GroupingMode.CLASS_LOADER_GROUPING) {
                return false;
            }
        }
        return  true;
    }

    public AggregationLevel getViewType() {
        return viewSelector.getAggregationLevel();
    }

    @Override
    public void setActiveState(boolean active) {
        super.setActiveState(active);
        if (active) {
            // On activation the panel is told it is shown; the selector reset and the grouping
            // flag below run on deactivation too.
            ClassesPanel classesPanel = (ClassesPanel)getResultPanel();
            classesPanel.onShow();
        }
        clearSelection3();
        // Grouping in the selector is offered only when the view options are not restricted.
        viewSelector.setGroupingEnabled(!getViewOptions().isRestricted());
    }

    @Override
    public TableModel createTableModel(ArrayList<ClassRef> classRefs) {
        ClassesPanel classesPanel = (ClassesPanel)getResultPanel();
        FilteredInspectionPage table = classesPanel.createTable();
        classesPanel.fillTable(table, classRefs);
        return table;
    }

    @Override
    public HeapSelection createViewState() {
        return new ClassesSelection();
    }

    @Override
    public void saveState(HeapSelection state) {
        super.saveState(state);
        // The cast holds for states made by createViewState, which always returns a
        // ClassesSelection.
        ClassesSelection currentState = (ClassesSelection)state;
        currentState.setAggregationIndex(viewSelector.getSelectedIndex());
    }

    @Override
    public void restoreState(HeapSelection state) {
        if (state != null) {
            ClassesSelection viewState = (ClassesSelection)state;
            // The flag keeps the selector listener from reloading; refreshView below then reloads
            // once for the restored level, before the superclass restores the rest.
            updatingSelection = true;
            viewSelector.setSelectedIndex(viewState.getAggregationIndex());
            updatingSelection = false;
        }
        refreshView();
        super.restoreState(state);
    }

    @Override
    public void activateSection() {
        getHeapWalkerView().getSessionPanel().getSettingsPanel().showSection(HeapWalkerSettings.Section.CLASSES);
    }

    @Override
    public void onFilterEvent(FilterEvent event) {
        ClassesPanel classesPanel = (ClassesPanel)getResultPanel();
        classesPanel.refreshFilter();
    }

    /**
     * Only the first entry of selectedObjects is checked, and a null array counts as selectable.
     */
    @Override
    protected boolean isSelectable() {
        // if its the package view and a package entry is selected, no action should be available
        return !isPackageView() || selectedObjects == null || !(selectedObjects[0] instanceof ItemGroup);
    }

    @Override
    public synchronized void refreshView() {
        // Retained sizes are computed only when the calculate button calls refreshData(true).
        refreshData(false);
    }

    private void refreshData(boolean refreshRetained) {
        updateFromResult(getHeapWalkerView().getSessionPanel().getObjectLoader().loadClasses(refreshRetained));
    }

    public synchronized void updateFromResult(ObjectListResponse response) {
        // The view is reset first; a null response then only disables the controls and leaves the
        // models empty.
        resetView();
        if (response != null) {
            boolean capped = response.isCapped();
            ((ClassesPanel)getResultPanel()).capped = capped;
            // Enabling here also re-enables the calculate button that its click disabled.
            setEnabledState(true);
            AggregationLevel aggregationLevel = getViewType();
            ArrayList entries = response.getEntries();
            if (entries != null) {
                // Grouping works on a copy of the entry list; at PACKAGE level, for example,
                // classes come back under package group entries whose children fill a model built
                // by createTableModel.
                entries = ItemGroup.groupItems(new ArrayList(entries), aggregationLevel, getHeapWalkerView().getSessionPanel().getClassInfo().getLookup(), this);
            }
            ((FilteredInspectionPage)getTreeTableModel()).clearRows();
            ((FilteredInspectionPage)getListModel()).clearRows();
            FilteredInspectionPage table;
            // isPackageView reads the same selector level as aggregationLevel, so the model chosen
            // here always matches the card shown below.
            if (isPackageView()) {
                table = (FilteredInspectionPage)getTreeTableModel();
            } else{
                table = (FilteredInspectionPage)getListModel();
            }
            calculateRetainedAction.setVisible(!capped && getHeapWalkerView().getSessionPanel().hasRetainedSizes());
            table.setRows(entries);
            if(aggregationLevel == AggregationLevel.PACKAGE){
                // The tree card also passes the grouped entries to the panel as tree rows.
                showCard("treeTable");
                ((ClassesPanel)getResultPanel()).setTreeRows(entries, -1);
            } else{
                showCard("table");
            }
        } else {
            setEnabledState(false);
        }
    }

    private SortableTableModel getTreeTableModel() {
        return getTreeTableHolder().getSortableModel();
    }

    protected ClassItem getSelectedObject() {
        // Reads the lead selected row of whichever table is active; the result is null when
        // nothing is selected, and in the package view it can be an ItemGroup for a package row.
        ClassItem selectedObject = null;
        if (isPackageView()) {
            TreeTableView treeTableView = getTreeTable();
            ObjectRow entry = (ObjectRow)treeTableView.getRowAt(treeTableView.getSelectedRow());
            if (entry != null) {
                selectedObject = entry.getObject();
            }
        } else {
            int selectedRow = getTable().getSelectedRow();
            if(selectedRow >= 0){
                selectedObject = (ClassItem)getListModel().getRowObject(selectedRow);
            }
        }
        return selectedObject;
    }

    protected boolean hasMultipleSelection() {
        // Counts the selection in the table that matches the current aggregation level.
        return (isPackageView() ? getTreeTable() : getTable()).getSelectedRowCount() > 1;
    }

    // ----------------------------- TableItemInfo  -----------------------------

    @Override
    public SessionConfig getValue() {
        // The owner window must be a SessionFrame, otherwise the cast throws a ClassCastException.
        SessionFrame sessionFrame = (SessionFrame)getHeapWalkerView().getSessionPanel().getOwnerWindow();
        return sessionFrame.getSessionConf();
    }

    @Override
    public String getLabel() {
        ClassItem selectedObject = getSelectedObject();
        if (selectedObject == null) {
            return null;
        }
        // The name is resolved through the session's class lookup, not taken from the row.
        return selectedObject.getName(getHeapWalkerView().getSessionPanel().getClassInfo().getLookup());
    }

    @Override
    public String getDescription2() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    public void setResultObjects(ClassRef[] resultObjects) {
        // Selects the selector's second entry without a reload, then hands the classes to the
        // panel and refreshes the view action and action states.
        updatingSelection = true;
        viewSelector.setSelectedIndex(1);
        updatingSelection = false;
        ((ClassesPanel)getResultPanel()).setResultObjects(resultObjects);
        setViewAction(getViewAction());
        updateActionStates();
    }

    // ----------------------------- View actions -----------------------------

    public UseSelectedClassesAction getClassObjectsAction(){
        return classObjectsAction;
    }

    public  UseRetainedObjectsAction getRetainedAction() {
        return retainedAction;
    }

    public boolean selectObjects(ClassItem[] references) {
        // The selector is reset to index 0 without a reload, so the list model read below keeps
        // its current rows.
        clearSelection3();
        ClassItem[] refs = toClassObjects(references);
        SortableTableModel model = getListModel();
        int rowCount = model.getRowCount();
        ArrayList<ClassRef> list = new ArrayList<ClassRef>();
        for (int i = 0; i < rowCount; i++) {
            ClassRef r = (ClassRef)model.getRowObject(i);
            for (int j = 0; j < refs.length; j++) {
                // A row equal to several references is added once for each match.
                if (r.equals(refs[j])) {
                    list.add(r);
                    // setSelectionInterval replaces the table selection each time, so the table
                    // ends with only the last matching row selected while list collects every
                    // match.
                    getTable().getSelectionModel().setSelectionInterval(i,i);
                }
            }
        }
        // With no match, false is returned and the panel's result objects stay as they were.
        if (list.size() == 0) {
            return false;
        } else {
            ClassesPanel classesPanel = (ClassesPanel)getResultPanel();
            classesPanel.setResultObjects(list.toArray(new ClassRef[list.size()]));
            setViewAction(getViewAction());
            updateActionStates();
            return true;
        }
    }

    // instances of java.lang.Class are replaced by the class entry for java.lang.Class
    private ClassItem[] toClassObjects(ClassItem[] references) {
        // The caller's array is left untouched; entries that are not instances, or whose class
        // data is missing, are copied as they are.
        ClassItem[] references2 = new ClassItem[references.length];
        for (int i = 0; i < references.length; i++) {
            references2[i] = references[i];
            if (references[i].getType() == HeapObjectType.INSTANCE) {
                ClassData classData = getContext().getHeapSnapshot().getClassRegistry().getClassData(references[i].getId());
                if (classData != null && "java.lang.Class".equals(classData.getClassName())) {
                    // Such an instance is replaced by a new CLASS item with id 0L.
                    references2[i] = new ClassItem(HeapObjectType.CLASS, 0L);
                }
            }
        }
        return references2;
    }

    /**
     * Resets the selector to index 0 with the listener held off, so no reload runs.
     */
    public void clearSelection3() {
        updatingSelection = true;
        viewSelector.setSelectedIndex(0);
        updatingSelection = false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        tableAction = new OpenObjectSetAction(this);
        // The source and bytecode actions need the owning SessionFrame; the others only need this
        // view.
        SessionFrame sessionFrame = (SessionFrame)getHeapWalkerView().getSessionPanel().getOwnerWindow();
        instancesAction = new ShowSourceAction(sessionFrame, this);
        classesAction = new ShowBytecodeAction(sessionFrame, this);
        classObjectsAction = new UseSelectedClassesAction(this);
        retainedAction = new UseRetainedObjectsAction(this);
        sizeAction = new GroupByClassLoaderAction(this);
    }

    @Override
    protected void createControls() {
        super.createControls();
        viewSelector = SwingLafUtils.configure(new AggregationSelector(false));
        AbstractAction calcAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Disabled first so it cannot be clicked again during the reload; updateFromResult
                // later sets both its enabled state and its visibility.
                calculateRetainedAction.setEnabled(false);
                refreshData(true);
            }
        };
        calculateRetainedAction = new ActionButton("Calculate estimated retained sizes", calcAction);
        calculateRetainedAction.setName(calculateRetainedSizesName);
    }

    @Override
    protected void addControls(Box box) {
        // The selector comes first in the box, ahead of the superclass controls and the class
        // loader grouping button.
        box.add(viewSelector);
        super.addControls(box);
        box.add(sizeAction.createToolbarButton());
    }

    @Override
    protected void addExtraControls(Box box) {
        super.addExtraControls(box);
        box.add(calculateRetainedAction);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Reloads only on user changes, then clears the selection in whichever table is now
        // active, because old row indexes no longer match the new rows.
        viewSelector.addActionListener(e -> {
            if (!updatingSelection) {
                refreshView();
                if (isPackageView()) {
                    getTreeTable().clearSelection();
                } else {
                    getTable().clearSelection();
                }
            }
        });
    }

    @Override
    protected ViewAction getViewAction() {
        return getHeapWalkerView().getClassesViewAction();
    }

    @Override
    protected Action getDefaultAction() {
        return tableAction;
    }

    public OpenObjectSetAction getTableAction() {
        return tableAction;
    }

    protected ClassesPanel createDataView() {
        return new ClassesPanel(getContext());
    }

    @Override
    protected JPopupMenu createPopupMenu() {
        JPopupMenu popup = new ActionPopupMenu();
        // The first item reuses the default button's action, which is the open-object-set action
        // from getDefaultAction.
        JMenuItem instanceItem = new JMenuItem(getDefaultButton().getAction());
        instanceItem.setText("Selected Instances");
        popup.add(instanceItem);
        JMenuItem classItem = classObjectsAction.createMenuItem();
        classItem.setText("Selected java.lang.Class Objects");
        popup.add(classItem);
        JMenuItem retainedItem = retainedAction.createMenuItem();
        retainedItem.setText("Retained Objects");
        popup.add(retainedItem);
        return popup;
    }

    private void updateActionState() {
        // Source and bytecode need exactly one selected class row that is not a package group;
        // selecting two rows disables both.
        ClassItem selectedObject = getSelectedObject();
        boolean canOpen = selectedObject != null && !(selectedObject instanceof ItemGroup);
        boolean hasMultipleSelection = hasMultipleSelection();
        instancesAction.setEnabled(canOpen && !hasMultipleSelection);
        classesAction.setEnabled(canOpen && !hasMultipleSelection);
    }

    protected boolean isPackageView(){
        return getViewType() == AggregationLevel.PACKAGE;
    }

    @Override
    protected TableResultPanel createDataPanel() {
        return createDataView();
    }

    // ----------------------------- inner classes -----------------------------

    public class ClassesPanel extends TableResultPanel implements UpdateListener {

        /**
         * Set by updateFromResult from the response and returned by hasTreeStructure.
         */
        private boolean capped;
        private ClassFilterPanel filterPanel;

        private ClassesPanel(HeapWalkerContext context){
            super(ClassesView.this, context, false);
            setPanelTitle("Heap Walker - Classes");
        }

        @Override
        protected boolean supportsFilter() {
            return true;
        }

        @Override
        public void restoreRowState(RowState state) {
            // Copies the filter panel's current text into the state after the superclass restore.
            super.restoreRowState(state);
            ClassesSelection currentState = (ClassesSelection)state;
            currentState.setFilterText(filterPanel.commitModelItems().getFilterText());
        }

        @Override
        public void saveRowState(RowState state) {
            // Pushes the state's filter text into the filter panel, or empty text when no state is
            // given, before the superclass saves.
            if (state != null) {
                filterPanel.applyFilterText(((ClassesSelection)state).getFilterText());
            } else {
                filterPanel.applyFilterText("");
            }
            super.saveRowState(state);
        }

        public ClassFilterPanel getFilterPanel() {
            return filterPanel;
        }

        public ShowSourceAction getInstancesAction() {
            return ClassesView.this.instancesAction;
        }
  
        public ShowBytecodeAction getClassesAction() {
            return ClassesView.this.classesAction;
        }
  
        @Override
        public void onActivate() {
            super.onActivate();
            ClassesView.this.updateActionState();
        }
  
        @Override
        protected void addActions(MenuBuilder menu) {
            super.addActions(menu);
            menu.add(ClassesView.this.instancesAction, MenuBuilder.PRIORITY_NORMAL);
            menu.add(ClassesView.this.classesAction, MenuBuilder.PRIORITY_NORMAL);
            menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        }

        protected FilteredInspectionPage createTable() {
            return new FilteredInspectionPage(this, false);
        }

        protected void fillTable(FilteredInspectionPage table, ArrayList<?> objects) {
            super.fillRows(table, objects);
        }

        protected FilteredInspectionPage createTreeTable() {
            return new FilteredInspectionPage(this, true);
        }

        @Override
        public ViewSettingsBase getDataSessionConf() {
            SessionFrame sessionFrame = (SessionFrame)getOwnerWindow();
            return sessionFrame.getSessionConf().getClassViewSettings();
        }

        @Override
        public String getTitleText() {
            return "Classes";
        }

        @Override
        protected ContextMenuBuilder createRowFactory() {
            return new InspectionToolbarPanel(this);
        }

        @Override
        protected void onDataChanged(List list) {
            // The outer view is notified before the superclass handles the change.
            ClassesView.this.onRowsChanged(list);
            super.onDataChanged(list);
        }

        @Override
        protected synchronized boolean exportTo(PrintWriter pw, File outFile){
            // The panel's own export is written first, then the outer view's; true is returned
            // whatever the superclass reports.
            super.exportTo(pw, outFile);
            ClassesView.this.writeExport(pw, outFile);
            return true;
        }

        @Override
        protected boolean supportsExport() {
            return true;
        }

        @Override
        public boolean setResultObjects(Object[] resultObjects) {
            boolean enabled = resultObjects != null;
            // The cast requires an array created as ClassRef[], which createArray provides.
            ClassesView.this.selectedObjects = (ClassRef[])resultObjects;
            if (resultObjects != null) {
                // Non-null results switch the outer view to the references action; null clears the
                // view action.
                ViewAction actions = ClassesView.this.getHeapWalkerView().getReferencesAction();
                ClassesView.this.setViewAction(actions);
            } else {
                ClassesView.this.setViewAction((ViewAction)null);
            }
            ClassesView.this.updateActionState();
            return enabled;
        }

        @Override
        protected void initComponents() {
            super.initComponents();
            filterPanel = new ClassFilterPanel(ClassesView.this.getHeapWalkerView().getSessionPanel());
        }

        @Override
        protected void layoutComponents() {
            super.layoutComponents();
            getContentPanel().add(filterPanel, BorderLayout.SOUTH);
        }

        @Override
        protected void addSelectionListener() {
            super.addSelectionListener();
            final JTable table = getMainTable();
            // This listener only ever enables: once any row is selected it turns source and
            // bytecode on, even for several rows, until updateActionState runs again.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (!ClassesView.this.instancesAction.isEnabled()) {
                    if (table.getSelectedRow() > -1) {
                        ClassesView.this.instancesAction.setEnabled(true);
                        ClassesView.this.classesAction.setEnabled(true);
                    }
                }
            });
            // Filter changes call notifyUpdate, which reloads the whole class list.
            filterPanel.addUpdateListener(this);
        }
  
        // package groups get their classes as child rows
        @Override
        protected Row createRow(Object obj, SortableTableModel model) {
            // A plain class becomes a leaf ObjectRow; a group gets one ChildRow for each row of
            // its own sortable model.
            ClassRef entry = (ClassRef)obj;
            TreeRow row = new ObjectRow(entry, model);
            if (entry instanceof ItemGroup) {
                ItemGroup g = (ItemGroup)entry;
                SortableTableModel submodel = (SortableTableModel)g.getTableModel();
                ArrayList models = submodel.getRows();
               for (ClassRef classRef: (ArrayList<ClassRef>) models) {
                    ChildRow childRow = new ChildRow(classRef, submodel);
                    row.addChild(childRow);
                }
            }
            return row;
        }

        @Override
        protected Object[] createArray(int size) {
            // ClassRef arrays let setResultObjects cast the array without failing.
            return new ClassRef[size];
        }
  
        @Override
        protected boolean isPackageMode() {
            return ClassesView.this.isPackageView();
        }

        public ClassesView getOuter() {
            return ClassesView.this;
        }

        public boolean hasTreeStructure() {
            return capped;
        }

        @Override
        public void notifyUpdate() {
            ClassesView.this.refreshView();
        }

        @Override
        protected SortableTableModel createRowModel() {
            // Rows go into the tree-table variant, and createRowModelDefault builds the flat one.
            return createTreeTable();
        }

        @Override
        protected void fillRows(SortableTableModel model, ArrayList rows) {
            fillTable((FilteredInspectionPage)model, rows);
        }

        @Override
        protected SortableTableModel createRowModelDefault() {
            return createTable();
        }
    }
}
