/*
 * Shows a ListPanel's items as rows of a tree table whose columns come from getColumnDefs, and
 * handles adding, deleting, moving and in-place editing of those rows. initScrollPane builds the
 * table, attaches a CellValidator and creates the model. setRows rebuilds the model before loading
 * rows, and refreshModel reapplies column renderers, editors and widths each time. updateState
 * enables the add, edit, delete and move sections from the current selection. Editing shares state
 * with CellValidator, which writes the valid flag; onEditFinished and editPreviousCell read that
 * flag together with lastEdited and a queue of columns still to edit.
 */
package com.welneria.framework.gui.grid.editing;

import com.welneria.framework.gui.quicksearch.SearchColumn;
import com.welneria.framework.gui.listpanel.ListPanel;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.grid.TreeTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Shows a list of items using configurable list panel.
 */
public abstract class ExpandableTablePanel extends ListPanel implements ListSelectionListener {

	/**
	 * Used as the intercell spacing when the grid is hidden.
	 */
	private static final Dimension ZERO_SIZE = new Dimension();
	private static final int MIN_COLUMN_WIDTH = 50;

	static {
		// Runs once at class load, so the default editors and renderers are registered before any
		// table is built.
		CellEditorManager.initDefaultEditor();
		CellRendererManager.initDefaultRenderer();
	}

    private SpecTableModel model;
    ConfigurableTreeTable table;
    /**
     * Row marked by editCell when first is true; onEditFinished removes it if validation failed.
     */
    private EnumExpandableRow lastEdited;

    boolean valid;

    /**
     * Column indices still to edit. For ALL_EMPTY, columns are added at index 0 in rising order,
     * so pop returns them in rising order: from column 1 with empty columns 2, 3 and 4, the stack
     * is [4, 3, 2] and pops 2, then 3, then 4.
     */
    private Stack editStack = new Stack();

	public ExpandableTablePanel(Component target) {
		super(target);
	}

	public abstract ColumnSpecSource[] getColumnDefs();

	protected SpecTableModel createModel() {
	    return new SpecTableModel(this);
	}

	protected void refreshModel() {
	    model = createModel();
	    // Column settings are applied after setModel because applyColumnSettings looks columns up
	    // by index in the table's current column model.
	    table.setModel(model);
		applyColumnSettings();
	}

	@Override
	public void setEnabled(boolean flag) {
		// The table and its header follow the panel's enabled state, and the action sections are
		// then recomputed.
		super.setEnabled(flag);
		table.setEnabled(flag);
		table.getTableHeader().setEnabled(flag);
		updateState();
	}

	public boolean canEditCells() {
		return false;
	}

	@Override
	protected JComponent createView() {
		return table;
	}

	public void refresh() {
		table.dismiss();
	}

	/**
	 * Actions may proceed only if any open cell edit can be committed.
	 */
	@Override
	public boolean canAct() {
		return stopEditing();
	}

	@Override
	public void showPopup() {
		refresh();
		super.showPopup();
	}

	@Override
	protected void initScrollPane() {
	    // The table is created first because every later step in this method reads the table
	    // field.
	    table = new ConfigurableTreeTable(this);
	    table.setSortable(false);
	    table.getTableHeader().setReorderingAllowed(false);
	    updateRowHeight();
        if (hasHiddenGrid()) {
            table.setShowGrid(false);
            // A zero preferred size collapses the header so no column titles take space.
            table.getTableHeader().setPreferredSize(new Dimension(0, 0));
            table.setIntercellSpacing(ZERO_SIZE);
        }
        table.addValidator(new CellValidator(this));
	    refreshModel();
	    super.initScrollPane();
	}

	protected void updateRowHeight() {
        // Uses the larger of one text line's height and the minimum: a label 16 high with the
        // default minimum of 18 gives rows 18 high.
        table.setRowHeight(Math.max(new JLabel(" ").getPreferredSize().height, getMinRowHeight()));
	}

    protected boolean hasHiddenGrid() {
        return false;
    }

    protected int getMinRowHeight() {
        return 18;
    }

	public void cancelEditing() {
		CellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.cancelCellEditing();
		}
	}

    /**
     * stopCellEditing can refuse, for example when validation fails, so success is judged by the
     * editor being gone afterwards; with no open editor the result is true.
     */
    public boolean stopEditing() {
		CellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
			return table.getCellEditor() == null;
		}
		return true;
    }

    protected int getMaxSelectedIndex() {
        return table.getSelectionModel().getMaxSelectionIndex();
    }

    protected int getMinSelectedIndex() {
        return table.getSelectionModel().getMinSelectionIndex();
    }

	/**
	 * The column model must have at least as many columns as there are specs, or getColumn throws.
	 * A null renderer or editor class leaves the column without its own, so JTable falls back to
	 * its defaults for the column class.
	 */
	protected void applyColumnSettings() {
		TableColumnModel columnModel = table.getColumnModel();
		ColumnSpecSource[] specs = getColumnDefs();
		for (int i = 0; i < specs.length; i++) {
			ColumnSpec columnSpec = specs[i].getColumnSpec();
			TableColumn column = columnModel.getColumn(i);
			column.setCellRenderer((TableCellRenderer) instantiate(columnSpec.getRendererClass()));
			column.setCellEditor((TableCellEditor) instantiate(columnSpec.getEditorClass()));
			column.setPreferredWidth(columnSpec.getWidth());
			column.setMaxWidth(columnSpec.getMaxWidth());
			// The minimum width is never below getMinColumnWidth: with the default of 50, a depth
			// of 30 gives 50 and a depth of 80 gives 80.
			column.setMinWidth(Math.max(getMinColumnWidth(), columnSpec.getDepth()));
		}
	}

    protected int getMinColumnWidth() {
        return MIN_COLUMN_WIDTH;
    }

	/**
	 * Needs an accessible no-argument constructor. Any reflective failure is rethrown unchecked,
	 * so one bad spec stops applyColumnSettings.
	 */
	protected Object instantiate(Class cls) {
		if (cls == null)
			return null;
		try {
			return cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void addMouseListeners() {
		super.addMouseListeners();
		table.getSelectionModel().addListSelectionListener(this);
	}

    public ConfigurableTreeTable getTable() {
        return table;
    }

	protected SpecTableModel getModel() {
		return model;
	}

    public void setRows(List rows) {
        // A fresh model drops the previous rows and reapplies column settings before the new rows
        // load.
        refreshModel();
		model.setOriginalRows(rows);
		updateState();
	}

	public List getChildRows() {
		List children = getRootRow().getChildren();
		// Returns a copy, so callers can change the list without touching the tree. The copy is
		// empty when the root has no child list.
		return children == null ? new ArrayList() : new ArrayList(children);
	}

    protected ExpandableRow getRootRow() {
        return (ExpandableRow) model.getRoot();
    }

    public SpecTableModel getTreeModel() {
        return model;
    }

    public void selectRow(EnumExpandableRow row) {
        selectRow(row, true);
    }

	public void selectRow(EnumExpandableRow row, boolean expand) {
	    table.selectRow(row, expand);
	    int index = table.getRowIndex(row);
	    // A row that is not displayed gives -1, so nothing scrolls.
	    if (index > -1) {
	        table.scrollRectToVisible(table.getCellRect(index, 0, true));        
	    }
	}

    protected void appendRow(EnumExpandableRow row) {
        insertRow(row, -1);
    }

    protected void insertRow(EnumExpandableRow row, int position) {
        ExpandableRow root = (ExpandableRow) getTreeModel().getRoot();
        // Position -1, or a position equal to the child count, appends at the end of the root's
        // children; any other value inserts at that index. The new row is then selected.
        if (position == -1 || position == root.getChildrenCount()) {
            model.addRow(root, row);
        } else {
            model.addRow(root, position, row);
        }
        table.setSelectedRow(row);
    }

	public int[] getSelectedRows() {
		return table.getSelectedRows();
	}

	@Override
	protected void updateState() {
		int[] selected = table.getSelectedRows();
		if (hasAddSection()) {
	        getAddSection().setEnabled(isEnabled());        
	    }
		if (hasEditSection()) {
	        // Editing needs exactly one selected row, and that row must report isResizable.
	        boolean editable = isEnabled() && selected.length == 1 && getEntryAt(selected[0]).isResizable();
            getEditSection().setEnabled(editable);        
		}
		if (hasDeleteSection()) {
		    boolean removable = isEnabled() && anyRemovable(selected);
		    getDeleteSection().setEnabled(removable);		
		}
		if (hasSortSection()) {
	        // Moving needs a contiguous selection of visible rows under one parent. Up needs a
	        // visible previous sibling of the first row; down needs a visible next sibling of the
	        // last row. getSortSection controls up and getReorderSection controls down.
	        boolean selectionValid = isEnabled() && isContiguous(selected) && sameParent(selected) && allMovable(selected);
	        boolean moveUpEnabled = selectionValid && indexInParent(selected[0]) > 0
	        	&& ((EnumExpandableRow) getEntryAt(selected[0]).getPreviousSibling()).isVisible();
	        boolean moveDownEnabled = selectionValid && indexInParent(selected[selected.length - 1]) < childCountOf(selected[selected.length - 1]) - 1 
	        	&& ((EnumExpandableRow) getEntryAt(selected[selected.length - 1]).getNextSibling()).isVisible();
	        getSortSection().setEnabled(moveUpEnabled);
	        getReorderSection().setEnabled(moveDownEnabled);		
		}
	}

    /**
     * Returns true as soon as one selected row is enabled; an empty selection gives false.
     */
    protected boolean anyRemovable(int[] selected) {
        boolean removable = false;
        for (int selectedValue : selected) {
            if (getEntryAt(selectedValue).isEnabled()) {
                removable = true;
                break;
            }
        }
        return removable;
    }

    /**
     * Returns true for an empty selection.
     */
    protected boolean allMovable(int[] selected) {
        for (int index : selected) {
            if (!getEntryAt(index).isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parents are compared by identity; a selection of zero or one row passes.
     */
    private boolean sameParent(int[] selected) {
		Expandable parent = null;
		for (int row : selected) {
			Expandable current = getEntryAt(row).getParent();
			if (parent != null && parent != current)
				return false;
			parent = current;
		}
		return true;
	}

    public EnumExpandableRow getEntryAt(int i) {
        return (EnumExpandableRow) table.getRowAt(i);
    }

    protected EnumExpandableRow toEntry(Row row) {
        return (EnumExpandableRow) row;
    }

	private int childCountOf(int row) {
		return getEntryAt(row).getParent().getChildrenCount();
	}

	private int indexInParent(int row) {
	    Row entry = getEntryAt(row);
		Expandable entryParent = entry.getParent();
		return entryParent.getChildIndex(entry);
	}

	@Override
	protected boolean hitsItem(Point point) {
		// The value is a row index. Clicking an unselected row first commits any open edit; if
		// that fails, the click does not count as a hit. Otherwise only that row is selected,
		// while a click inside the selection keeps it whole.
		int column = table.rowAtPoint(point);
		if (column == -1) {
			return false;
		}
		if (!table.getSelectionModel().isSelectedIndex(column)) {
			if (!stopEditing())
				return false;
			table.getSelectionModel().setSelectionInterval(column, column);
		}
		return true;
	}

    @Override
    protected void onDelete() {
        refresh();
        int[] selected = table.getSelectedRows();
        int selectedCount = selected.length;
        if (selectedCount == 0) {
            return;
        }
        if (!confirmDelete(selectedCount > 1)) {
            return;
        }

        // Ancestors of the first selected row, nearest first, each mapped to getChildIndex of that
        // row. The insertion order of LinkedHashMap keeps that order for the selection step below.
        LinkedHashMap originalIndexMap = new LinkedHashMap();
        EnumExpandableRow firstRemoved = getEntryAt(selected[0]);
        ExpandableRow parent = (ExpandableRow) firstRemoved;
        while ((parent = (ExpandableRow) parent.getParent()) != null) {
            originalIndexMap.put(parent, parent.getChildIndex(firstRemoved));
        }

        // Removes rows from the bottom up so the lower view indices stay valid; disabled rows are
        // kept.
        for (int i = selectedCount - 1; i >= 0; i--) {
            EnumExpandableRow entry = getEntryAt(selected[i]);
            if (entry.isEnabled()) {
                model.removeRow(entry);
            }
        }

        Iterator keys = originalIndexMap.entrySet().iterator();
        while (keys.hasNext()) {
            Map.Entry next = (Map.Entry) keys.next();
            ExpandableRow row = (ExpandableRow) next.getKey();
            // An ancestor with no parent that is not the root was itself removed, so it is skipped
            // in favour of the next one up.
            if (row.getParent() == null && row != getRootRow()) {
                continue;
            }
            Row toSelect;
            if (row.getChildrenCount() == 0) {
                if (row == getRootRow()) {
                    toSelect = null;
                } else {
                    toSelect = row;
                }
            } else {
                // The remembered index is clamped to the last child: deleting C at index 2 of A,
                // B, C leaves A, B, and min(2, 1) = 1 selects B.
                toSelect = (Row) row.getChildAt(Math.min((Integer) next.getValue(), row.getChildrenCount() - 1));
            }
            table.setSelectedRow(toSelect);
            break;
        }

        onReload();
    }   

    @Override
    protected void onSortUp() {
        refresh();
        // The lead row is saved before the selection is cleared so focusRow can restore it.
        EnumExpandableRow focus = getEntryAt(table.getSelectionModel().getLeadSelectionIndex());
        int[] selected = table.getSelectedRows();
		table.clearSelection();
		for (int i : selected) {
            EnumExpandableRow row = getEntryAt(i);
            Expandable parent = row.getParent();
			// Only rows under the root or under a sortable parent move. Each moved row is
			// reselected at its new index, and any row left in place drops out of the selection.
			if (parent == getRootRow() || ((EnumExpandableRow) parent).isSortable()) {
                model.moveUpRow(row);
			    int selectedIndex = table.getRowIndex(row);
			    table.getSelectionModel().addSelectionInterval(selectedIndex, selectedIndex);
			}
		}
        focusRow(focus);
        onReload();
    }

    @Override
    protected void onSortDown() {
        refresh();
        EnumExpandableRow focus = getEntryAt(table.getSelectionModel().getLeadSelectionIndex());
        int[] selected = table.getSelectedRows();
        table.clearSelection();
        // Rows are processed from the bottom so each one moves into a slot the one below has
        // already left.
        for (int i = selected.length - 1; i >= 0; i--) {
            EnumExpandableRow row = getEntryAt(selected[i]);
            Expandable parent = row.getParent();
            if (parent == getRootRow() || ((EnumExpandableRow) parent).isSortable()) {
                model.moveDownRow(row);
                int selectedIndex = table.getRowIndex(row);
                table.getSelectionModel().addSelectionInterval(selectedIndex, selectedIndex);
            }
        }
        focusRow(focus);
        onReload();
    }

    private void focusRow(Row focus) {
        int index = table.getRowIndex(focus);
        // Moves only the lead, not the selected set, then scrolls that row into view.
        table.getSelectionModel().setLeadSelectionIndex(index);
        table.scrollRowToVisible(index);
    }

	@Override
	protected void styleScrollPane(JScrollPane scrollPane) {
		super.styleScrollPane(scrollPane);
		// Fills the viewport area below the last row with the table background.
		scrollPane.getViewport().setBackground(UIManager.getColor("Table.background"));
	}

	public void onSelectionChanged(int mode) {
	}

	public void removeEditableRows() {
		int[] selectedRows = getSelectedRows();
		TreeTableModel treeModel = getTreeModel();
		EnumExpandableRow focused = null;
		// Goes bottom-up so the remaining view indices stay valid. focused ends up pointing at the
		// topmost enabled row's previous sibling, or at its parent when it has no previous sibling
		// and is below the top level.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
		    EnumExpandableRow row = (EnumExpandableRow) table.getRowAt(selectedRows[i]);
		    if (row.isEnabled()) {
		        focused = (EnumExpandableRow) row.getPreviousSibling();
                if (focused == null && row.getLevel() > 1) {
                    focused = (EnumExpandableRow) row.getParent();
                }
                treeModel.removeRow(selectedRows[i]);
		    }
		}
		if (focused != null) {
            selectRow(toEntry(focused));
		}
	}

    public void focusTable() {
        table.requestFocus();
    }

    public boolean canAdd() {
        return true;
    }

    public boolean canSort() {
        return false;
    }

    public boolean canCopy() {
        return false;
    }

    public SearchColumn[] getActions() {
        return new SearchColumn[0];
    }

    public String getColumnTooltip(int i) {
        return null;
    }

    public EditorContext getEditorContext(int i) {
        return null;
    }

    protected void editCell(EnumExpandableRow row, int column, boolean first, EditMode mode) {
        // Any mode except KEEP discards the pending columns.
        if (mode != EditMode.KEEP) {
            editStack.clear();
        }
        getTable().editCellAt(getTable().getRowIndex(row), column);
        TableCellEditor editor = getTable().getCellEditor();
        if (editor instanceof TextFieldCellEditor) {
            ((TextFieldCellEditor) editor).getTextField().requestFocus();
        }
        // A first edit marks the row and sets valid to false, so onEditFinished removes the row
        // unless a later validation succeeds.
        if (first) {
            setLastEdited(row);
            setEditValid(false);
        }
        if (mode == EditMode.ALL_EMPTY) {
            ColumnSpecSource[] specs = getColumnDefs();
            for (int i = column + 1; i < specs.length; i++) {
                // Only columns after the edited one whose value equals the empty string are
                // queued.
                if ("".equals(row.getValueAt(i))) {
                    editStack.add(0, i);
                }
            }
        }
    }

    protected void startEditing(EnumExpandableRow row, int column) {
        editCell(row, column, false, EditMode.NONE);
    }

    protected void onEditFinished() {
        // Removal happens only when the last validation failed and the single selected row is the
        // one editCell marked. removeEditableRows still skips the row if it is disabled.
        if (!valid && table.getSelectedRowCount() == 1) {
            if (table.getRowAt(table.getSelectedRow()) == lastEdited) {
                removeEditableRows();
                editStack.clear();
            }
        }
        lastEdited = null;
    }

    protected void setEditValid(boolean valid) {
        this.valid = valid;
    }

    protected void setLastEdited(EnumExpandableRow row) {
        lastEdited = row;
    }

    public void editPreviousCell() {
        // After a failed validation, the queue is dropped and no further column opens.
        if (!valid) {
            editStack.clear();
            return;
        }
        if (editStack.isEmpty()) {
            return;
        }
        int column = (Integer) editStack.pop();
        Row row = table.getRowAt(table.getSelectedRow());
        // KEEP leaves the rest of the queue in place for the next call.
        editCell(toEntry(row), column, false, EditMode.KEEP);
    }
}
