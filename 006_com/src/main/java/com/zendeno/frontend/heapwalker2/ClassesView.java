/*
 * Builds the heap walker's class list and its toolbar: a grouping selector, instance and
 * class-object actions, class-loader grouping, and a button that computes retained sizes. Data
 * flows from onShow or RetainedSizeAction through showWaitDialogIfNeeded, which asks the current
 * data cache for classes. It then reaches showData, which groups or filters the rows for the
 * selected grouping, fills the flat or tree model and switches the nested view's card. Selection
 * is shared with ClassTableView through selectedObjects, and updatingSelection marks programmatic
 * selector changes so ClearSelectionListener ignores them. The widgets built in createWidgets and
 * createSelectAction must exist before the enabling methods run, since those dereference them.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.Session;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.FlagResponse;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.core.model.TableModelFactory;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.AggregationComboBox;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.frontend.history.table.ResultTable;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;
import com.zendeno.frontend.viewsettings.ViewKind;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.i.c.details.InspectionReport;
import com.zendeno.frontend.heapwalker.views.state.IndexState;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.classtable.RetainedSizeTableModel;
import com.zendeno.frontend.classtable.actions.GroupByClassLoaderAction;
import com.zendeno.frontend.classtable.actions.ListInstancesAction;
import com.zendeno.frontend.classtable.actions.UseRetainedObjectsAction;
import com.zendeno.frontend.classtable.actions.UseSelectedClassesAction;
import com.zendeno.frontend.i.a.icon.IconNode;

import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ClassesView extends NestedViewHost implements TableModelFactory, ColumnInfo {
    public static final String CLASSES_KEY = "classes";
    private static final String CLASSES_VIEW_KEY = "zendeno.views.heapwalker.classes";

    SourceAction referenceView;
    BytecodeAction referenceActions;
    private ListInstancesAction tableAction;
    /**
     * Current selection, written by ClassTableView.acceptSelection; null means nothing is
     * selected, and canUse and getUseActionName read it.
     */
    HeapItemSummary[] selectedObjects;
    private UseRetainedObjectsAction retainedObjectsAction;
    private GroupByClassLoaderAction groupAction;
    /**
     * Grouping selector: resetMode restores index 0 and selectObjects picks index 1, and its level
     * decides getGrouping and so package mode.
     */
    private AggregationComboBox modeSelector;
    // set while the mode selector is changed programmatically, so its listener does not reload
    boolean updatingSelection;
    private UseSelectedClassesAction classObjectsAction;
    /**
     * Button that runs RetainedSizeAction; showData hides it when the response flag makes the
     * retained column visible.
     */
    ColorPalette retainedSizeAction;

    public ClassesView(ViewHost host) {
        super(host);
    }

    @Override
    public String getTitle() {
        return CLASSES_VIEW_KEY;
    }

    public HeapItemSummary[] getUseActionName() {
        return selectedObjects;
    }

    @Override
    public void setUseEnabled(boolean enabled) {
        super.setUseEnabled(enabled);
        boolean found;
        // In flat mode the class-objects action needs at least one selected row whose class
        // resolves in the snapshot index, so an empty selection leaves it disabled; package mode
        // skips the check. Example: two selected rows, neither resolvable, disable
        // classObjectsAction while retainedObjectsAction still follows enabled.
        if (!isPackageMode()) {
            found = false;
            int[] selectedRows = getTable().getSelectedRows();
            ClassLookup classNameMap = getView().getHeapWalker().getSnapshotSession().getIndex();
            for (int idx : selectedRows) {
                if (((HeapItemSummary) getDataModel().getRow(idx)).hasResolvableClass(classNameMap)) {
                    found = true;
                    break;
                }
            }
        } else {
            found = true;
        }
        classObjectsAction.setEnabled(enabled && found);
        retainedObjectsAction.setEnabled(enabled);
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        modeSelector.setEnabled(enabled);
        retainedSizeAction.setEnabled(enabled);
        // Class-loader grouping stays disabled, even when enabled is true, while the current step
        // is a class-loader-grouping inspection.
        groupAction.setEnabled(enabled && isGroupingAllowed());
    }

    /**
     * Returns false only when the heap walker's summary step is an InspectionReport whose
     * inspection info is CLASS_LOADER_GROUPING; every other step, null included, allows grouping.
     */
    private boolean isGroupingAllowed() {
        SelectionStep step = getView().getHeapWalker().getSummary();
        if (step instanceof InspectionReport) {
            InspectionReport report = (InspectionReport) step;
            if (report.getInspection().getInfo() == InspectionType.CLASS_LOADER_GROUPING) {
                return false;
            }
        }
        return true;
    }

    public GroupingType getGrouping() {
        return modeSelector.getSelectedLevel();
    }

    @Override
    public void resetWait(boolean enabled) {
        super.resetWait(enabled);
        // Header names are refreshed only when enabled. The selector is reset to index 0 in both
        // cases, and its J2EE entries are enabled only for sessions that are not read-only.
        if (enabled) {
            ((ClassTableView) getNestedView()).updateHeaderNames();
        }
        resetMode();
        modeSelector.setJ2eeEnabled(!((FrontendFrame) getView().getHeapWalker().getSession()).getSessionControl().isReadOnly());
    }

    @Override
    public TableModel createTableModel(ArrayList rows) {
        ClassTableView view = (ClassTableView) getNestedView();
        // A fresh flat model is filled through the table view's applyState, whatever the current
        // grouping.
        RetainedSizeTableModel model = view.createFlatModel();
        view.applyState(model, rows);
        return model;
    }

    @Override
    public HeapWalkerViewState getInfo() {
        return new IndexState();
    }

    @Override
    public void onInfoChanged(HeapWalkerViewState viewState) {
        super.onInfoChanged(viewState);
        ((IndexState) viewState).setIndex(modeSelector.getSelectedIndex());
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState state) {
        if (state != null) {
            IndexState cvs = (IndexState) state;
            // The guard keeps ClearSelectionListener from reloading and clearing the selection
            // while the index is restored; onShow below reloads once instead, also when state is
            // null.
            updatingSelection = true;
            modeSelector.setSelectedIndex(cvs.getIndex());
            updatingSelection = false;
        }
        onShow();
        super.onSelectionChanged(state);
    }

    @Override
    public void showGeneralSettings() {
        getView().getHeapWalker().getActionModel().showTab(ViewKind.CLASSES);
    }

    /**
     * Item changes only schedule a table refresh; this method fetches no new data.
     */
    @Override
    public void onItemChanged(ItemEvent event) {
        ((ClassTableView) getNestedView()).scheduleRefresh();
    }

    /**
     * Returns false only in package mode when the first selected object is a HeapItemGroup. A
     * non-null but empty selectedObjects array would throw here.
     */
    @Override
    protected boolean canUse() {
        return !isPackageMode() || selectedObjects == null || !(selectedObjects[0] instanceof HeapItemGroup);
    }

    @Override
    public synchronized void onShow() {
        // Normal display path, fetching without force; RetainedSizeAction calls
        // showWaitDialogIfNeeded(true) instead.
        showWaitDialogIfNeeded(false);
    }

    final void showWaitDialogIfNeeded(boolean force) {
        // force is passed straight to the data cache's class fetch; a null response makes showData
        // disable the actions.
        FlagResponse response = getView()
                .getHeapWalker()
                .getCurrentDataCache()
                .fetchClasses(force);
        showData(response);
    }

    public synchronized void showData(FlagResponse response) {
        // The nested view is reloaded before anything else, also when the response is null.
        getNestedView().reload();
        if (response != null) {
            setActionsEnabled(true);
            GroupingType grouping = getGrouping();
            ArrayList rows = response.getList();
            // True when the session's agent interface is JVMPI; it goes to the grouping together
            // with the snapshot index and this view as TableModelFactory.
            boolean jvmpi = ((FrontendFrame) getView().getHeapWalker().getSession()).getSessionControl().getAgentInterface() == AgentInterface.JVMPI;
            ArrayList items = HeapItemGroup.groupOrFilterList(rows, grouping, getView().getHeapWalker().getSnapshotSession().getIndex(), this, jvmpi);
            RetainedSizeTableModel model;
            JTable table;
            // Flat mode fills the data model shown in getTable, and package mode fills the tree
            // model shown in getColumnModel, so the retained column is updated on the table that
            // is displayed.
            if (!isPackageMode()) {
                model = (RetainedSizeTableModel) getDataModel();
                table = getTable();
            } else {
                model = (RetainedSizeTableModel) getTreeModel();
                table = getColumnModel();
            }
            // The response flag drives both sides: true shows the retained-size column and hides
            // the calculate button, and false hides the column and shows the button.
            boolean flag = response.isFlag();
            model.setRetainedSizeVisible(flag);
            model.updateRetainedColumn(table);
            retainedSizeAction.setVisible(!flag);
            model.setRows(items);
            // Only PACKAGE grouping shows the tree card and rebuilds its rows from items; every
            // other grouping shows the flat table card.
            if (grouping == GroupingType.PACKAGE) {
                getNestedView().showCard("treeTable");
                ((ClassTableView) getNestedView()).reloadRows(items, -1);
            } else {
                getNestedView().showCard("table");
            }
        } else {
            setActionsEnabled(false);
        }
    }

    private MonitorTableModel getTreeModel() {
        return getRowModel().getDataModel();
    }

    /**
     * Returns the single selected class, or null when nothing is selected. In package mode a
     * package row yields its own item, which may be a HeapItemGroup.
     */
    protected HeapItemClass getSelectedObject() {
        HeapItemClass rowObject = null;
        if (!isPackageMode()) {
            int row = getTable().getSelectedRow();
            if (row >= 0) {
                MonitorTableModel tableModel = getDataModel();
                rowObject = (HeapItemClass) tableModel.getRow(row);
            }
        } else {
            ResultTable tree = getColumnModel();
            int row = tree.getSelectedRow();
            IconNode node = (IconNode) tree.getRowAt(row);
            if (node != null) {
                rowObject = node.getItem();
            }
        }
        return rowObject;
    }

    protected boolean hasMultipleSelection() {
        // Counts the selected rows on whichever table the current mode displays.
        JTable table = isPackageMode() ? getColumnModel() : getTable();
        return table.getSelectedRowCount() > 1;
    }

    @Override
    public Session getValueType() {
        return ((FrontendFrame) getView().getHeapWalker().getSession()).getSession2();
    }

    @Override
    public String getLabel() {
        HeapItemClass item = getSelectedObject();
        if (item != null) {
            // The name is resolved through the snapshot's class index; the result is null when no
            // row is selected.
            return item.getName(getView().getHeapWalker().getSnapshotSession().getIndex());
        } else {
            return null;
        }
    }

    @Override
    public String getHint() {
        return null;
    }

    @Override
    public String getUnit() {
        return null;
    }

    public void selectObjects(HeapItemSummary[] objects) {
        // Switches the selector to index 1 under the guard, so the listener neither reloads nor
        // clears. It then hands the objects to the table as if the user had selected them, and
        // refreshes.
        updatingSelection = true;
        modeSelector.setSelectedIndex(1);
        updatingSelection = false;
        ((ClassTableView) getNestedView()).acceptSelection(objects);
        setSelectedAction(createAction());
        refresh();
    }

    public UseSelectedClassesAction getClassObjectsAction() {
        return classObjectsAction;
    }

    public UseRetainedObjectsAction getRetainedObjectsAction() {
        return retainedObjectsAction;
    }

    public boolean selectMatchingRows(HeapItemClass[] matches) {
        // Always returns to index 0, then scans the flat data model and compares each row with
        // every match by equals. Example: with 100 rows, two of which equal entries in matches,
        // indices holds those two rows and the method returns true.
        resetMode();
        MonitorTableModel model = getDataModel();
        int rowCount = model.getRowCount();
        ArrayList indices = new ArrayList();
        for (int row = 0; row < rowCount; row++) {
            HeapItemSummary summary = (HeapItemSummary) model.getRow(row);
            for (HeapItemClass element : matches) {
                if (summary.equals(element)) {
                    indices.add(summary);
                    getTable().getSelectionModel().setSelectionInterval(row, row);
                }
            }
        }
        // When nothing matches, the selection and the actions are left untouched and false is
        // returned.
        if (indices.size() == 0) {
            return false;
        }
        ((ClassTableView) getNestedView()).acceptSelection(indices.toArray(new HeapItemSummary[indices.size()]));
        setSelectedAction(createAction());
        refresh();
        return true;
    }

    public void resetMode() {
        // Index 0 is set under the guard, so ClearSelectionListener does not reload or clear the
        // selection.
        updatingSelection = true;
        modeSelector.setSelectedIndex(0);
        updatingSelection = false;
    }

    @Override
    protected void createWidgets() {
        // The actions are built after the base widgets and take the session's FrontendFrame;
        // updateButtons, setUseEnabled and the menus dereference them afterwards.
        super.createWidgets();
        tableAction = new ListInstancesAction(this);
        FrontendFrame frame = (FrontendFrame) getView().getHeapWalker().getSession();
        referenceView = new SourceAction(frame, this);
        referenceActions = new BytecodeAction(frame, this);
        classObjectsAction = new UseSelectedClassesAction(this);
        retainedObjectsAction = new UseRetainedObjectsAction(this);
        groupAction = new GroupByClassLoaderAction(this);
    }

    @Override
    protected void createSelectAction() {
        super.createSelectAction();
        // The selector and the retained-size button are created here; setActionsEnabled,
        // getGrouping and showData all dereference them.
        modeSelector = (AggregationComboBox) SwingUtils.setMacPopDown(new AggregationComboBox(false));
        retainedSizeAction = new ColorPalette("Calculate estimated retained sizes", new RetainedSizeAction(this));
    }

    @Override
    protected void addButtons(Box box) {
        // Toolbar order: selector, gap, base buttons, gap, class-loader grouping button.
        box.add(new ComboPanel(modeSelector));
        box.add(Box.createHorizontalStrut(5));
        super.addButtons(box);
        box.add(Box.createHorizontalStrut(5));
        box.add(new JButton(groupAction));
    }

    @Override
    protected void addExtraButtons(Box box) {
        super.addExtraButtons(box);
        box.add(retainedSizeAction);
    }

    @Override
    protected void bindActions() {
        super.bindActions();
        // User changes of the grouping reload the data and clear the selection through
        // ClearSelectionListener, unless updatingSelection is set.
        modeSelector.addActionListener(new ClearSelectionListener(this));
    }

    @Override
    protected ViewModel createAction() {
        return getView().getClassesAction();
    }

    @Override
    protected Action createUseAction() {
        return tableAction;
    }

    public GroupByClassLoaderAction getGroupAction() {
        return groupAction;
    }

    public ListInstancesAction getRowAction() {
        return tableAction;
    }

    protected ClassTableView createClassTable() {
        return new ClassTableView(this, getView().getHeapWalker());
    }

    @Override
    protected JPopupMenu createUseMenu() {
        // The use menu offers three targets with fixed labels: the use button's own action as
        // selected instances, the class-object action and the retained-object action.
        JPopupMenu menu = new ToolTipFreePopupMenu();
        JMenuItem item = new JMenuItem(getUseButton().getAction());
        item.setText("Selected Instances");
        menu.add(item);
        item = new JMenuItem(classObjectsAction);
        item.setText("Selected java.lang.Class Objects");
        menu.add(item);
        item = new JMenuItem(retainedObjectsAction);
        item.setText("Retained Objects");
        menu.add(item);
        return menu;
    }

    final void updateButtons() {
        HeapItemClass selObj = getSelectedObject();
        // The source and bytecode actions need exactly one selected class. Example: a package row
        // (HeapItemGroup) or two selected classes disable both, while a single class row enables
        // them.
        boolean enabled = (selObj != null) && !(selObj instanceof HeapItemGroup);
        boolean multipleSelection = hasMultipleSelection();
        referenceView.setEnabled(enabled && !multipleSelection);
        referenceActions.setEnabled(enabled && !multipleSelection);
    }

    protected boolean isPackageMode() {
        // Package mode means the selector's level is PACKAGE, and the tree table and tree model
        // are used then.
        return getGrouping() == GroupingType.PACKAGE;
    }

    @Override
    protected NestedTableView createNestedView() {
        return createClassTable();
    }
}
