package com.welneria.framework.gui.editor.table;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnTableModel;
import com.welneria.framework.gui.table.row.OwnedTable;
import com.welneria.framework.gui.table.row.RowTableModel;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * A table of row objects with actions to add, edit, delete and (if the rows may be reordered)
 * move rows, offered as buttons beside the table, in its popup menu and on the keyboard. Each row
 * reads, writes and validates its own cells. A subclass sets its own fields first and then calls
 * {@link #initPanel()}, which creates the table from {@link #getColumns()}, the actions and the
 * popup menu. If the panel is not editable, the actions are not offered; cells stay editable as
 * their columns allow.
 *
 * @param <R> the row type
 */
public abstract class EditableTablePanel<R extends ColumnTableModel<?>> extends JPanel {
    private final JComponent parentComponent;
    private RowTableModel<R> tableModel;
    private OwnedTable table;
    private boolean modified;

    private Action addAction;
    private Action editAction;
    private Action deleteAction;
    private Action moveUpAction;
    private Action moveDownAction;

    protected EditableTablePanel(JComponent parentComponent) {
        super(new BorderLayout(5, 0));
        this.parentComponent = parentComponent;
    }

    public abstract ColumnDefinition[] getColumns();

    /**
     * Called by the add action; adds a new row, usually after asking the user for its data.
     */
    public abstract void addNew();

    protected abstract String getEditDescription();

    protected abstract String getAddActionName();

    protected abstract String getAddDescription();

    /**
     * @return the question asked before the given number of selected rows is deleted
     */
    protected abstract String getDeleteAlert(int count);

    /**
     * Whether rows can be added, edited and deleted through the actions.
     */
    protected boolean isEditable() {
        return true;
    }

    /**
     * Whether the rows can be moved up and down.
     */
    protected boolean isReorderable() {
        return true;
    }

    /**
     * Builds the panel; the subclass calls it once, after its own fields are set.
     */
    protected void initPanel() {
        tableModel = new RowTableModel<>(getColumns());
        table = new OwnedTable(this, tableModel);
        table.getSelectionModel().addListSelectionListener(e -> updateActions());
        tableModel.addTableModelListener(e -> updateActions());

        createActions();
        registerActions();

        MenuBuilder popupMenu = new MenuBuilder();
        customizePopupMenu(popupMenu);
        table.setComponentPopupMenu(popupMenu.createPopupMenu());

        add(new JScrollPane(table), BorderLayout.CENTER);
        if (isEditable()) {
            add(createButtonBox(), BorderLayout.EAST);
        }
        updateActions();
    }

    protected void createActions() {
        addAction = new AbstractAction(getAddActionName()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addNew();
            }
        };
        addAction.putValue(Action.SHORT_DESCRIPTION, getAddDescription());
        addAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));

        editAction = new AbstractAction("Edit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedRow();
            }
        };
        editAction.putValue(Action.SHORT_DESCRIPTION, getEditDescription());

        deleteAction = new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedRows();
            }
        };
        deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        moveUpAction = new AbstractAction("Move Up") {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedRow(-1);
            }
        };
        moveDownAction = new AbstractAction("Move Down") {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedRow(1);
            }
        };
    }

    /**
     * Binds Insert to the add action and Delete to the delete action while the table has the focus.
     */
    protected void registerActions() {
        if (isEditable()) {
            KeyBindings.bindAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, table, addAction);
            KeyBindings.bindAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, table, deleteAction);
        }
    }

    /**
     * Adds the row actions; subclasses add their own entries after calling this.
     */
    protected void customizePopupMenu(MenuBuilder popupMenu) {
        if (isEditable()) {
            popupMenu.addAction(addAction, MenuBuilder.PRIORITY_HIGH + 50);
            popupMenu.addAction(editAction, MenuBuilder.PRIORITY_HIGH + 50);
            popupMenu.addAction(deleteAction, MenuBuilder.PRIORITY_HIGH + 50);
            if (isReorderable()) {
                popupMenu.addAction(moveUpAction, MenuBuilder.PRIORITY_NORMAL + 40);
                popupMenu.addAction(moveDownAction, MenuBuilder.PRIORITY_NORMAL + 40);
            }
        }
    }

    private Box createButtonBox() {
        Box box = Box.createVerticalBox();
        box.add(new JButton(addAction));
        box.add(Box.createVerticalStrut(5));
        box.add(new JButton(editAction));
        box.add(Box.createVerticalStrut(5));
        box.add(new JButton(deleteAction));
        if (isReorderable()) {
            box.add(Box.createVerticalStrut(10));
            box.add(new JButton(moveUpAction));
            box.add(Box.createVerticalStrut(5));
            box.add(new JButton(moveDownAction));
        }
        box.add(Box.createVerticalGlue());
        return box;
    }

    public JComponent getParentComponent() {
        return parentComponent;
    }

    public OwnedTable getTable() {
        return table;
    }

    public RowTableModel<R> getTableModel() {
        return tableModel;
    }

    /**
     * @return a new list of the rows in table order, so rows can be removed while it is iterated
     */
    public List<R> getRows() {
        return new ArrayList<>(tableModel.getRows());
    }

    /**
     * Replaces all rows; the panel is then unmodified.
     */
    public void setRows(List<R> rows) {
        stopEditing();
        tableModel.setRows(new ArrayList<>(rows));
        modified = false;
    }

    /**
     * Appends the row and selects it.
     */
    public void addRow(R row) {
        tableModel.addRow(row);
        int index = tableModel.getRowCount() - 1;
        table.getSelectionModel().setSelectionInterval(index, index);
        table.scrollRectToVisible(table.getCellRect(index, 0, true));
    }

    public void modified() {
        modified = true;
        firePropertyChange("modified", false, true);
    }

    public boolean isModified() {
        return modified;
    }

    private void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    private void editSelectedRow() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        for (int column = 0; column < table.getColumnCount(); column++) {
            if (table.isCellEditable(row, column)) {
                if (table.editCellAt(row, column) && table.getEditorComponent() != null) {
                    table.getEditorComponent().requestFocusInWindow();
                }
                return;
            }
        }
    }

    private void deleteSelectedRows() {
        int[] selected = table.getSelectedRows();
        if (selected.length == 0) {
            return;
        }
        DialogOption option = AppContext.getInstance().showChoiceAlert(this, "Confirm Delete", getDeleteAlert(selected.length),
                DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE);
        if (option != DialogOption.YES) {
            return;
        }
        stopEditing();
        for (int i = selected.length - 1; i >= 0; i--) {
            tableModel.removeRow(table.convertRowIndexToModel(selected[i]));
        }
        modified();
    }

    private void moveSelectedRow(int offset) {
        int row = table.getSelectedRow();
        int target = row + offset;
        if (row < 0 || target < 0 || target >= tableModel.getRowCount()) {
            return;
        }
        stopEditing();
        List<R> rows = new ArrayList<>(tableModel.getRows());
        rows.add(target, rows.remove(row));
        tableModel.setRows(rows);
        table.getSelectionModel().setSelectionInterval(target, target);
        modified();
    }

    private void updateActions() {
        if (addAction == null) {
            return;
        }
        int count = table.getSelectedRowCount();
        int row = table.getSelectedRow();
        editAction.setEnabled(count == 1);
        deleteAction.setEnabled(count > 0);
        moveUpAction.setEnabled(count == 1 && row > 0);
        moveDownAction.setEnabled(count == 1 && row < tableModel.getRowCount() - 1);
    }
}
