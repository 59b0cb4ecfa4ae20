/*
 * A single-selection table bound to one value of an owning table view, shown beside the owner's
 * main table when that is a NestedTable. The constructor gets its model from createModel, adds a
 * fixed header with sort indicators, and lets a header click sort a ColumnTableModel. Focus and
 * keys are shared with the NestedTable. It reports focus when the main table has this value
 * focused, and Shift+Tab moves back to the value's row there. Key events go to the main table's
 * popup menu whenever it returns one. An optional context menu is created once by a factory and
 * reused.
 */
package com.zendeno.frontend.grid;

import com.welneria.framework.gui.UiMetrics;
import com.welneria.framework.gui.header.SortIndicatorDecorator;
import com.welneria.framework.gui.header.SortableTableModel;
import com.welneria.framework.gui.header.TableHeaderRenderer;
import com.welneria.framework.gui.table.BaseTable;
import com.jidesoft.grid.CellStyleTableHeader;
import com.zendeno.frontend.windows.export.ContextMenu;

import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public abstract class StyledTreeTable<T> extends BaseTable {
	private final T value;
	private final AbstractTableView<?, T, ?> owner;
	ContextMenu popupMenu;

	public StyledTreeTable(T value, AbstractTableView<?, T, ?> owner) {
		this.value = value;
		this.owner = owner;
		// createModel runs inside this constructor, before any subclass constructor body, so
		// subclass fields are still unset when it runs.
		TableModel installModel = createModel();
		setRowHeight(UiMetrics.getRowHeight());
		CellStyleTableHeader customHeader = new CellStyleTableHeader(this);
		if (installModel instanceof SortableTableModel) {
			customHeader.addCellDecorator(new SortIndicatorDecorator((SortableTableModel) installModel));
		}
		customHeader.setDefaultRenderer(new TableHeaderRenderer(this));
		customHeader.setReorderingAllowed(false);
		customHeader.setResizingAllowed(false);
		setTableHeader(customHeader);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setModel(installModel);
		if (installModel instanceof ColumnTableModel) {
			final ColumnTableModel tableModel = (ColumnTableModel) installModel;
			tableModel.rebuildColumnModel(this);
			customHeader.addMouseListener(createHeaderMouseListener(tableModel));
		}
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// On focus gain, the first row is selected when nothing is selected and rows
				// exist.
				if (getSelectedRow() == -1 && getRowCount() > 0) {
					getSelectionModel().setSelectionInterval(0, 0);
				}
			}
		});
	}

	protected abstract TableModel createModel();

	protected T getValue() {
		return value;
	}

	protected AbstractTableView<?, T, ?> getOwner() {
		return owner;
	}

	@Override
	public boolean hasFocus() {
		final NestedTable<T> mainTable = getAssociatedTable();
		if (mainTable != null && mainTable.isFocusedItem(value)) {
			return true;
		}
		return super.hasFocus();
	}

	private NestedTable<T> getAssociatedTable() {
		if (owner != null) {
			JTable mainTable2 = owner.getMainTable();
			if (mainTable2 instanceof NestedTable) {
				return (NestedTable<T>) mainTable2;
			}
		}
		return null;
	}

	@Override
	public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		if (e.getKeyCode() == KeyEvent.VK_TAB && e.getID() == KeyEvent.KEY_PRESSED) {
			// Any Tab that is not exactly Shift+Tab moves focus forward. Shift+Tab selects this
			// value's row in the main table and focuses it. Returning true keeps the table's own
			// Tab binding from running.
			if (e.getModifiersEx() != InputEvent.SHIFT_DOWN_MASK) {
				transferFocus();
			} else {
				int rowIndex = owner.getTableModel().indexOfRow(value);
				JTable dataTable = owner.getMainTable();
				dataTable.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
				dataTable.requestFocusInWindow();
			}
			return true;
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	private MouseListener createHeaderMouseListener(final ColumnTableModel<?> tableModel) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int columnIndex = getTableHeader().columnAtPoint(e.getPoint());
				if (columnIndex > -1) {
					int modelIndex = convertColumnIndexToModel(columnIndex);
					// The clicked view column is converted to its model index before sorting, so
					// the sort follows the model column even if the two orders differ.
					tableModel.sortByColumn(modelIndex, true);
					getTableHeader().repaint();
				}
			}
		};
	}

	@Override
	protected void processKeyEvent(KeyEvent e) {
		final NestedTable<T> mainTable = getAssociatedTable();
		if (mainTable != null) {
			// When the main table returns a popup menu, key events go there and this table does
			// not process them.
			JPopupMenu popupMenu3 = mainTable.getPopupMenu();
			if (popupMenu3 != null) {
				popupMenu3.dispatchEvent(e);
				return;
			}
		}
		super.processKeyEvent(e);
	}

	protected void installPopupMenu(PopupMenuFactory factory) {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				// Which mouse event is the popup trigger depends on the platform, so press,
				// release and click all pass through this check. The row under the pointer is
				// selected before the menu appears. The menu is created once, but a new
				// GClosure3x1 listener is added every time it is shown.
				if (!e.isPopupTrigger()) {
					return;
				}
				int x = e.getX();
				int y = e.getY();
				if (isShowing()) {
					int row = rowAtPoint(new Point(x, y));
					if (row > -1) {
						clearSelection();
						getSelectionModel().setSelectionInterval(row, row);
					}
					if (popupMenu == null) {
						popupMenu = factory.create();
					}
					popupMenu.addPopupMenuListener(new GClosure3x1(this));
					popupMenu.show(StyledTreeTable.this, x, y);
				}
			}
		});
	}

	@FunctionalInterface
	public interface PopupMenuFactory {
		ContextMenu create();
	}
}
