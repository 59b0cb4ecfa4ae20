/*
 * Item list panel that shows its items in a one-column expandable table, where selecting a row
 * opens a panel for that item beneath it. The panel owns the item list, and
 * ExpandableListTableModel reads rows straight from getItems(). The panel's row operations turn
 * into selection changes on EditableListTable and into model events. Subclasses supply the cell
 * renderer and the per-item child panel, which the table asks for each time a row is expanded.
 */
package com.welneria.framework.gui.selector.table2;

import com.welneria.framework.gui.BorderlessScrollPane;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.selector.list.ItemListPanel;
import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;

public abstract class EditableListPanel<E> extends ItemListPanel<E> implements ListSelectionListener {

	public static final String EDIT_LIST_NAME = "editList"; //$NON-NLS-1$

	/**
	 * Created in initComponents together with tableModel; both are null until then.
	 */
	private EditableListTable<E> editTable;
	private ExpandableListTableModel<E> tableModel;

	public EditableListPanel(Component owner) {
		super(owner);
	}

	protected abstract CellRendererWithoutFocus createCellRenderer();

	protected abstract ExpandedRowPanel<E> createChildPanel(E item);

	public EditableListTable<E> getEditTable() {
		return editTable;
	}

	/**
	 * Finds the row by indexOf, so the match uses equals. An item not in the list selects nothing.
	 */
	public void selectItem(E item) {
		int i = getItems().indexOf(item);

		if (i > -1) {
			editTable.getSelectionModel().setSelectionInterval(i, i);
			// Scrolls the column 0 rectangle of that row into view, with its cell spacing
			// included.
			editTable.scrollRectToVisible(editTable.getCellRect(i, 0, true));
		}
	}

	@Override
	public void setItems(List<? extends E> items) {
		// Clears the selection and any expanded row before the list is swapped, so no row index
		// from the old list stays selected or expanded.
		getEditTable().clearSelection();
		getEditTable().collapseAllRows();
		super.setItems(items);
	}

	@Override
	protected void fireDataChanged() {
		tableModel.fireTableDataChanged();
	}

	public JTable getTable() {
		return editTable;
	}

	@Override
	protected int getSelectedIndex() {
		return editTable.getSelectedRow();
	}

	@Override
	protected void selectRow(int index) {
		setRowSelected(index, true);
	}

	@Override
	protected int[] getSelectedRows() {
		return editTable.getSelectedRows();
	}

	/**
	 * The show flag plays no part here; the row always becomes the single selection.
	 */
	@Override
	protected void setRowSelected(int index, boolean show) {
		editTable.getSelectionModel().setSelectionInterval(index, index);
	}

	@Override
	protected void fireRowDeleted(int index) {
		// Only a single-row event for that index is fired; the item list must already be changed
		// when this runs.
		tableModel.fireTableRowsDeleted(index, index);
	}

	@Override
	protected void fireRowInserted(E item, int index) {
		// Only the index reaches the model; the item argument is not forwarded.
		tableModel.fireTableRowsInserted(index, index);
	}

	@Override
	protected int rowAtPoint(Point p) {
		return getTable().rowAtPoint(p);
	}

	/**
	 * Read by the model's hasChild, so returning false for an item gives its row no child panel.
	 */
	protected boolean isEditable(E item) {
		return true;
	}

	@Override
	protected List<E> getItems() {
		// Overridden only to widen access within this package, for the table model.
		return super.getItems();
	}

	@Override
	protected void styleScrollPane(BorderlessScrollPane scrollPane) {
		super.styleScrollPane(scrollPane);
		scrollPane.getViewport().setBackground(new LazyUiManagerColor("Table.background")); //$NON-NLS-1$
	}

	@Override
	protected void initComponents() {
		// The model and table are built before super.initComponents, so whatever the superclass
		// setup reads through getTable or getEditorComponent already exists.
		tableModel = new ExpandableListTableModel<>(this);
		editTable = new EditableListTable<>(this, tableModel);
		editTable.setName(EDIT_LIST_NAME);
		editTable.setSelectionBackground(LafMetrics.selectionBackground());
		editTable.setSelectionForeground(new LazyUiManagerColor("Label.foreground")); //$NON-NLS-1$
		super.initComponents();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		// Registered after the superclass listeners, so this panel hears selection changes after
		// them.
		editTable.getSelectionModel().addListSelectionListener(this);
	}

	/**
	 * Remembers the selected item, fires a full data change (which can drop the selection), then
	 * selects the item again by equality. If the item has left the list, nothing is selected.
	 */
	public void refresh() {
		Object selected = getSelectedItem();
		tableModel.fireTableDataChanged();
		if (selected != null) {
			selectItem((E) selected);
		}
	}

	public void closeEditing() {
		getEditTable().closeEditor();
	}

	@Override
	protected void updateEmptyState() {
		super.updateEmptyState();
		// An empty list is repainted explicitly after the superclass updates its empty state.
		if (getItems().isEmpty()) {
			this.repaint();
		}
	}

	public boolean isEditingEnabled() {
		return true;
	}

	@Override
	public JComponent getEditorComponent() {
		return getTable();
	}
}
