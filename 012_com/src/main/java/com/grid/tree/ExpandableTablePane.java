/*
 * Builds an editable list panel around an ExpandableTable whose columns, renderers, editors and
 * widths come from the ColumnSpec array a subclass returns. createComponents creates the table and
 * installs a validator that routes each edit to the row's validateValue and shows its message. It
 * then builds the model and configures the columns before the superclass step runs. setRows
 * rebuilds the model for each new list, and refreshState enables buttons and menu items from the
 * current selection. Remove, move up and move down act on the selected rows and then call
 * onDataChanged, while an open edit that cannot be committed blocks list actions.
 */
package com.grid.tree;

import com.welneria.framework.AppFramework;
import com.app.ui.EditableListPanel;
import com.app.ui.ValidatingPanel;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.validation.TableValidationObject;
import com.jidesoft.validation.ValidationObject;
import com.jidesoft.validation.ValidationResult;
import com.jidesoft.validation.Validator;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Base panel for editing a list of rows in a tree table whose columns are described by enums.
 */
public abstract class ExpandableTablePane<E extends ExpandableRow> extends EditableListPanel implements ListSelectionListener {

    /**
     * Floor for every column's minimum width; configureColumns takes the larger of this value and
     * the definition's own minimum.
     */
    private static final int DEFAULT_MIN_WIDTH = 50; // pixels

    /**
     * Tree table showing the rows
     */
    private ExpandableTable table;
    private ExpandableTableModel model;

    // Set default editor/renderer
    static {
        // Runs once when the class loads, so the library's default editors and renderers are
        // registered before any table is built.
        CellEditorManager.initDefaultEditor();
        CellRendererManager.initDefaultRenderer();
    }

    public ExpandableTablePane(final java.awt.Component target) {
        super(target);
    }

    public abstract ColumnSpec[] getColumnSpecs();

    protected ExpandableTableModel createModel() {
        return new ExpandableTableModel(this);
    }

    /**
     * Creates a new model, installs it and reapplies the column settings. The table must already
     * exist, which is why createComponents calls this only after creating the table.
     */
    protected void initModel(){
        model = createModel();
        table.setModel(model);
        configureColumns();
    }

    /**
     * Override to return true if the first column is a tree column
     */
    public boolean isExpandableColumnEnabled(){
        return false;
    }

    protected JComponent getListComponent() {
        return table;
    }

    /**
     * List actions proceed only when no edit is open or the open edit was committed successfully.
     */
    protected boolean isActionAllowed() {
        return commitCellEditing();
    }

    @Override
    protected void createComponents() {
        table = new ExpandableTable(this);
        table.setSortable(false);   // disable sorting
        // Disable reordering
        table.getTableHeader().setReorderingAllowed(false);

        // Use a minimal row height of 18px
        table.setRowHeight(Math.max(new JLabel(" ").getPreferredSize().height, 18));

        // Add common validator to show error message
        table.addValidator(new Validator() {
            // Set after a message is shown and cleared on the next event-queue pass, so a failed
            // commit that triggers validation several times shows only one message.
            boolean reported;

            public ValidationResult validating(ValidationObject input) {
                final TableValidationObject tableInput = (TableValidationObject) input;
                // Every table row must be an EnumRow; the row resolves the column index to its
                // enum constant.
                final EnumRow row = (EnumRow) table.getRowAt(tableInput.getRow());
                final ValidationResult validationResult = row.validateValue(tableInput.getOldValue(), tableInput.getNewValue(), tableInput.getColumn(), ExpandableTablePane.this);
                if (!validationResult.isValid() && validationResult.getMessage() != null && !reported) {
                    final TableCellEditor editor = table.getCellEditor();
                    final Component editorComponent;
                    // Remembers the editor's component so focus can be returned to it after the
                    // message.
                    if (editor instanceof DefaultCellEditor)
                        editorComponent = ((DefaultCellEditor) editor).getComponent();
                    else if (editor instanceof TextFieldCellEditor)
                        editorComponent = ((TextFieldCellEditor) editor).getTextField();
                    else editorComponent = null;
                    final Component component = getTarget();
                    if (component instanceof ValidatingPanel)
                        ((ValidatingPanel) component).notifyOwner();
                    AppFramework.getInstance().showMessage(ExpandableTablePane.this, validationResult.getMessage(), 2);
                    reported = true;
                    // Deferred so the flag stays set while the current validation sequence
                    // finishes; focus then goes back to the editor.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            reported = false;
                            if (editorComponent != null) editorComponent.requestFocus();
                        }
                    });
                }
                return validationResult;
            }
        });

        // The model and columns are set up after the table exists and before the superclass builds
        // the rest of the panel.
        initModel();
        super.createComponents();
    }

    /**
     * Pass call on to installed cellEditor (if exists)
     */
    public void cancelEditing() {
        final CellEditor cellEditor = table.getCellEditor();
        if (cellEditor != null) {
            cellEditor.cancelCellEditing();
        }
    }

    /**
     * Pass on to cellEditor (if exists).
     * @return false if editing could not be stopped because the edited value was invalid
     */
    public boolean commitCellEditing() {
        final CellEditor cellEditor = table.getCellEditor();
        if (cellEditor != null) {
            cellEditor.stopCellEditing();
            // When validation fails, stopCellEditing leaves the editor installed because
            // ExpandableTable swallows the exception. A non-null editor afterwards therefore
            // signals failure.
            return table.getCellEditor() == null;
        }
        return true;
    }

    /**
     * Defines cell renderers and editors using {@link ColumnDefinition}
     */
    protected void configureColumns() {
        // Column i of the column model pairs with specs[i]. Renderer and editor are newly created
        // on each call, and a null class leaves the table's default for the column class. A
        // definition minimum of 0 becomes a column minimum of 50, while a minimum of 80 stays 80.
        final TableColumnModel columnModel = table.getColumnModel();
        final ColumnSpec[] specs = getColumnSpecs();
        for (int i = 0; i < specs.length; i++) {
            final ColumnDefinition spec = specs[i].getColumnSpec();
            final TableColumn column = columnModel.getColumn(i);
            column.setCellRenderer(createInstance(spec.getRenderer()));
            column.setCellEditor(createInstance(spec.getEditor()));
            column.setPreferredWidth(spec.getPreferredWidth());
            column.setMaxWidth(spec.getMaxWidth());
            column.setMinWidth(Math.max(getMinColumnWidth(), spec.getMinWidth()));
        }
    }

    protected int getMinColumnWidth(){
        return DEFAULT_MIN_WIDTH;
    }

    /**
     * Requires an accessible no-argument constructor. Any reflection failure is rethrown unchecked
     * and aborts column configuration.
     */
    private <T> T createInstance(final java.lang.Class<T> aClass) {
        if (aClass == null) return null;
        try {
            return aClass.newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void addListeners() {
        super.addListeners();

        table.getSelectionModel().addListSelectionListener(this);
    }

    protected ExpandableTable getTable() {
        return table;
    }

    protected ExpandableTableModel getModel() {
        return model;
    }

    /**
     * Sets content of the list.
     */
    public void setRows(List<? extends E> rows) {
        // A fresh model drops the previous rows and applies the column definitions again before
        // the new rows are loaded.
        initModel(); // reinitialize model
        model.setOriginalRows(rows);
        refreshState();
    }

    /**
     * @return Row data as listed.
     */
    @SuppressWarnings({"unchecked"})
    public List<E> getRows() {
        final List children = getRootRow().getChildren();
        // Returns a copy of the root's children, so changing the returned list does not change the
        // table. When the root has no children, an empty list is returned.
        return children == null ? new ArrayList<E>() : new ArrayList<E>(children);
    }

    protected ExpandableRow getRootRow() {
        return (ExpandableRow) model.getRoot();
    }

    @SuppressWarnings({"unchecked"})
    protected TreeTableModel getTreeTableModel() {
        return model;
    }

    /**
     * Selects the given row and scrolls it into view
     */
    public void selectRow(final E row) {
        table.setSelectedRow(row);

        final int newRowIndex = table.getRowIndex(row);
        // A row hidden under a collapsed parent has index -1, so it is selected but not scrolled
        // to.
        if (newRowIndex > -1)
            table.scrollRectToVisible(table.getCellRect(newRowIndex, 0, true));
    }

    /**
     * Adds row to end of the list and selects it
     */
    protected void addRow(final E row) {
        model.addRow(row);
        table.setSelectedRow(row);
    }

    @SuppressWarnings({"unchecked"})
    protected void refreshState() {
        final int[] selectedRows = table.getSelectedRows();
        if (hasEditButton()) {
            // Editing is offered only when exactly one row is selected and that row reports
            // isDeletable.
            final boolean enabled = selectedRows.length == 1 && ((EnumRow) table.getRowAt(selectedRows[0])).isDeletable();
            getEditButton().setEnabled(enabled);
            getEditMenuItem().setEnabled(enabled);
        }
        boolean canDelete = selectedRows.length > 0;
        getRemoveButton().setEnabled(canDelete);
        getRemoveMenuItem().setEnabled(canDelete);

        boolean canReorder = isContiguous(selectedRows) && haveSameParent(selectedRows);
        if (canReorder) canReorder = canModifySelection(selectedRows);
        // Move up requires that the first selected row is not its parent's first child, and move
        // down requires that the last selected row is not the last child. For example, with three
        // siblings and the last one selected, index 2 is not below 3 - 1, so move down is
        // disabled.
        boolean canMoveUp   = canReorder && getChildIndex2(selectedRows[0]) > 0;
        boolean canMoveDown = canReorder && getChildIndex2(selectedRows[selectedRows.length-1]) < getChildCount(selectedRows[selectedRows.length-1]) - 1;
        getMoveUpButton().setEnabled(canMoveUp);
        getMoveUpMenuItem().setEnabled(canMoveUp);
        getMoveDownButton().setEnabled(canMoveDown);
        getMoveDownMenuItem().setEnabled(canMoveDown);
    }

    protected boolean canModifySelection(final int[] selectedRows) {
        return true;
    }

    /**
     * Compares each selected row's parent by identity with the previous row's parent; an empty or
     * single selection passes.
     */
    private boolean haveSameParent(final int[] selectedRows) {
        Expandable parent = null;
        for (final int selectedRow : selectedRows) {
            final Expandable aParent = ((EnumRow) table.getRowAt(selectedRow)).getParent();
            if (parent != null && parent != aParent)
                return false;
            parent = aParent;
        }
        return true;
    }

    private int getChildCount(final int rowIndex) {
        return table.getRowAt(rowIndex).getParent().getChildrenCount();
    }

    private int getChildIndex2(final int rowIndex) {
        final Row row = table.getRowAt(rowIndex);
        return row.getParent().getChildIndex(row);
    }

    protected boolean isPointOnItem(Point point) {
        // Using row only
        int rowIndex = table.rowAtPoint(point);
        if (rowIndex == -1)                 // Not a row of the table
            return false;
        // Clicking an unselected row first commits any open edit. If that value is invalid, the
        // selection stays where it is and false is returned.
        if (!table.getSelectionModel().isSelectedIndex(rowIndex)) {
            // Don't switch selection if editing another row
            if (!commitCellEditing()) return false;

            table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
        }
        return true;                        // OK
    }

    protected void onRemove() {
        final int[] rows = table.getSelectedRows();
        final int rowCount = rows.length;
        if (!confirmDelete(rowCount > 1)) return;

        // Store path to deleted entries (to find index suggested for selection)
        final Map<ExpandableRow, Integer> hierarchy = new LinkedHashMap<ExpandableRow, Integer>();
        final Row row = table.getRowAt(table.getSelectionModel().getLeadSelectionIndex());
        ExpandableRow aRow = (ExpandableRow) row;
        while ((aRow = (ExpandableRow) aRow.getParent()) != null) {
            hierarchy.put(aRow, aRow.getChildIndex(row));
        }

        // Removes rows from the bottom up, so the indexes still to be read from rows are not
        // shifted by earlier removals.
        for (int i = rowCount - 1; i >= 0; i--) {
            final Row rowAt = table.getRowAt(rows[i]);
            model.removeRow(rowAt);
        }

        // Find out what is the current selection after deleting rows (the best next row is one that belongs to same parent at the same level)
        Row selRow = null;
        // Uses the first recorded ancestor that is still attached to the tree or is the root. If
        // it has no children left, it becomes the selection, or nothing is selected when it is the
        // root. Otherwise the child at the old index is chosen, clamped to the last child. For
        // example, a lead row at index 3 under a parent left with 3 children selects min(3, 2) =
        // 2, the new last child.
        for (Map.Entry<ExpandableRow, Integer> entry : hierarchy.entrySet()) {
            ExpandableRow key = entry.getKey();
            if (key.getParent() != null || key == getRootRow()) {
                if (key.getChildrenCount() == 0)
                    selRow = (key == getRootRow()) ? null : key;
                else {
                    int index = Math.min(entry.getValue(), key.getChildrenCount() - 1);
                    selRow = (Row) key.getChildAt(index);
                }
                table.setSelectedRow(selRow);
                break;
            }
        }
        onDataChanged();
    }

    protected void onMoveUp() {
        final Row row0 = table.getRowAt(table.getSelectionModel().getLeadSelectionIndex());
        final int[] rows = table.getSelectedRows();
        // The selection is cleared and rebuilt from each moved row's new index. Rows are processed
        // top-down so a block moves as a unit, and rows under a non-reorderable parent are skipped
        // and end up unselected.
        table.clearSelection();
        for (int i = 0, n = rows.length; i < n; i++) {
            final EnumRow row = (EnumRow) table.getRowAt(rows[i]);
            final Expandable parent = row.getParent();
            if (parent != getRootRow() && !((EnumRow) parent).isReorderable())
                continue;
            model.moveUpRow(row);
            final int index = table.getRowIndex(row);
            table.getSelectionModel().addSelectionInterval(index, index);
        }
        // Puts the lead back on the row that held it before, at that row's new position.
        table.getSelectionModel().setLeadSelectionIndex(table.getRowIndex(row0));
        onDataChanged();
    }

    protected void onMoveDown() {
        final Row row0 = table.getRowAt(table.getSelectionModel().getLeadSelectionIndex());
        final int[] rows = table.getSelectedRows();
        table.clearSelection();
        // Processed bottom-up for the same reason as moving up: the lowest row moves first and
        // makes room for the next.
        for (int i = rows.length - 1; i >= 0; i--) {
            final EnumRow row = (EnumRow) table.getRowAt(rows[i]);
            final Expandable parent = row.getParent();
            if (parent != getRootRow() && !((EnumRow) parent).isReorderable())
                continue;
            model.moveDownRow(row);
            final int index = table.getRowIndex(row);
            table.getSelectionModel().addSelectionInterval(index, index);
        }
        table.getSelectionModel().setLeadSelectionIndex(table.getRowIndex(row0));
        onDataChanged();
    }

    protected void styleScrollPane(final JScrollPane scrollPane) {
        super.styleScrollPane(scrollPane);
        // Paints the viewport area below the last row in the table's background colour.
        scrollPane.getViewport().setBackground(UIManager.getColor("Table.background"));
    }

    /**
     * ExpandableTable calls this each time its cell editor is cleared, passing the index of the
     * row that was being edited.
     */
    public void onEditingStopped(final int editingRow) {
        // override to perform something
    }
}
