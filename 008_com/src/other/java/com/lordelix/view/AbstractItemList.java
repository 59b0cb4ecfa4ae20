package com.lordelix.view;

import com.sylanex.app.widgets.ItemListBase;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * Implements a class that displays a table with an expandable panel when
 * a row is clicked.
 *
 * @param <E> the type of the item displayed in the table
 */
public abstract
class AbstractItemList<E> extends ItemListBase<E>
        implements ListSelectionListener {

    /**
     * @param parent the parent component
     */
    public AbstractItemList(Component parent) {
        super(parent);
    }


    /**
     * @return the renderer used to render a list item value
     */
    protected abstract TableCellRenderer createRenderer();


    /**
     * Creates a detail panel for the specified value.  The panel should
     * be configured to display the specified item.
     *
     * @param item  the specified item
     *
     * @return the table row detail panel for the item
     */
    protected abstract RowDetailPanel<E> createDetail(E item);

    public HierarchyTable<E> getTable() {
        return table;
    }

    public void selectItem(E userDefinedOhi) {
        int alIndexOf = getItems().indexOf(userDefinedOhi);
        if (alIndexOf > -1) {
            // Only the first matching index is used, found through equals; an item not in the list
            // leaves the selection as it was.
            table.getSelectionModel().setSelectionInterval(alIndexOf, alIndexOf);
            table.scrollRectToVisible(table.getCellRect(alIndexOf, 0, true));
        }
    }


    @Override
    protected void listChanged() {
        tableModel.fireTableDataChanged();
    }

    @Override
    protected JComponent getListComponent() {
        return table;
    }

    @Override
    protected int getSelectedIndex() {
        return table.getSelectedRow();
    }

    @Override
    protected void setSelectedIndex(int selectedRow) {
        // autoNotify is ignored: selectIndex always changes the selection model, which notifies
        // its listeners.
        selectIndex(selectedRow, true);
    }


    @Override
    protected int[] getSelectedIndices() {
        // Single selection mode on the table means this holds at most one index.
        return table.getSelectedRows();
    }


    @Override
    protected void selectIndex(int selectedRow, boolean autoNotify) {
        table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
    }

	@Override
	protected void itemRemoved(int deleteAtRow) {
		tableModel.fireTableRowsDeleted(deleteAtRow, deleteAtRow);
	}


    @Override
    protected void itemInserted(E item, int selectedRow) {
		tableModel.fireTableRowsInserted(selectedRow, selectedRow);
    }


    @Override
    protected int indexAtPoint(Point location) {
        // find the row at the specified point
        return table.rowAtPoint(location);
    }


    /**
     * @return true if the item has children in the hierarchy
     */
    protected boolean hasChildren(E item) {
        // The default reports children for every item, so every row can expand.
        return true;
    }

    /**
     * Exposes the item list to the table model.
     */
    @Override
    protected List<E> getItems() {
        // This is overridden only to widen access to this package, so ItemTableModel can read the
        // list.
        return super.getItems();
    }

    @Override
    protected void configureScrollPane(JScrollPane scrollPane) {
        super.configureScrollPane(scrollPane);
        JViewport viewport = scrollPane.getViewport();
        viewport.setBackground(UIManager.getColor("Table.background"));
    }

	@Override
	protected void createComponents() {
        // The model and table must exist before super.createComponents, which can call
        // getListComponent and so needs a non-null table.
        tableModel = new ItemTableModel<>(this);
        table = new HierarchyTable<>(this, tableModel);
		super.createComponents();
	}

    @Override
    protected void installListeners() {
        super.installListeners();
        // The list hears selection changes after the table's own listener, which was added in the
        // HierarchyTable constructor and expands the row.
        table.getSelectionModel().addListSelectionListener(this);
    }

	public void refresh() {
		tableModel.fireTableDataChanged();
	}


	public void clearDetails() {
        getTable().resetDetail();
	}

    public void collapseAll() {
        table.collapseAllRows();
    }

    private HierarchyTable<E> table;
    private ItemTableModel<E> tableModel;
}
