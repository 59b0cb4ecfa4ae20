/*
 * Lists class heap statistics from the latest class update, either as a flat table or grouped into
 * packages by PackageHeapStats.groupForDisplay, depending on the level chosen in a combo box.
 * Selecting rows stores ClassHeapStats in selectedObjects and picks a current action.
 * SelectionAction then builds a ClassAggregation or PackageAggregation and sends either a
 * SnapshotRequest of class ids (java.lang.Class objects) or a BatchRequest of the stats. The flag
 * updatingSelection mutes the combo listener while the code itself changes the level. The inner
 * ClassesPanel supplies table models, toolbar actions, HTML export and a selection listener.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ContextMenu;
import com.zendeno.core.comm.requests.AggregationSettings;
import com.zendeno.core.comm.requests.BatchRequest;
import com.zendeno.core.comm.requests.Request;
import com.zendeno.core.comm.requests.SnapshotRequest;
import com.zendeno.core.comm.messages.ClassUpdate;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.PackageHeapStats;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.view.HeapWalkerView;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.views.heapwalker.aggregation.Aggregation;
import com.zendeno.frontend.panel.ClassAggregation;
import com.zendeno.frontend.panel.PackageAggregation;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.views.heapwalker.panels.heapviews.HeapView;
import com.zendeno.frontend.state.CountState;
import com.zendeno.frontend.detail.AggregationLevelComboBox;
import com.zendeno.frontend.views.table.toolbar.ImportContext;
import com.zendeno.frontend.views.table.treetable.HeapItemNode;
import com.zendeno.frontend.table.PanelInfo;
import com.zendeno.frontend.table.SingleColumnTable;
import com.zendeno.frontend.table.SortMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.views.table.treetable.actions.CollapseAction;
import com.zendeno.frontend.views.table.treetable.actions.ExpandAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * Heap walker view that lists the classes, either flat or grouped by package. The instances
 * or the java.lang.Class objects of the selected classes can be selected from here.
 */
public class ClassesView extends ObjectViewPanel implements PanelInfo, PackageHeapStats.TableModelFactory, ActionListener {
    public static final String CLASSES_KEY = "classes";

    /**
     * Returned by getTitle as the view's title.
     */
    private static final String VIEW_ID = "zendeno.views.heapwalker.classes";
    /**
     * Loaded once and shared by every instance, returned by getIcon.
     */
    private static final Icon ICON = FrontendUtil.loadImage("heap_classes_48.png");

    /**
     * Both actions are created in preInit and enabled or disabled together, by updateActionStates
     * and by the table selection listener in ClassesPanel.
     */
    private ExpandAction instancesAction;
    private CollapseAction referencesAction;
    private SelectionAction selectionAction;

    /**
     * Set only by acceptsSelection; null when nothing is accepted, and in tree mode it may hold
     * PackageHeapStats entries.
     */
    private ClassHeapStats[] selectedObjects;
    /**
     * Its selected index is saved into CountState by onSelectionBound and restored in
     * onSelectionChanged; clearCurrentAction sets it to 0 and selectObjects to 1.
     */
    private AggregationLevelComboBox viewSwitcher;
    /**
     * True while code changes viewSwitcher, so its listener skips the reload and the selection
     * clearing meant for user changes.
     */
    private boolean updatingSelection;
    /**
     * Created in createPopupMenu; bindDefaultAction reads them, so the popup must exist before
     * that binding runs or these are null.
     */
    private JMenuItem selectedInstancesItem, selectedClassesItem;


    public ClassesView(ViewContainerPanel containerPanel) {
        super(containerPanel);
    }

    /**
     * Only the java.lang.Class menu item is handled here: the flag makes the next SelectionAction
     * run request class objects, and that run resets it.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == selectedClassesItem) {
            setCurrentAction(getContainer().getSearchItem());
            selectionAction.classObjects = true;
            runAction();
            return;
        }
    }

    public String getTitle() {
        return VIEW_ID;
    }

    /**
     * In tree mode the class-objects item follows only the enable flag. In flat mode it also needs
     * a selected row that is an INSTANCE_OF_CLASS whose name is not java.lang.Class; selecting
     * only the java.lang.Class row, or nothing, disables it.
     */
    public void updateButtonEnabled(boolean enable) {
        super.updateButtonEnabled(enable);
        boolean canShowClasses = true;
        if (!isTreeMode()) {
            int[] rows = getTable().getSelectedRows();
            Map classNames = getContainer().getController().getModel().getClassNames();
            canShowClasses = false;
            for (int row: rows) {
                ClassHeapStats hs = (ClassHeapStats) getDataModel().getRow(row);
                if (hs.getKind() == HeapItemType.INSTANCE_OF_CLASS && !hs.getName(classNames).equals("java.lang.Class")) {
                    canShowClasses = true;
                    break;
                }
            }
        }
        selectedClassesItem.setEnabled(enable && canShowClasses);
    }

    public void setActionsEnabled(boolean enable) {
        super.setActionsEnabled(enable);
        viewSwitcher.setEnabled(enable);
    }

    public AggregationSettings getViewMode() {
        return viewSwitcher.getSelectedLevel();
    }

    /**
     * Resets the level to index 0 under the guard, so the listener does not reload rows or clear
     * the selection here.
     */
    public void clearCurrentAction(boolean hide) {
        super.clearCurrentAction(hide);
        if (hide) {
            ((ClassesPanel) getView()).clearRows();
        }
        updatingSelection = true;
        viewSwitcher.setSelectedIndex(0);
        updatingSelection = false;
    }

    /**
     * Passed as the factory to groupForDisplay in updateClassList; builds a flat summary model and
     * fills it with the given rows.
     */
    public TableModel createTableModel(ArrayList<ClassHeapStats> rows) {
        ClassesPanel panel = (ClassesPanel) getView();
        ClassSummaryTableModel result = panel.createSummaryModel();
        panel.populateModel(result, rows);
        return result;
    }

    /**
     * The CountState records the combo index so a stored selection can restore the aggregation
     * level.
     */
    public ViewState getSelectionPanel() {
        return new CountState();
    }

    public void onSelectionBound(ViewState state) {
        super.onSelectionBound(state);
        ((CountState) state).setCount(viewSwitcher.getSelectedIndex());
    }

    /**
     * The index is restored under the guard, then onShown reloads rows for that level before the
     * superclass applies the selection.
     */
    public void onSelectionChanged(ViewState state) {
        if (state != null) {
            CountState cs = (CountState) state;
            updatingSelection = true;
            viewSwitcher.setSelectedIndex(cs.getCount());
            updatingSelection = false;
        }
        onShown();
        super.onSelectionChanged(state);
    }

    /**
     * Writes the view mode into the controller's view settings instead of touching viewSwitcher.
     */
    public void resetSelection() {
        getContainer().getController().getViewSettings().setViewMode(2);
    }

    public void onObjectSetEvent(NamedEvent event) {
        ((ClassesPanel) getView()).reloadObjects();
    }

    /**
     * Only the first selected entry is checked: in tree mode a selection starting with a package
     * does not run on its own, while a flat selection always may.
     */
    protected boolean canAutoRun() {
        return !(isTreeMode() && selectedObjects != null && selectedObjects[0] instanceof PackageHeapStats);
    }

    /**
     * Synchronized like updateClassList, so a reload from the combo listener and one from
     * selection changes do not interleave on this instance.
     */
    public synchronized void onShown() {
        updateClassList(getContainer().getController().getClassUpdates().getLatest());
    }

    /**
     * A null update only refreshes actions and leaves the current rows in place. Otherwise rows
     * are grouped for the current level and written into the tree model in tree mode or the flat
     * data model else.
     */
    public synchronized void updateClassList(ClassUpdate update) {
        refreshActions();
        if (update != null) {
            AggregationSettings vm = getViewMode();
            Map classNames = getContainer().getController().getModel().getClassNames();
            ArrayList<ClassHeapStats> rows = PackageHeapStats.groupForDisplay(update.getClasses(),
                                                                              vm, classNames, this);
            SortableTableModel model = isTreeMode() ? getTreeModel() : getDataModel();
            model.setRows(rows);
            if (vm == AggregationSettings.TREE) {
                setSearchText("treeTable");
                ((ClassesPanel) getView()).sortRows(rows, -1);
            } else {
                setSearchText("table");
            }
        }
    }

    private SortableTableModel getTreeModel() {
        return getResultsModel().getPanel();
    }

    public Icon getIcon() {
        return ICON;
    }

    /**
     * In tree mode the node under the selected row gives the item, with a null path leaving the
     * result null; in flat mode row -1 means no selection and yields null.
     */
    protected HeapItem getSelectedObject() {
        HeapItem o = null;
        if (isTreeMode()) {
            SingleColumnTable display = getTree();
            TreePath tp = display.getPathForRow(display.getSelectedRow());
            if (tp != null) {
                o = ((HeapItemNode) tp.getLastPathComponent()).getItem();
            }
        } else {
            int row = getTable().getSelectedRow();
            if (row >= 0) {
                o = (HeapItem) getDataModel().getRow(row);
            }
        }
        return o;
    }

    public SessionConfig2 getItemType() {
        return getContainer().getController().getContext().getSession();
    }

    /**
     * Resolves the selected item's name through the model's class-name map; null when nothing is
     * selected.
     */
    public String getName3() {
        HeapItem selectedItem = getSelectedObject();
        if (selectedItem == null) {
            return null;
        }
        return selectedItem.getName(getContainer().getController().getModel().getClassNames());
    }

    public String getDescription2() {
        return null;
    }

    public String getPath2() {
        return null;
    }

    /**
     * Switches to level index 1 without triggering the combo listener, then accepts the stats. The
     * action set by acceptsSelection is replaced by the export item before running.
     */
    public void selectObjects(ClassHeapStats[] hss) {
        updatingSelection = true;
        viewSwitcher.setSelectedIndex(1);
        updatingSelection = false;
        acceptsSelection(hss);
        setCurrentAction(createAction());
        runAction();
    }

    /**
     * Each table row is compared with every given object by equals, so the cost is rows times
     * objects. When nothing matches it returns false and neither selection nor action changes;
     * otherwise the matches are accepted and the export item is run.
     */
    public boolean selectMatchingObjects(HeapItem[] objects) {
        SortableTableModel model = getDataModel();
        int count = model.getRowCount();
        ArrayList<ClassHeapStats> selected = new ArrayList<ClassHeapStats>();
        for (int i = 0; i < count; i++) {
            ClassHeapStats hs = (ClassHeapStats) model.getRow(i);
            for (HeapItem object: objects) {
                if (hs.equals(object)) {
                    selected.add(hs);
                    getTable().getSelectionModel().setSelectionInterval(i, i);
                }
            }
        }
        if (selected.size() == 0) {
            return false;
        }
        acceptsSelection(selected.toArray(new ClassHeapStats[selected.size()]));
        setCurrentAction(createAction());
        runAction();
        return true;
    }

    /**
     * Creates the actions that updateActionStates and ClassesPanel.configure use, so it must run
     * before either of them.
     */
    protected void preInit() {
        selectionAction = new SelectionAction();
        FrontendWindow context = getContainer().getController().getContext();
        instancesAction = new ExpandAction(context, this);
        referencesAction = new CollapseAction(context, this);
    }

    protected void createComponents() {
        super.createComponents();
        // The switcher is built after the superclass components; addButtons and bindDefaultAction
        // depend on it existing.
        viewSwitcher = new AggregationLevelComboBox(false);
    }

    /**
     * The switcher comes first, then a 5-pixel gap, then the superclass buttons.
     */
    protected void addButtons(Box bar) {
        bar.add(new ViewSwitcherPanel(viewSwitcher));
        bar.add(Box.createHorizontalStrut(5));
        super.addButtons(bar);
    }

    protected void bindDefaultAction() {
        super.bindDefaultAction();
        // Swing's setAction copies the action's name into the item text, so the original label is
        // saved and put back afterward.
        String instancesItemTitle = selectedInstancesItem.getText();
        selectedInstancesItem.setAction(getActionButton().getAction());
        selectedInstancesItem.setText(instancesItemTitle);

        selectedClassesItem.addActionListener(this);

        // A user change of level reloads rows for the new grouping and clears the selection, since
        // old row indexes no longer match.
        viewSwitcher.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                if (!updatingSelection) {
                    onShown();
                    if (isTreeMode()) {
                        getTree().clearSelection();
                    } else {
                        getTable().clearSelection();
                    }
                }
            }
        });
    }

    protected HeapView createAction() {
        return getContainer().getExportItem();
    }

    protected Action getMainAction() {
        return selectionAction;
    }

    protected ClassesPanel createPanel() {
        return  new ClassesPanel((HeapWalkerView) getContainer().getController().getView());
    }

    protected JPopupMenu createPopupMenu() {
        JPopupMenu menu = new ContextMenu();
        selectedInstancesItem = new JMenuItem("Selected Instances");
        selectedClassesItem = new JMenuItem("Selected java.lang.Class Objects");

        menu.add(selectedInstancesItem); menu.add(selectedClassesItem);
        return menu;
    }

    /**
     * The cast needs a runtime ClassHeapStats array, which newSelectionArray provides. One class
     * with exactly one instance picks the sort item; one class with five instances, or several
     * rows, picks the filter item; null clears the action. Returns whether a selection was given.
     */
    protected boolean acceptsSelection(Object[] objects) {
        boolean result = objects != null;
        selectedObjects = objects != null ? (ClassHeapStats[]) objects : null;
        if (objects != null) {
            if (selectedObjects.length == 1 && selectedObjects[0].getInstanceCount() == 1) {
                setCurrentAction(getContainer().getSortItem());
            } else {
                setCurrentAction(getContainer().getFilterItem());
            }
        } else {
            setCurrentAction(null);
        }
        updateActionStates();
        return result;
    }

    /**
     * Package rows and an empty selection disable both actions; any other selected item enables
     * them.
     */
    private void updateActionStates() {
        HeapItem object = getSelectedObject();
        boolean enable = object != null && !(object instanceof PackageHeapStats);
        instancesAction.setEnabled(enable);
        referencesAction.setEnabled(enable);
    }

    protected boolean isTreeMode() {
        return getViewMode() == AggregationSettings.TREE;
    }

    protected ObjectViewListener createView() {
        return createPanel();
    }

    /**
     * Main action of the view; it does nothing until a selection has been accepted.
     */
    private class SelectionAction extends BusyCursorAction {
        // when set, the next run selects the java.lang.Class objects instead of the instances
        public boolean classObjects;

        public void actionPerformed(ActionEvent e) {
            if (selectedObjects == null) {
                return;
            }
            super.actionPerformed(e);
            Aggregation result;
            ClassHeapStats[] stats;
            boolean isSingleClassSelection = true;
            // Only tree mode can hold packages, so flat selections always take the class branch.
            if (getViewMode() == AggregationSettings.TREE) {
                for (int i = 0, length = selectedObjects.length; i < length; i++) {
                    ClassHeapStats hs = selectedObjects[i];
                    if (hs instanceof PackageHeapStats) {
                        isSingleClassSelection = false;
                        break;
                    }
                }
            }
            // Packages are expanded into their member classes for the request. Class rows selected
            // together with a package are added to neither list, so only package members are sent.
            if (!isSingleClassSelection) {
                ArrayList<PackageHeapStats> packages = new ArrayList<PackageHeapStats>();
                ArrayList<ClassHeapStats> members = new ArrayList<ClassHeapStats>();
                for (int i = 0, length = selectedObjects.length; i < length; i++) {
                    ClassHeapStats hs = selectedObjects[i];
                    if (hs instanceof PackageHeapStats) {
                        PackageHeapStats s = (PackageHeapStats) hs;
                        packages.add(s);
                        for (ClassHeapStats member : s.getMembers()) {
                            members.add(member);
                        }
                    }
                }
                stats = members.toArray(new ClassHeapStats[members.size()]);
                result = new PackageAggregation(packages.toArray(new ClassHeapStats[packages.size()]),
                                                getContainer().getController(), classObjects);
            } else {
                stats = selectedObjects;
                result = new ClassAggregation(selectedObjects, getContainer().getController(), classObjects);
            }

            Request request;
            // For class objects only the class ids are sent, in the stats' order.
            if (classObjects) {
                List<Integer> classIds = new ArrayList<Integer>();
                for (ClassHeapStats hs: stats) {
                    classIds.add(hs.getClassId());
                }
                request = new SnapshotRequest(0, classIds, false, true);
            } else {
                // Otherwise the stats are sent whole together with the current selection count.
                request = new BatchRequest(getSelectionCount(), Arrays.asList(stats), false);
            }
            runRequest(request, result);
            // Resets the flag so the next run selects instances again; the early return above
            // leaves it unchanged.
            classObjects = false;
        }
    }

    /**
     * Table panel for this view, created only through createPanel; it reads the outer view's
     * actions and level and forwards summary rows and HTML output to it.
     */
    protected class ClassesPanel extends ObjectViewListener {
        private ClassesPanel(HeapWalkerView container) {
            super(ClassesView.this, container, false);
            initWithName("Heap Walker - Classes");
        }

        public ExpandAction getInstancesAction() {
            return instancesAction;
        }

        public CollapseAction getReferencesAction() {
            return referencesAction;
        }

        /**
         * Re-evaluates the action states after each refresh, since the selected item may have
         * changed.
         */
        public void refresh() {
            super.refresh();
            updateActionStates();
        }

        /**
         * Puts both actions, then a separator, into the default toolbar group after the superclass
         * entries.
         */
        protected void configure(ImportContext context) {
            super.configure(context);
            context.addAction(instancesAction, ImportContext.DEFAULT_GROUP);
            context.addAction(referencesAction, ImportContext.DEFAULT_GROUP);
            context.addSeparator(ImportContext.DEFAULT_GROUP);
        }

        /**
         * The boolean selects the flat variant here and the tree variant in
         * createTreeSummaryModel.
         */
        protected ClassSummaryTableModel createSummaryModel() {
            return new ClassSummaryTableModel(this, false);
        }

        protected ClassSummaryTableModel createTreeSummaryModel() {
            return new ClassSummaryTableModel(this, true);
        }

        protected void populateModel(SortableTableModel model, ArrayList rows) {
            super.populateModel(model, rows);
        }

        public ConfigNode getSettings() {
            return ((FrontendWindow) getContext()).getSession().getSettings();
        }

        protected String getLabel() {
            return "Classes";
        }

        protected SortMenuBuilder createSortMenu() {
            return new ClassesSortMenuBuilder(this);
        }

        /**
         * The view's own summary rows are added before the superclass rows.
         */
        protected void addSummaryRows(List rows) {
            ClassesView.this.addSummaryRows(rows);
            super.addSummaryRows(rows);
        }

        /**
         * The selection section is written after the superclass output, and true is returned
         * whatever the superclass reported.
         */
        protected synchronized boolean writeHtml(PrintWriter out, File directory) {
            super.writeHtml(out, directory);
            ClassesView.this.writeSelectionSection(out, directory);
            return true;
        }

        protected boolean supportsSummaryRows() {
            return true;
        }

        /**
         * This listener only ever enables the two actions, once a row is selected while they are
         * off; disabling is left to updateActionStates.
         */
        protected void addTableListeners() {
            super.addTableListeners();
            final JTable table = getTable();
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!instancesAction.isEnabled() && table.getSelectedRow() > -1) {
                        instancesAction.setEnabled(true);
                        referencesAction.setEnabled(true);
                    }

                }
            });
        }

        protected boolean supportsSorting() {
            return true;
        }

        /**
         * Gives the selection array the runtime type that acceptsSelection casts to.
         */
        protected Object[] newSelectionArray(int count) {
            return new ClassHeapStats[count];
        }

        protected boolean isTreeMode() {
            return ClassesView.this.isTreeMode();
        }

        /**
         * Each call builds a new tree summary model rather than returning a stored one.
         */
        protected SortableTableModel getSelectedItem() {
            return createTreeSummaryModel();
        }

        protected SortableTableModel getTableModel() {
            return createSummaryModel();
        }
    }

}
