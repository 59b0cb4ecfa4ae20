/*
 * Shows the heap walker's classes as a flat table or, under package grouping, as a tree of package
 * rows with class children, and keeps nearly all state in the owning ClassesView. The owner's
 * grouping decides isTreeMode. acceptSelection writes the chosen items into owner.selectedObjects,
 * sets or clears the owner's selected action and refreshes its buttons. Selection arrays are
 * created as HeapItemSummary[] so that cast holds. Exported content is the base content followed
 * by the owner's selection steps.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.grid.Row;
import com.zendeno.session.view.ViewBase;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.classtable.ObjectSetToolbar;
import com.zendeno.frontend.classtable.actions.GroupByClassLoaderAction;
import com.zendeno.frontend.classtable.RetainedSizeTableModel;
import com.zendeno.frontend.i.a.icon.IconNode;
import com.zendeno.frontend.i.a.icon.ObjectIconNode;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

public class ClassTableView extends NestedTableView {
    /**
     * ClassesView that owns the actions, selection and mode read here; EnableOnSelectionListener
     * reaches the owner's source and bytecode actions through this field.
     */
    final ClassesView owner;

    ClassTableView(ClassesView view, HeapWalkerView heapWalkerView) {
        super(view, heapWalkerView, false);
        owner = view;
        setPanelName("Heap Walker - Classes");
    }

    public SourceAction getReferenceView() {
        return owner.referenceView;
    }

    public BytecodeAction getReferenceActions() {
        return owner.referenceActions;
    }

    public GroupByClassLoaderAction getClassLoaderGroupingAction() {
        return owner.getGroupAction();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        owner.updateButtons();
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder) {
        super.configureMenu(menuBuilder);
        // The context menu adds the owner's source and bytecode actions after the base entries,
        // then a separator.
        menuBuilder.addAction(owner.referenceView, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(owner.referenceActions, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    /**
     * Flat variant (tree flag false); createRowModel and ClassesView.createTableModel both use it,
     * while createModel uses the tree variant below.
     */
    protected RetainedSizeTableModel createFlatModel() {
        return new RetainedSizeTableModel(this, false);
    }

    @Override
    public void applyState(MonitorTableModel model, ArrayList rows) {
        super.applyState(model, rows);
    }

    protected RetainedSizeTableModel createTreeModel() {
        return new RetainedSizeTableModel(this, true);
    }

    @Override
    public ViewBase getActiveNode() {
        return ((FrontendFrame) getSession()).getSession2().getHeapWalkerClassesView();
    }

    @Override
    protected String getSectionKey() {
        return "Classes";
    }

    @Override
    protected String getSortLabel() {
        return "Classes";
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new ObjectSetToolbar(this);
    }

    /**
     * The classes view settings (getActiveNode) changed: the rows are redrawn with them.
     */
    @Override
    protected void onActiveNodeChanged() {
        refreshView();
    }

    @Override
    protected synchronized boolean writeContent(PrintWriter pw, File dir) {
        // The base result is dropped, and true is returned once the owner has appended its
        // selection steps.
        super.writeContent(pw, dir);
        owner.writeSelectionSteps(pw, dir);
        return true;
    }

    @Override
    public boolean acceptSelection(Object[] sel) {
        // A null selection stores null, clears the selected action and returns false; a non-null
        // array, even an empty one, sets the owner's classes action and returns true.
        boolean r = (sel != null);
        owner.selectedObjects = (HeapItemSummary[]) sel;
        if (sel != null) {
            owner.setSelectedAction(owner.getView().getClassesAction());
        } else {
            owner.setSelectedAction((ViewModel) null);
        }
        owner.updateButtons();
        return r;
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        JTable table = getTable();
        // Each selection change on the table goes to EnableOnSelectionListener, which can
        // re-enable the owner's source and bytecode actions.
        table.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this, table));
    }

    @Override
    protected Row createRow(Object o, MonitorTableModel model) {
        HeapItemSummary obj = (HeapItemSummary) o;
        TableModelAdapter row = new IconNode(obj, model);
        if (obj instanceof HeapItemGroup) {
            // package rows get one child row per class of the package
            MonitorTableModel childModel = (MonitorTableModel) ((HeapItemGroup) obj).getTableModel();
            for (HeapItemSummary child : (ArrayList<HeapItemSummary>) childModel.getRows()) {
                row.addChild(new ObjectIconNode(child, childModel));
            }
        }
        return row;
    }

    @Override
    protected Object[] newSelectionArray(int size) {
        // The typed array lets acceptSelection cast the selection to HeapItemSummary[].
        return new HeapItemSummary[size];
    }

    @Override
    protected boolean isTreeMode() {
        // Tree layout applies exactly when the owner's grouping is PACKAGE.
        return owner.isPackageMode();
    }

    public ClassesView getOwner2() {
        return owner;
    }

    @Override
    protected MonitorTableModel createModel() {
        return createTreeModel();
    }

    @Override
    protected MonitorTableModel createRowModel() {
        return createFlatModel();
    }
}
