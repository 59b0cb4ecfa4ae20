package com.welneria.framework.gui.table.list;

import com.welneria.framework.gui.menu.ContentElement;
import com.welneria.framework.gui.table.columns.ColumnTableModel;
import com.welneria.framework.gui.table.row.RowTableModelBase;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A table of rows whose Add button opens a popup menu of the entries a subclass offers
 * (addPopupMenuItems), with optional actions to enable and disable, move and copy the selected
 * rows. A subclass calls {@link #initialize()} at the end of its constructor; createComponents()
 * runs from there, after the subclass has set its fields.
 */
public abstract class TableListPanel<R extends ColumnTableModel<?>> extends RowTableModelBase<R> {
    private Action enableAction;
    private Action disableAction;
    private Action moveUpAction;
    private Action moveDownAction;
    private Action copyAction;
    private boolean initialized;

    protected TableListPanel(Component parent) {
        super(parent);
    }

    /**
     * Creates the subclass components and brings the actions up to date.
     */
    protected void initialize() {
        createComponents();
        initialized = true;
        updateActions();
    }

    /**
     * Creates what the subclass needs beyond the table. Does nothing by default.
     */
    protected void createComponents() {
    }

    /**
     * Whether the rows may be changed. True by default.
     */
    public boolean isEditable() {
        return true;
    }

    /**
     * Adds the entries of the Add popup menu. Adds nothing by default.
     */
    protected void addPopupMenuItems(JPopupMenu menu) {
    }

    protected boolean isEnablingSupported() {
        return false;
    }

    protected boolean isCopySupported() {
        return false;
    }

    @Override
    protected void createActions() {
        super.createActions();
        enableAction = new AbstractAction("Enable") {
            public void actionPerformed(ActionEvent e) {
                setSelectedEnabled(true);
            }
        };
        disableAction = new AbstractAction("Disable") {
            public void actionPerformed(ActionEvent e) {
                setSelectedEnabled(false);
            }
        };
        moveUpAction = new AbstractAction("Move up") {
            public void actionPerformed(ActionEvent e) {
                moveSelected(-1);
            }
        };
        moveDownAction = new AbstractAction("Move down") {
            public void actionPerformed(ActionEvent e) {
                moveSelected(1);
            }
        };
        copyAction = new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                copySelected();
            }
        };
    }

    @Override
    protected void registerActions(ContentElement callback) {
        super.registerActions(callback);
        if (isEnablingSupported()) {
            callback.add(enableAction, ContentElement.PRIORITY_NORMAL);
            callback.add(disableAction, ContentElement.PRIORITY_NORMAL);
        }
        if (isMoveSupported()) {
            callback.add(moveUpAction, ContentElement.PRIORITY_NORMAL);
            callback.add(moveDownAction, ContentElement.PRIORITY_NORMAL);
        }
        if (isCopySupported()) {
            callback.add(copyAction, ContentElement.PRIORITY_NORMAL);
        }
    }

    public Action getEnableAction() {
        return enableAction;
    }

    public Action getDisableAction() {
        return disableAction;
    }

    /**
     * The model indices of the selected rows, in ascending order.
     */
    public int[] getSelectedRows() {
        int[] rows = getTable().getSelectedRows();
        for (int i = 0; i < rows.length; i++)
            rows[i] = getTable().convertRowIndexToModel(rows[i]);
        java.util.Arrays.sort(rows);
        return rows;
    }

    /**
     * The selected rows were enabled or disabled; a subclass changes its rows and calls this.
     */
    public void setSelectedEnabled(boolean enabled) {
        modified();
        updateActions();
    }

    /**
     * Opens the Add popup menu at the mouse pointer.
     */
    @Override
    public void addNewRow() {
        JPopupMenu menu = new JPopupMenu();
        addPopupMenuItems(menu);
        if (menu.getComponentCount() == 0)
            return;
        Point point = new Point(0, getHeight());
        PointerInfo pointer = MouseInfo.getPointerInfo();
        if (pointer != null) {
            point = pointer.getLocation();
            SwingUtilities.convertPointFromScreen(point, this);
        }
        menu.show(this, point.x, point.y);
    }

    @Override
    public String getTypeName(boolean plural) {
        return plural ? "entries" : "entry";
    }

    @Override
    protected String getEditDescription() {
        return "Edit the selected entry";
    }

    @Override
    protected String getAddActionName() {
        return "Add";
    }

    @Override
    protected String getAddDescription() {
        return "Add an entry";
    }

    @Override
    protected String getDeleteConfirmation(int selectionLength) {
        return selectionLength == 1 ? "Delete the selected entry?" : "Delete the " + selectionLength + " selected entries?";
    }

    @Override
    protected void updateActions() {
        super.updateActions();
        if (initialized)
            updateActionStates();
    }

    /**
     * Enables the actions for the current selection; a subclass may narrow them further.
     */
    protected void updateActionStates() {
        int[] rows = getSelectedRows();
        boolean editable = isEditable();
        enableAction.setEnabled(editable && rows.length > 0);
        disableAction.setEnabled(editable && rows.length > 0);
        moveUpAction.setEnabled(editable && rows.length > 0 && rows[0] > 0);
        moveDownAction.setEnabled(editable && rows.length > 0 && rows[rows.length - 1] < getRows().size() - 1);
        copyAction.setEnabled(editable && rows.length > 0);
    }

    private void moveSelected(int delta) {
        stopEditing();
        int[] rows = getSelectedRows();
        List<R> list = new ArrayList<R>(getRows());
        if (rows.length == 0 || rows[0] + delta < 0 || rows[rows.length - 1] + delta >= list.size())
            return;
        List<R> moved = new ArrayList<R>();
        for (int row : rows)
            moved.add(list.get(row));
        if (delta < 0) {
            for (int row : rows)
                java.util.Collections.swap(list, row, row + delta);
        } else {
            for (int i = rows.length - 1; i >= 0; i--)
                java.util.Collections.swap(list, rows[i], rows[i] + delta);
        }
        getTableModel().setRows(list);
        getTable().clearSelection();
        for (R row : moved) {
            int index = getTable().convertRowIndexToView(list.indexOf(row));
            getTable().getSelectionModel().addSelectionInterval(index, index);
        }
        modified();
    }

    /**
     * Copying needs rows that can copy themselves; a subclass that supports it overrides this.
     */
    protected void copySelected() {
    }
}
