/*
 * List panel that shows its items in a one-column hierarchical table whose selected row expands
 * into an editor made by the subclass. initTable builds the model and the table, which call back
 * into the panel for items, renderers and row editors, while the item list itself stays in the
 * base class. The base class hooks for selection, row lookup and insert or delete are routed to
 * the table's selection model and the model's fire methods.
 */
package com.welneria.framework.gui.p.table;

import com.welneria.framework.gui.ScrollingList;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.gui.list.panel.ListPanel;
import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * Base class for editing lists of items in a table whose selected row expands into an editor.
 */
@SuppressWarnings("serial")
public abstract class EditableListPanel<E> extends ListPanel<E> implements ListSelectionListener {

	public static final String editListName = "editList";

	/**
	 * Both are null until initTable assigns them.
	 */
	private EditableTable<E> table;
	private HierarchicalListModel<E> model;

	public EditableListPanel( Component parentComponent ) {
		super(parentComponent);
	}

	protected abstract TableCellRenderer createCellRenderer();

	protected abstract RowEditorPanel<E> createRowEditor(E value);

	public EditableTable<E> getEditableTable(){
		return table;
	}

	public void selectItem(E item){
		// Lookup uses indexOf, so it matches by equals, and an item not in the list leaves the
		// selection unchanged. Example: with items [a, b, c], selectItem(c) selects row 2 and
		// scrolls that cell into view.
		int index = getItems().indexOf(item);
		if(index > -1){
			table.getSelectionModel().setSelectionInterval(index, index);
			table.scrollRectToVisible(table.getCellRect(index, 0, true));
		}
	}

	@Override
	public void setItems(List<? extends E> items){
		// Clears the selection and collapses rows before the data is swapped, so no expanded
		// editor stays on a row that may now hold another item.
		table.clearSelection();
		table.collapseAllRows();
		super.setItems( items );
	}

	@Override
	protected void refreshData(){
		model.fireTableDataChanged();
	}

	public JTable getTable(){
		return table;
	}

	@Override
	protected int getSelectedIndex(){
		return table.getSelectedRow();
	}

	@Override
	protected void selectIndex( int index ){
		selectRow(index, true);
	}

	@Override
	protected int[] getSelectedIndices(){
		return table.getSelectedRows();
	}

	@Override
	protected void selectRow( int index, boolean selected ){
		// Replaces the selection with this one row whatever the selected flag is, in line with the
		// table's single-selection mode.
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	@Override
	protected void onRowDeleted( int row ){
		model.fireTableRowsDeleted(row, row);
	}

	@Override
	protected void onRowInserted( E a, int row ){
		model.fireTableRowsInserted(row, row);
	}

	@Override
	protected int getRowAt( Point location ){
		return table.rowAtPoint(location);
	}

	protected boolean isEditable(E rm){
		return true;
	}

	@Override
	protected List<E> getItems(){
		return super.getItems();
	}

	@Override
	protected void configureScrollPane( ScrollingList scrollPane ){
		super.configureScrollPane( scrollPane );
		scrollPane.getViewport().setBackground(new LazyUiManagerColor("Table.background"));
	}

    @Override
    protected void initTable() {
        // The model is created first because the table installs it in its constructor;
        // super.initTable runs only after both fields are set.
        model = new HierarchicalListModel<E>(this);
        table = new EditableTable<E>(this, model);
        table.setName(editListName);
        table.setSelectionBackground(TextColors.selectionBackground);

        table.setSelectionForeground(new LazyUiManagerColor("Label.foreground")); // NOT Table.selectionForeground!
        super.initTable();
    }

	@Override
	protected void initListeners(){
		super.initListeners();
		table.getSelectionModel().addListSelectionListener(this);
	}

	public void refresh(){
		// The selected value is saved before the data-changed event, which can clear the table
		// selection. It is then restored by item rather than by index, so it follows the item if
		// its row moved.
		Object selectedItem = getSelectedValue();
		model.fireTableDataChanged();
		if(selectedItem != null){
			selectItem(( E ) selectedItem);
		}
	}

	public void commitEdit(){
		getEditableTable().finishEditing();
	}

	@Override
	protected void updateEmptyState(){
		super.updateEmptyState();
		if(getItems().isEmpty()){
			// redraw the empty list display
			repaint();
		}
	}

	/**
	 * Whether the selected row is refreshed when the selection background changes.
	 */
	public boolean shouldRefreshRow(){
		return true;
	}

	@Override
	public JComponent getComponent(){
		return getTable();
	}
}
