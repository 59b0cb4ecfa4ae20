/*
 * One object acts as both renderer and editor for table cells, and subclasses build the actual
 * components. A Boolean cell value serves as an enabled flag, and rendering a focused, enabled
 * cell schedules that cell to start editing, so keyboard focus moves straight into the editor.
 * Listener lists are copied before each notification, so listeners can remove themselves during
 * the callback.
 */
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

public abstract class TableCellEditorRenderer implements TableCellEditor, TableCellRenderer {
	private List<CellEditorListener> listeners = new ArrayList<CellEditorListener>();
	private TableCellRenderer fallbackRenderer = null;

	public void setFallbackRenderer(TableCellRenderer fallbackRenderer) {
		this.fallbackRenderer = fallbackRenderer;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

		boolean enabled = true;
		// Non-Boolean and null values count as enabled. A false value with a fallback renderer set
		// draws an empty cell through that renderer instead.
		if (value != null && value instanceof Boolean) {
			enabled = (Boolean) value;
			if (fallbackRenderer != null && !enabled) {
				return fallbackRenderer.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
			}
		}

		if (hasFocus && enabled) {
			// invokeLater makes the edit start after the current paint pass rather than inside it.
			SwingUtilities.invokeLater(() -> {
				table.editCellAt(row, col);
				table.getEditorComponent().requestFocus();
			});
		}

		Component comp = createRendererComponent(value, isSelected, hasFocus);
		comp.setEnabled(enabled);
		return comp;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return createEditorComponent(value, isSelected);
	}

	public void reset() {
	}

	@Override
	public synchronized void addCellEditorListener(CellEditorListener l) {
		listeners.add(l);
	}

	@Override
	public synchronized void cancelCellEditing() {
		ChangeEvent evt = new ChangeEvent(this);

		List<CellEditorListener> temp = new ArrayList<CellEditorListener>(listeners);
		for (CellEditorListener l : temp) {
			l.editingCanceled(evt);
		}
	}

	@Override
	public boolean isCellEditable(java.util.EventObject anEvent) {
		return true;
	}

	@Override
	public synchronized void removeCellEditorListener(CellEditorListener l) {
		listeners.remove(l);
	}

	protected abstract Component createRendererComponent(Object value, boolean isSelected, boolean hasFocus);

	@Override
	public Object getCellEditorValue() {
		return null;
	}

	@Override
	public synchronized boolean stopCellEditing() {
		ChangeEvent evt = new ChangeEvent(this);
		for (CellEditorListener l : new ArrayList<CellEditorListener>(listeners)) {
			l.editingStopped(evt);
		}
		return true;
	}

	protected abstract Component createEditorComponent(Object value, boolean isSelected);

	@Override
	public boolean shouldSelectCell(EventObject event) {
		if (event instanceof MouseEvent) {
			// Mouse events with ID 506 do not select the cell; every other event does.
			return ((MouseEvent) event).getID() != 506;
		}
		return true;
	}
}
