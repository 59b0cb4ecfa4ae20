package com.welneria.framework.gui.table.row;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.menu.ContentElement;
import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnInfo;
import com.welneria.framework.gui.table.columns.ColumnTableModel;
import com.welneria.framework.gui.table.columns.ValidationContext;
import com.jidesoft.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table of row objects with buttons to add, edit and remove rows. Subclasses name the columns
 * and create new rows; each row validates its own values.
 *
 * @param <R> the row type
 */
public abstract class RowTableModelBase<R extends ColumnTableModel<?>> extends JPanel {
    private final Component parent;
    private final RowTableModel<R> tableModel;
    private final OwnedTable table;
    private List<R> loadedRows = new ArrayList<>();
    private boolean modified;
    private Action addAction;
    private Action editAction;
    private Action removeAction;

    protected RowTableModelBase(Component parent) {
        super(new BorderLayout(0, 4));
        this.parent = parent;
        tableModel = new RowTableModel<>(getColumns());
        table = new OwnedTable(this, tableModel);
        createActions();
        ContentElement actions = new ContentElement();
        registerActions(actions);
        JPanel buttons = new JPanel();
        for (JMenuItem item : actions.getItems()) {
            buttons.add(new JButton(item.getAction()));
        }
        setupTable();
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        updateActions();
    }

    protected void createActions() {
        addAction = new AbstractAction(getAddActionName()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addNewRow();
            }
        };
        addAction.putValue(Action.SHORT_DESCRIPTION, getAddDescription());
        editAction = new AbstractAction("Edit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                if (row >= 0) {
                    editCell(tableModel.getRow(row), 0);
                }
            }
        };
        editAction.putValue(Action.SHORT_DESCRIPTION, getEditDescription());
        removeAction = new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedRows();
            }
        };
    }

    /** Add and edit go together; remove is offered on its own. */
    protected void registerActions(ContentElement callback) {
        if (isAddSupported()) {
            callback.add(addAction, ContentElement.PRIORITY_NORMAL);
            callback.add(editAction, ContentElement.PRIORITY_NORMAL);
        }
        if (isRemoveSupported()) {
            callback.add(removeAction, ContentElement.PRIORITY_NORMAL);
        }
    }

    protected boolean isAddSupported() {
        return true;
    }

    protected boolean isRemoveSupported() {
        return true;
    }

    /** Rows of this table are not reordered. */
    protected boolean isMoveSupported() {
        return false;
    }

    protected boolean isSortable() {
        return false;
    }

    /**
     * Installs the column renderers and editors, sorting, cell clicks and header tooltips.
     */
    protected void setupTable() {
        table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> updateActions());
        table.setAutoCreateRowSorter(isSortable());
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setCellRenderer(createRenderer(tableModel.getColumnInfo(i)));
            column.setCellEditor(createEditor(tableModel.getColumnInfo(i)));
        }
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int column = table.columnAtPoint(e.getPoint());
                if (row >= 0 && column >= 0 && cellClicked(row, column, e, table.getCellRect(row, column, false))) {
                    e.consume();
                }
            }
        });
        table.getTableHeader().addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int column = table.columnAtPoint(e.getPoint());
                table.getTableHeader().setToolTipText(column < 0 ? null : getColumnDescription(table.convertColumnIndexToModel(column)));
            }
        });
    }

    /** @return the column's renderer class made for this panel, or null for the table's default renderer of the column type */
    protected TableCellRenderer createRenderer(ColumnInfo def) {
        return createCellComponent(def.getRendererClass());
    }

    /** @return the column's editor class made for this panel, or null for the editor chosen by the column's editor context or type */
    protected TableCellEditor createEditor(ColumnInfo def) {
        return createCellComponent(def.getEditorClass());
    }

    /**
     * A renderer or editor class takes this panel in its constructor when it has such a
     * constructor (a button cell that acts on the panel), else it is made with no arguments.
     */
    private <T> T createCellComponent(Class<? extends T> type) {
        if (type == null) {
            return null;
        }
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(this)) {
                    return type.cast(constructor.newInstance(this));
                }
            }
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /** @return the header tooltip of the column, or null for none */
    public String getColumnDescription(int col) {
        return null;
    }

    /**
     * Called when a cell is pressed; bounds is the cell rectangle.
     *
     * @return true if the click was handled
     */
    public boolean cellClicked(int rowIndex, int colIndex, MouseEvent eve, Rectangle bounds) {
        return false;
    }

    public abstract ColumnDefinition[] getColumns();

    /** Called by the add action. */
    public abstract void addNewRow();

    public abstract String getTypeName(boolean plural);

    protected abstract String getEditDescription();

    protected abstract String getAddActionName();

    protected abstract String getAddDescription();

    protected abstract String getDeleteConfirmation(int selectionLength);

    public Component getParentComponent() {
        return parent;
    }

    public OwnedTable getTable() {
        return table;
    }

    public RowTableModel<R> getTableModel() {
        return tableModel;
    }

    public List<R> getRows() {
        return tableModel.getRows();
    }

    public R getRow(int index) {
        return tableModel.getRow(index);
    }

    /**
     * Loads the rows; discardChanges goes back to this list.
     */
    public void setRows(List<R> rows) {
        cancelEditing();
        loadedRows = new ArrayList<>(rows);
        tableModel.setRows(rows);
        modified = false;
    }

    public void addRow(R row) {
        tableModel.addRow(row);
        int index = tableModel.getRowCount() - 1;
        table.getSelectionModel().setSelectionInterval(index, index);
    }

    /**
     * Selects the row and starts editing the given column.
     */
    public void editCell(R row, int column) {
        int index = tableModel.getRowIndex(row);
        if (index < 0) {
            return;
        }
        table.getSelectionModel().setSelectionInterval(index, index);
        table.scrollRectToVisible(table.getCellRect(index, column, true));
        if (table.editCellAt(index, column) && table.getEditorComponent() != null) {
            table.getEditorComponent().requestFocusInWindow();
        }
    }

    public void modified() {
        modified = true;
        firePropertyChange("modified", false, true);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Ends a running edit and checks every editable cell; the first invalid one is reported and
     * selected.
     */
    public boolean validateTable() {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return false;
        }
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            R rowModel = tableModel.getRow(row);
            for (int column = 0; column < tableModel.getColumnCount(); column++) {
                if (!tableModel.isCellEditable(row, column)) {
                    continue;
                }
                ValidationResult result = rowModel.validate(rowModel.getValueAt(column), column,
                        new ValidationContext(table, row, column));
                if (!result.isValid()) {
                    if (result.getMessage() != null) {
                        AppContext.getInstance().showAlert(this, getTypeName(false), result.getMessage(), JOptionPane.ERROR_MESSAGE);
                    }
                    table.getSelectionModel().setSelectionInterval(row, row);
                    table.editCellAt(row, column);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Drops running edits, added and removed rows: the table shows the rows last set.
     */
    public void discardChanges() {
        cancelEditing();
        tableModel.setRows(loadedRows);
        modified = false;
    }

    /** Commits a running edit. */
    protected void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    private void cancelEditing() {
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    private void removeSelectedRows() {
        int[] selected = table.getSelectedRows();
        if (selected.length == 0) {
            return;
        }
        DialogOption option = AppContext.getInstance().showChoiceAlert(this, getTypeName(selected.length > 1),
                getDeleteConfirmation(selected.length), DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE);
        if (option != DialogOption.YES) {
            return;
        }
        cancelEditing();
        for (int i = selected.length - 1; i >= 0; i--) {
            tableModel.removeRow(table.convertRowIndexToModel(selected[i]));
        }
        modified();
    }

    protected void updateActions() {
        int count = table.getSelectedRowCount();
        editAction.setEnabled(count == 1);
        removeAction.setEnabled(count > 0);
    }
}
