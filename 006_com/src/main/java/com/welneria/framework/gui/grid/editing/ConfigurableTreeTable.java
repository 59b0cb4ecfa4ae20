package com.welneria.framework.gui.grid.editing;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.quicksearch.SearchColumn;
import com.jidesoft.grid.EditingNotStoppedException;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.grid.TreeTableModel;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Tree table configured by an expandable table panel.
 */
public class ConfigurableTreeTable extends QuickSearchTreeTable {

	private ExpandableTablePanel config;

	/**
	 * Constructor
	 *
	 * @param component the panel that configures this table.
	 */
	public ConfigurableTreeTable(ExpandableTablePanel component) {
		// Selection model depends on sorting support, but both variants drop selection additions
		// while the selection is locked.
		super(component.canCopy());
		this.config = component;
		if (config.canSort()) {
			setSelectionModel(new GuardedTableSelectionModel(this));
		} else {
			setSelectionModel(new GuardedSelectionModel(this));
		}

		// Typing alone does not start editing a cell.
		putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		setDoubleClickEnabled(config.hasHiddenGrid());
		
		addTreeExpansionListener(new ExpansionRefreshListener(this, config));

		if (!config.canEditCells()) {
			// Without cell editing no column holds the tree expander, and root handles are hidden
			// below.
			setExpandableColumn(-1);
		}
		setShowsRootHandles(config.canEditCells());

		if (config.hasHiddenGrid()) {
			// The same do-nothing action replaces next/previous column and next row navigation, so
			// those keys leave the selection unchanged.
			KeyNavigationAction selectKeyActionListener = new KeyNavigationAction(this);

			ActionMap actionMap = getActionMap();
			actionMap.put("selectNextColumnCell", selectKeyActionListener);
			actionMap.put("selectPreviousColumnCell", selectKeyActionListener);
			actionMap.put("selectNextRowCell", selectKeyActionListener);

			InputMap inputMap = getInputMap();
			// Home and End, with or without shift, jump to the first or last row instead of moving
			// across cells.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirstRow");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLastRow");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK), "selectFirstRowExtendSelection");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK), "selectLastRowExtendSelection");

			setSelectRowWhenToggling(true);
			
		}

		setEnabled2(component.canAdd());
		
		SwingUtils.applyTransparency(this);
	}

	@Override
	protected SearchColumn[] getSearchColumns() {
		return config.getActions();
	}
	
	@Override
	protected TableCellRenderer createCellRenderer() {
		return new TreeTableRenderer(this);
	}

	/**
	 * While dragging with the hidden grid on, a change with shift or control
	 * down is ignored; otherwise the selection is not extended.
	 * <br>
	 * @param rowIndex the row to select
	 * @param columnIndex the column to select
	 * @param toggle the requested toggle state, if applicable
	 * @param extend the requested extend state.
	 */
	@Override
	public void changeSelection(int rowIndex,
								int columnIndex,
								boolean toggle,
								boolean extend) {
		// During a hidden-grid drag a shift or control change is dropped entirely, and any other
		// change replaces the selection instead of extending it.
		if (config.hasHiddenGrid() && isDragging()) {
			if (isShiftDown() || isControlDown()) {
				return;
			} else {
				extend = false;
			}
		}
		super.changeSelection(rowIndex, columnIndex, toggle, extend);
	}

	public ExpandableTablePanel getConfig() {
		return config;
	}

	/**
	 * When the editor is removed, tells the panel which row was being edited.
	 *
	 * @param cellEditor the cell editor
	 */
	@Override
	public void setCellEditor(TableCellEditor cellEditor) {
		// The editing row must be read before super clears the editor, after which it is no longer
		// available.
		int editingRow = -1;

		if (cellEditor == null) {
			editingRow = getEditingRow();
		}

		super.setCellEditor(cellEditor);

		// config is null while the superclass constructor runs, since it is assigned only after
		// that call returns.
		if (cellEditor == null && config != null) {
			config.onSelectionChanged(editingRow);
		}
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		TableCellEditor cellEditor = super.getCellEditor(row, column);
		if (cellEditor instanceof TextFieldCellEditor) {
			((TextFieldCellEditor) cellEditor).setClickCountToStart(2);
		}

		return cellEditor;
	}

	/**
	 * Notifies the panel once editing has stopped; an edit that cannot be
	 * stopped is ignored.
	 *
	 * @param e the change event as defined by Swing.
	 */
	@Override
	public void editingStopped(ChangeEvent e) {
		// editPreviousCell runs only when super finished stopping the edit; a failed stop skips it
		// silently.
		try {
			super.editingStopped(e);
			config.editPreviousCell();
		} catch (EditingNotStoppedException ense) {
		}
	}

	@Override
	public void removeEditor() {
		super.removeEditor();
		config.onEditFinished();
	}

	@Override
	public boolean editCellAt(int row, int column, EventObject e) {
		// Each new edit starts out valid.
		this.config.setEditValid(true);
		return super.editCellAt(row, column, e);
	}

	/**
	 * Selects the given row, expanding its collapsed ancestors first. A null
	 * row clears the selection.
	 *
	 * @param row the row to selection
	 * @param isLead whether the row is a lead
	 */
	public void selectRow(final Row row, final boolean isLead) {
		if (row == null) {
			clearSelection();
		} else {
			TableModel model = getTreeTableModel();
			if (model instanceof TreeTableModel) {
				boolean refresh = false;

				// Expands every collapsed ancestor so the row has a visible index; the model is
				// refreshed once, only if anything changed.
				Expandable expandable = row.getParent();
				while (expandable != null) {
					if (!expandable.isExpanded()) {
						expandable.setExpanded(true);
						refresh = true;
					}

					expandable = expandable.getParent();
				}

				if (refresh) {
					((TreeTableModel) model).refresh();
				}

				int index = getRowIndex(row);
				int columnIndex = getSelectedColumn();
				// With no selected column the first column is used, so the row selection still
				// applies.
				if (columnIndex == -1) {
					columnIndex = 0;
				}
				// A lead row replaces the selection; any other row extends it.
				changeSelection(index, columnIndex, false, !isLead);
			}
		}
	}
	
	@Override
	protected void handleMouseEvent(MouseEvent e) {
		// On the expander, eat mouse-released events and toggle a row that is
		// not editable on a press with more than two clicks.
		super.handleMouseEvent(e);
		// The expander swallows releases; a press with more than two clicks toggles the row only
		// when the cell cannot be edited.
		if (isExpanderAt(e.getPoint())) {
			if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				e.consume();
			} else if (e.getClickCount() > 2 && e.getID() == MouseEvent.MOUSE_PRESSED) {

				Point p = e.getPoint();
				int row = rowAtPoint(p);
				int col = columnAtPoint(p);
				Row rowAt = getRowAt(row);
				// getRowAt was already called with the row index, possibly -1, before this check.
				if (row != -1 && !isCellEditable(row, col)) {
					if (toggleRow(rowAt)) {
						e.consume();
					}
				}
			}
		}
	}
	
	/**
	 * Selection is locked while dragging with control down and the hidden
	 * grid on.
	 *
	 * @return true if selection changes are to be ignored
	 */
	public boolean isSelectionLocked() {
		// Lock holds only while dragging with control down on a hidden grid.
		return config.hasHiddenGrid() && 
  			   isDragging() &&
  			   isControlDown();
	}
}
