/*
 * A TreeHost base for heap walker views that shows rows either in a flat JTable or in a tree
 * table. The choice follows usesTreeTable, which is false here. Each selection change gathers the
 * selected row values and passes them to the subclass through applySelection, and the result sets
 * the owner's use-enabled state. Double-click and Enter on either table call the owner's
 * triggerUse. saveSelection and restoreSelection move the selection, and in tree mode the expanded
 * paths, in and out of a SelectionState, then scroll the restored rows into view.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.tree3.RowPath;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.views.heapwalker.state.SelectionState;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.SortSpec;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.d.b.grid.TreeHost;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractNestedTableView<T, M extends SortableTableModel2<T>> extends TreeHost<FrontendContext, T, M> implements ListSelectionListener {

    private BaseViewPanel                owner;

    public abstract boolean applySelection(Object[] params);

    protected AbstractNestedTableView(BaseViewPanel owner, HeapWalkerSection section, boolean initWhenShown) {
        super(section);

        this.owner = owner;

        // onShown runs inside this constructor, before any subclass constructor body, so overrides
        // it reaches cannot rely on subclass fields.
        if (initWhenShown) {
            onShown();
        }
    }

    @Override
    protected String getViewName() {
        return "nestedView";
    }

    /**
     * The flat model is always cleared, but the tree model is cleared and reloaded only when a
     * tree table exists.
     */
    public void refreshView() {
        getTableModel().clearRows();

        if (getTable3() != null) {
            getTreeModel().clearRows();
            refreshData2();
        }
    }

    @Override
    protected M createModel3() {
        return null;
    }

    @Override
    protected void refreshData2() {
        super.refreshData2();
    }

    @Override
    protected void showCard(String name) {
        super.showCard(name);
    }

    @Override
    protected void reloadRows(List<? extends T> rows, int totalRowIndex) {
        super.reloadRows(rows, totalRowIndex);
    }

    @Override
    protected boolean isSelectRowOnPopup() {
        return true;
    }

    @Override
    protected boolean isPopupSuppressed() {
        // No popup appears while the owner's progress panel is visible.
        return owner.getProgressPanel().isVisible();
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        boolean usesTree = usesTreeTable();

        int[] selection;

        if (usesTree) {
            selection = getTable3().getSelectedRows();
        } else {
            selection = getTable().getSelectedRows();
        }

        List<Object> objects = new ArrayList<Object>();

        // In tree mode, rows that are not ExpandableRow2 are skipped, so the array can be shorter
        // than the selection; for example, three selected rows with one plain Row yield two
        // values.
        for (int rowIndex : selection) {
            if (usesTree) {
                Row rawRow = getTable3().getRowAt(rowIndex);

                if (rawRow instanceof ExpandableRow2) {
                    ExpandableRow2<T> row = asTableRow((ExpandableRow2) rawRow);

                    objects.add(row.getRowValue());
                }
            } else {
                objects.add(getTableModel().getRow(rowIndex));
            }
        }

        // The array has exactly objects.size() slots, so toArray fills it without reallocating,
        // and a subclass's typed array from getPathAt keeps its element type.
        boolean enabled = applySelection(objects.toArray(getPathAt(objects.size())));

        owner.setUseEnabled(enabled);
    }

    /**
     * Converts the raw ExpandableRow2 to the generic type through an unchecked assignment, without
     * a cast at the call site.
     */
    private ExpandableRow2<T> asTableRow(ExpandableRow2 rawRow) {
        return rawRow;
    }

    protected boolean usesTreeTable() {
        return false;
    }

    // Creates the array that receives the selected values; subclasses may supply a typed array.
    protected Object[] getPathAt(int length) {
        return new Object[length];
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        installListeners(getTable());

        TreeDataTable treeTable = getTable3();

        if (treeTable != null) {
            installListeners(treeTable);
        }
    }

    private void installListeners(final JTable table) {
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // The double-click opens only when the clicked row, which is -1 below the last
                // row, is the row already selected.
                if (e.getClickCount() == 2) {
                    if (allowsDoubleClickOpen() && !isOverRow(table, e.getPoint())) {
                        int row = table.rowAtPoint(e.getPoint());

                        if (row > -1 && row == table.getSelectedRow()) {
                            owner.triggerUse();
                        }
                    }
                }
            }
        });
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    owner.triggerUse();
                    // Consuming the event keeps the table's own Enter key binding from also
                    // handling the key.
                    e.consume();
                }
            }
        });
    }

    @Override
    public JTable getTable() {
        return super.getTable();
    }

    protected boolean allowsDoubleClickOpen() {
        return true;
    }

    /**
     * Tree mode stores the expanded paths and the tree selection state, while flat mode stores
     * only the selected row indices.
     */
    public void saveSelection(SelectionState state) {
        if (usesTreeTable()) {
            state.setColumns(getExpandedPaths());
            state.setModel(getSelectionState());
        } else {
            state.setIndices(getTable().getSelectedRows());
        }
    }

    public void restoreSelection(final SelectionState state) {
        if (state != null) {
            if (usesTreeTable()) {
                restoreTreeSelection(state);
            } else {
                restoreTableSelection(state);
            }
        }

        // Buttons are refreshed even when state is null and no selection is restored.
        showButtons();
    }

    private void restoreTreeSelection(final SelectionState state) {
        Rectangle rect = null;

        SortSpec model = state.getModel();

        final TreeDataTable treeTable = getTable3();

        treeTable.getSelectionModel().clearSelection();

        RowPath[] selection = model.getColumns();

        if (selection.length > 0) {
            // Expanding the saved paths before restoring the selection and looking up row indices
            // lets rows under collapsed parents appear in the table.
            expandPaths(state.getColumns());

            restoreRowSelection(model);

            for (RowPath rowPath : selection) {
                int rowIndex = treeTable.getRowIndex(rowPath.getLastRow());
                Rectangle cellRect = treeTable.getCellRect(rowIndex, 0, true);

                if (rect == null) {
                    rect = cellRect;
                } else {
                    // Rectangle.add forms the union; for example, rows 2 and 5 with a height of 16
                    // give y=32 and y=80, which merge into y=32 with a height of 64.
                    rect.add(cellRect);
                }
            }
        }

        scrollToRect(rect, treeTable);
    }

    private void restoreTableSelection(final SelectionState state) {
        Rectangle rect = null;

        int[] indices = state.getIndices();

        final JTable table = getTable();

        table.getSelectionModel().clearSelection();

        // With null indices the selection stays cleared, the rectangle stays null, and no
        // scrolling happens.
        if (indices != null) {
            for (int idx : indices) {
                table.getSelectionModel().addSelectionInterval(idx, idx);

                Rectangle cellRect = table.getCellRect(idx, 0, true);

                if (rect == null) {
                    rect = cellRect;
                } else {
                    rect.add(cellRect);
                }
            }
        }

        scrollToRect(rect, table);
    }

    private void scrollToRect(final Rectangle rect, final JTable table) {
        if (rect == null) {
            return;
        }

        // Scrolling is deferred with invokeLater until the current event handling, including any
        // layout from the new selection, has finished.
        SwingUtilities.invokeLater(() -> table.scrollRectToVisible(rect));
    }
}
