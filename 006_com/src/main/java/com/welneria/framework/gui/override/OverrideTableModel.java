package com.welneria.framework.gui.override;

import com.welneria.framework.gui.CellValueValidator;
import com.welneria.framework.gui.DualButton;
import com.welneria.framework.gui.IconCellRenderer;
import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.TextFieldCellEditor2;
import com.welneria.framework.gui.undo.UndoTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table model used to edit override values.  Concrete subclasses of this model
 * return the list of available items, the list of overrides, and a means to
 * create an override.
 */
public abstract class OverrideTableModel extends AbstractTableModel
    implements CellValueValidator, ActionListener, CellEditorListener
{
    /**
     * Columns are fixed at indices 0 to 3; every switch below throws for any other index.
     */
    private static final int COLUMN_COUNT = 4;
    private static final int STATUS_COLUMN = 0;
    private static final int NAME_COLUMN = 1;
    /**
     * Public because the panel and its listeners edit and select this column directly.
     */
    public static final int VALUE_COLUMN = 2;
    private static final int RESET_COLUMN = 3;

    /**
     * Widths are in pixels and set both the starting and the preferred width of each column.
     */
    private static final int STATUS_WIDTH = 20;
    private static final int NAME_WIDTH = 150;
    private static final int VALUE_WIDTH = 300;
    private static final int RESET_WIDTH = 80;

    /**
     * Lower bound for the name and value columns, which start at 150 and 300 and may shrink to 50.
     */
    private static final int MIN_WIDTH = 50;

    /**
     * Shared by the name and value columns and given to the reset button as its renderer.
     */
    private StyledCellRenderer textRenderer =
        new StyledCellRenderer(SwingConstants.LEFT, false, false);
    private IconCellRenderer iconRenderer = new IconCellRenderer();

    /**
     * Created in attachTable; null before that.
     */
    private DualButton resetButton;
    private TextFieldCellEditor2 valueEditor =
        new TextFieldCellEditor2(new UndoTextField(), this);

    /**
     * Set by attachTable; every method that reads the selected row needs it first.
     */
    private JTable table;

    /**
     * Registers this model as listener of the value editor
     */
    public OverrideTableModel()
    {
        // So that a committed value edit reaches editingStopped and becomes an override.
        valueEditor.addCellEditorListener(this);
    }

    /**
     * Override this method to return an editable list of the items that are
     * changeable
     *
     * @return The list of items
     */
    protected abstract List getItems();

    /**
     * Override this method to return an editable list of the overrides
     *
     * @return The list of overrides
     */
    protected abstract List getOverrides();

    /**
     * Override this method to return an instance of the OverrideEntry class
     *
     * @return The instantiated override entry object
     */
    protected abstract OverrideEntry createOverride();

    /**
     * Override this method to save the override list
     */
    protected abstract void save();

    /**
     * Override this method to return a header for the items
     *
     * @return The String for the table column header
     */
    protected abstract String getNameHeader();

    /**
     * Override this method to return a header for the values of the items
     *
     * @return The String for the table column header
     */
    protected abstract String getValueHeader();

    /**
     * Override this method to determine if the changed value of an override
     * is valid
     *
     * @param value The value to check
     */
    protected abstract boolean isValidValue(String value);

    /**
     * Override this method to return an icon used when no override is specified
     *
     * @return The default icon
     */
    protected abstract Icon getDefaultIcon();

    /**
     * Override this method to return an icon used when an override is specified
     *
     * @return The icon specifying an override exists
     */
    protected abstract Icon getOverrideIcon();

    /**
     * Handles cell editing canceled
     *
     * @param event The ChangeEvent being processed
     */
    @Override
    public void editingCanceled(ChangeEvent event)
    {
        // Do nothing
    }

    /**
     * Handles cell editing stopped
     *
     * @param event The ChangeEvent to process
     */
    @Override
    public void editingStopped(ChangeEvent event)
    {
        // Each item is an OverrideEntry holding the default value, and its list position is its
        // table row.
        List items = getItems();

        if (event.getSource() == valueEditor)
        {
            if (items != null)
            {
                // Uses the selected row, so the edited row must still be selected when editing
                // stops.
                OverrideEntry entry =
                    (OverrideEntry)items.get(table.getSelectedRow());
                // The new value is compared with the item's default, not the current override, so
                // typing the default back clears the override.
                String name = entry.getName();
                String value = (String)valueEditor.getCellEditorValue();
                // Reverses the escaping in getValueAt. Example: typing the four characters a,
                // backslash, n, b stores "a", a line break and "b".
                value = value.replaceAll("\\\\n", "\n");

                // If the value changed, create a new override
                if (!value.equals(entry.getValue()))
                {
                    // First remove any existing override from the list
                    removeOverride(name);

                    // Then add a new override to the list
                    OverrideEntry override = createOverride();
                    override.setName(name);
                    override.setValue(value);
                    // getOverrides must return a non-null, modifiable list here. Removing first
                    // keeps this path to at most one override per name.
                    getOverrides().add(override);

                    // Save the new list to persist the changes
                    save();

                    // Update the table model to show the new data
                    fireTableDataChanged();
                }
                else
                {
                    // Remove the override since the edited value equals the
                    // original value
                    removeSelectedOverride();
                }
            }
        }
    }

    /**
     * Validates the new value if this method belongs to the TextFieldEditorCell
     * used to edit the value column.  All other clients simply succeed and
     * return true.
     *
     * @param editor The  TextFieldCellEditor2 responsible for the call
     * @param newValue The new value that must be valid before cell editing can
     * complete
     * @param oldValue The old value to be replaced by newValue
     * @return If newValue can be accepted
     */
    @Override
    public boolean validate(TextFieldCellEditor2 editor,String newValue,
        Object oldValue)
    {
        // Only the value editor is checked; any other editor's value is accepted.
        if (editor == valueEditor)
        {
            if (!isValidValue(newValue))
            {
                // Rejected -- set the editor value back to oldValue (but
                // still in edit mode)
                editor.setEditorValue(oldValue);
                return false;
            }
        }

        // Successful -- allow cell edit completion
        return true;
    }

    /**
     * Handle reset button clicks -- when a reset button is pushed the override
     * is removed and the table is refreshed.
     *
     * @param e The ActionEvent to handle
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Fired by the reset button in the reset column; it acts on whichever row is selected.
        removeSelectedOverride();
        save();
    }

    /**
     * Returns the number of columns
     *
     * @return The number of columns (COLUMN_COUNT)
     */
    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    /**
     * Returns the number of rows in the table
     *
     * @return The number of rows in the table
     */
    @Override
    public int getRowCount()
    {
        List list = getItems();

        // A null item list is shown as an empty table.
        if (list == null)
        {
            return 0;
        }
        else
        {
            return list.size();
        }
    }

    /**
     * Returns the name of the column (called to render the column header)
     *
     * @param col The column number
     * @return The column name for the column number
     */
    @Override
    public String getColumnName(int col)
    {
        switch (col)
        {
            case STATUS_COLUMN:
                return "!";
            case NAME_COLUMN:
                return getNameHeader();
            case VALUE_COLUMN:
                return getValueHeader();
            case RESET_COLUMN:
                return " ";
            default:
                throw new RuntimeException("Invalid column " + col);
        }
    }

    /**
     * Returns the value of the given column, called in order to render a column
     *
     * @param row The row number
     * @param col The column number
     * @return The String value for the given cell
     */
    @Override
    public Object getValueAt(int row, int col)
    {
        // getItems must be non-null here; the table only asks for rows below getRowCount, which is
        // 0 for a null list.
        OverrideEntry entry = (OverrideEntry)getItems().get(row);

        switch (col)
        {
            case STATUS_COLUMN:
                return hasOverride(entry) ? getOverrideIcon() : getDefaultIcon();
            case NAME_COLUMN:
                return entry.getName();
            case VALUE_COLUMN:
                String value = getEffectiveValue(entry);
                // Line breaks show as a backslash followed by n, keeping each value on one line;
                // editingStopped turns them back. Example: "a", line break, "b" displays as a\nb.
                return value.replaceAll("\n", "\\\\n");
            case RESET_COLUMN:
                // Autoboxed to a Boolean that the reset column's renderer and editor receive as
                // the cell value.
                return hasOverride(entry);
            default:
                throw new RuntimeException("Invalid column " + col);
        }
    }

    /**
     * Returns whether the given cell is editable
     *
     * @param row The row number
     * @param col The column number
     * @return True if the cell is editable
     */
    @Override
    public boolean isCellEditable(int row, int col)
    {
        OverrideEntry entry = (OverrideEntry)getItems().get(row);

        // Override items may be reset
        if ((col == RESET_COLUMN) && hasOverride(entry))
        {
            // Reset cells are editable only while an override exists, so the reset button can act
            // only on overridden rows.
            return true;
        }

        // Allow cell editing for column 2
        if (col == VALUE_COLUMN)
        {
            // The value is editable whether or not an override exists; editing starts from the
            // effective value.
            return true;
        }

        // All other cells are not editable
        return false;
    }

    /**
     * Attaches the table to this model
     *
     * @param table The table to attach this model to
     */
    public void attachTable(JTable table)
    {
        // Call once, after the table's setModel, before any edit, reset or selection query.
        this.table = table;

        // Create the reset button
        resetButton = new DualButton("Reset", this);
        resetButton.setRenderer(textRenderer);

        // A fresh column model replaces any columns the table created from the model, so only
        // those added below exist.
        TableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.setColumnSelectionAllowed(false);
        table.setColumnModel(columnModel);
        int columnCount = getColumnCount();

        // Add the columns to the table
        for (int i = 0; i < columnCount; i++)
        {
            // Columns are added in index order, so view and model column indices stay equal.
            TableColumn newColumn = createColumn(i);
            table.addColumn(newColumn);
        }
    }

    /**
     * Puts the selected row in edit mode
     */
    public void editSelected()
    {
        // Put the value column into edit mode
        table.editCellAt(table.getSelectedRow(), VALUE_COLUMN);
    }

    /**
     * Resets the selected row to its default value
     */
    public void resetSelected()
    {
        // Immediately remove the selected override
        removeSelectedOverride();

        // Save the state of the table (serializing the override list)
        save();
    }

    /**
     * Resets the all rows to their default values
     */
    public void resetAll()
    {
        // Remove all overrides
        getOverrides().clear();

        // Serialize the override list
        save();

        // Update the view
        fireTableDataChanged();
    }

    /**
     * Returns true if there are any active overrides
     *
     * @return True if there are any active overrides
     */
    public boolean hasOverrides()
    {
        List list = getOverrides();
        // A null overrides list counts as having none.
        if (list == null)
        {
            return false;
        }
        return list.size() > 0;
    }

    /**
     * Returns true if the given selected row is overridden
     *
     * @return True if the given selected row is overridden
     */
    public boolean isOverridden(int row)
    {
        OverrideEntry entry = (OverrideEntry)getItems().get(row);
        return hasOverride(entry);
    }

    /**
     * Creates the table column that shows the column header
     *
     * @param i The column index
     * @return The newly created TableColumn
     */
    private TableColumn createColumn(int i)
    {
        TableColumn column = new TableColumn(i);
        column.setMinWidth(getMinWidth(i));
        int width = getColumnWidth(i);
        column.setWidth(width);
        column.setPreferredWidth(width);

        if ((i == STATUS_COLUMN) || (i == RESET_COLUMN))
        {
            // Min, preferred and max are all equal here, fixing the status column at 20 pixels and
            // the reset column at 80.
            column.setMaxWidth(width);
        }

        TableCellRenderer renderer = getRenderer(i);
        column.setCellRenderer(renderer);

        TableCellEditor editor = getEditor(i);
        column.setCellEditor(editor);

        return column;
    }

    private int getColumnWidth(int col)
    {
        switch (col)
        {
            case STATUS_COLUMN:
                return STATUS_WIDTH;
            case NAME_COLUMN:
                return NAME_WIDTH;
            case VALUE_COLUMN:
                return VALUE_WIDTH;
            case RESET_COLUMN:
                return RESET_WIDTH;
            default:
                throw new RuntimeException("Invalid column " + col);
        }
    }

    private int getMinWidth(int col)
    {
        switch (col)
        {
            case STATUS_COLUMN:
                return STATUS_WIDTH;
            case NAME_COLUMN:
            case VALUE_COLUMN:
                return MIN_WIDTH;
            case RESET_COLUMN:
                return RESET_WIDTH;
            default:
                throw new RuntimeException("Invalid column " + col);
        }
    }

    /**
     * Gets a reference to the renderer that should be used
     *
     * @param col The column for which to return a renderer
     * @return The renderer to use for the given column
     */
    private TableCellRenderer getRenderer(int col)
    {
        switch (col)
        {
            case STATUS_COLUMN:
                return iconRenderer;
            case NAME_COLUMN:
            case VALUE_COLUMN:
                return textRenderer;
            case RESET_COLUMN:
                // The same DualButton renders and edits the reset column, and its action reaches
                // actionPerformed here.
                return resetButton;
            default:
                throw new RuntimeException("Invalid column " + col);
        }
    }

    /**
     * Gets a reference to the cell editor that should be used
     *
     * @param col The column for which to return the editor
     * @return The cell editor used for the given column
     */
    private TableCellEditor getEditor(int col)
    {
        switch (col)
        {
            case STATUS_COLUMN:
            case NAME_COLUMN:
                // The status and name columns are not editable
                return null;
            case VALUE_COLUMN:
                return valueEditor;
            case RESET_COLUMN:
                return resetButton;
            default:
                throw new RuntimeException("Invalid column " + col);
        }
    }

    /**
     * Returns the value of the entry column if no override exists or the value
     * of the override if it exists
     *
     * @param entry The entry/item to return the value for
     * @return The entry or override value
     */
    private String getEffectiveValue(OverrideEntry entry)
    {
        // Starts from the item's default and is replaced by the first matching override.
        String value = entry.getValue();
        String name = entry.getName();

        // Try to find an override
        List overrides = getOverrides();
        if (overrides != null)
        {
            Iterator it = overrides.iterator();
            while (it.hasNext())
            {
                OverrideEntry override = (OverrideEntry)it.next();

                // Names must be non-null and match exactly; a later override with the same name is
                // never seen.
                if (override.getName().equals(name))
                {
                    value = override.getValue();
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Returns true if an override exists for the given entry/item
     *
     * @param entry The entry/item to return the override status for
     * @return True if an override for the entry exists
     */
    private boolean hasOverride(OverrideEntry entry)
    {
        String name = entry.getName();

        // Search for an override by the given override name
        List list = getOverrides();
        if (list != null)
        {
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                Object item = it.next();
                OverrideEntry candidate = (OverrideEntry)item;

                // Same name match as getEffectiveValue, so the status icon and value column always
                // agree.
                if (candidate.getName().equals(name))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes a specific override from the table by the entry name
     *
     * @param name The name of the override to remove
     */
    private void removeOverride(String name)
    {
        // getOverrides must be non-null here. Only the first match is removed.
        Iterator it = getOverrides().iterator();
        while (it.hasNext())
        {
            OverrideEntry entry = (OverrideEntry)it.next();

            // Remove the first override with a name matching the entry name
            if (entry.getName().equals(name))
            {
                it.remove();
                break;
            }
        }
    }

    /**
     * Removes override -- used when reset buttons are clicked or when editing
     * causes an override to default to its original value.
     */
    private void removeSelectedOverride()
    {
        // Requires a selected row: with none, getSelectedRow is -1 and the list lookup throws.
        int row = table.getSelectedRow();
        String name = ((OverrideEntry)getItems().get(row)).getName();

        // Remove the first override that matches the name
        List list = getOverrides();
        if (list != null)
        {
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                OverrideEntry entry = (OverrideEntry)it.next();
                if (entry.getName().equals(name))
                {
                    it.remove();

                    // Stop editing the reset button before refreshing the view
                    resetButton.stopCellEditing();

                    // Only reached when an override was removed; if none matched, no refresh is
                    // fired.
                    fireTableDataChanged();
                    return;
                }
            }
        }
    }
}
