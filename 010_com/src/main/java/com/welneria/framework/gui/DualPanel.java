package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Displays renderer component normally, but when the cell has focus, editing of the
 * cell is started with an editor component.
 */
public abstract class DualPanel implements TableCellEditor, TableCellRenderer {
	/**
	 * Guarded by the synchronized add, remove, cancel and stop methods.
	 */
	private List<CellEditorListener> listeners = new ArrayList<>();
	private TableCellRenderer renderer = null;

	/**
	 * If set, this renderer is used when a row is not enabled
	 * 
	 * @param renderer backup renderer to be used if component is not enabled
	 */
	public void setRenderer(TableCellRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Displays renderer component normally, but when the cell has focus, starts
	 * editing the cell.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		boolean enabled = true;
		// Only Boolean values carry an enabled flag. Any other value renders as enabled.
		if (value instanceof Boolean) {
			enabled = (Boolean) value;
			if (renderer != null && !enabled) {
				// A disabled cell with a backup renderer shows an empty string rather than the
				// value.
				return renderer.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			}
		}
		// start editing if cell has focus and is enabled
		if (hasFocus && enabled) {
			// Deferred so editing starts after the current paint pass, not while the table is
			// rendering. One task is queued for every focused, enabled render.
			SwingUtilities.invokeLater(() -> {
				table.editCellAt(row, column);
				table.getEditorComponent().requestFocus();
			});
		}
		// This local shadows the backup renderer field.
		Component renderer = createRendererComponent(value, isSelected, hasFocus);
		renderer.setEnabled(enabled);
		return renderer;
	}

	/**
	 * Returns the component to be used as an editor for the cell.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		Component editor = createEditorComponent(value, isSelected);
		return editor;
	}

	public void onEditStart() {
		// default is do nothing
	}

	/**
	 * Adds a cell editor listener.
	 */
	@Override
	public synchronized void addCellEditorListener(CellEditorListener l) {
		listeners.add(l);
	}

	/**
	 * Notifies all listeners that editing has been canceled.
	 */
	@Override
	public synchronized void cancelCellEditing() {
		ChangeEvent changeEvent = new ChangeEvent(this);
		// Iterates over a copy so a listener can remove itself during notification without a
		// ConcurrentModificationException.
		for (CellEditorListener listener : new ArrayList<>(listeners)) {
			listener.editingCanceled(changeEvent);
		}
	}

	@Override
	public boolean isCellEditable(EventObject itemEvent) {
		return true;
	}

	/**
	 * Removes a cell editor listener.
	 */
	@Override
	public synchronized void removeCellEditorListener(CellEditorListener l) {
		listeners.remove(l);
	}

	/**
	 * Returns no value.
	 */
	@Override
	public Object getCellEditorValue() {
		// JTable passes this value to the model's setValueAt when editing stops, so the model
		// receives null.
		return null;
	}

	/**
	 * Stops cell editing and notifies all listeners that editing has been stopped.
	 */
	@Override
	public synchronized boolean stopCellEditing() {
		ChangeEvent changeEvent = new ChangeEvent(this);
		for (CellEditorListener listener : new ArrayList<>(listeners)) {
			listener.editingStopped(changeEvent);
		}
		// Editing is never refused.
		return true;
	}

	protected abstract Component createRendererComponent(Object value, boolean isSelected, boolean hasFocus);

	protected abstract Component createEditorComponent(Object value, boolean isSelected);

	/**
	 * Mouse drags do not select the cell
	 */
	@Override
	public boolean shouldSelectCell(EventObject itemEvent) {
		if (itemEvent instanceof MouseEvent) {
			// False only for drag events. Clicks and non-mouse events select the cell.
			return ((MouseEvent) itemEvent).getID() != MouseEvent.MOUSE_DRAGGED;
		}
		return true;
	}
}
