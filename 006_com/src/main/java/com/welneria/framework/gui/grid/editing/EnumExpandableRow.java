package com.welneria.framework.gui.grid.editing;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.validation.ValidationResult;

/**
 * Convenience class for creating a row with an enum
 */
public abstract class EnumExpandableRow extends DefaultExpandableRow {

	public boolean isResizable() {
		return true;
	}

	public boolean isSortable() {
		return true;
	}

	/**
	 * Return the value that should be rendered for a given enum.
	 *
	 * @param enuminstance the Enum to render
	 * @return the value of the cell mapped to the enum
	 */
	abstract protected Object getValue(Enum enuminstance);

	/**
	 * This method is invoked when a value is set on a cell of the row. Does
	 * nothing unless overridden.
	 *
	 * @param value the new value.
	 * @param enuminstance the enum that maps to the cell where the value changed
	 */
	protected void setValue(Object value, Enum enuminstance) {
	}

	/**
	 * Return the class of the enum to map
	 *
	 * @return the class of the enum
	 */
	abstract protected Class getEnumClass();

	/**
	 * We return true unless overridden.
	 *
	 * @return true
	 */
	public boolean isEnabled() {
		return true;
	}

	/**
	 * We return true unless overridden.
	 *
	 * @return true
	 */
	public boolean isVisible() {
		 return true;
	}

	/**
	 * Returns whether the cell mapped to the given enum is editable. Returns
	 * false unless overridden.
	 *
	 * @param enuminstance the enum mapped to the cell.
	 * @return true if this cell is editable, false if not.
	 */
	protected boolean isEditable(Enum enuminstance) {
		return false;
	}

	/**
	 * @param row the index mapped to an enum constant.
	 * @return true if this cell is editable, false if not.
	 */
	@Override
	public final boolean isCellEditable(int row) {
		return isEditable(getEnumValue(row));
	}

	@Override
	public final Object getValueAt(int rowno) {
		return getValue(getEnumValue(rowno));
	}

	/**
	 * This method is invoked when a value is set on a cell of the row.
	 *
	 * @param value the new value.
	 * @param row the index mapped to an enum constant
	 */
	@Override
	public final void setValueAt(Object value, int row) {
		setValue(value, getEnumValue(row));
	}

	/**
	 * Maps an index to the enum constant with that ordinal.
	 *
	 * @param rowNo the index given by the grid.
	 * @return the enum instance mapped to the given index.  Throws a
	 * RuntimeException if no constant has that ordinal.
	 */
	protected Enum getEnumValue(final int rowNo) {
		// Scans the constants by ordinal, so row numbers must match declaration order; the class
		// must be an enum or the cast fails.
		Enum[] ed8Types = (Enum[]) getEnumClass().getEnumConstants();
		for (Enum ed8Type : ed8Types) {
			if (ed8Type.ordinal() == rowNo) {
				return ed8Type;
			}
		}

		// Any row index outside the ordinals, including negative ones, ends here.
		throw new RuntimeException(String.valueOf(rowNo));
	}

	@Override
	public final Class getCellClassAt(int rowno) {
		return getCellClass(getEnumValue(rowno));
	}

	protected Class getCellClass(Enum enumValue) {
		// Fails with ClassCastException unless the enum implements ColumnSpecSource.
		return ((ColumnSpecSource)enumValue).getColumnSpec().getValueClass();
	}

	/**
     * Validates a value. By default we allow any value.
     *
     * @param oldValue previous value
     * @param newValue new value
     * @param row      index mapped to an enum constant
     * @param component the table panel.
     * @return the result of the validation.
     */
    public final ValidationResult validate(Object oldValue, Object newValue, int row, ExpandableTablePanel component) {
        // Final so the row index is always mapped to its enum before the overridable check runs.
        return validate(oldValue, newValue, getEnumValue(row),  component);
    }

    protected ValidationResult validate(Object oldValue, Object newValue,
					Enum enumForRow, ExpandableTablePanel table) {
	    return ValidationResult.OK;
    }

	/**
	 * Uses the editor context of the enum's column spec unless a subclass
	 * supplies one.
	 */
	@Override
	public final EditorContext getEditorContextAt(int rowno) {
		// A subclass context wins; the column spec's context is used only when it returns null.
		Enum enumForRow = getEnumValue(rowno);
		EditorContext ctx = getEditorContext(enumForRow);
		if (ctx == null) {
			ctx = ((ColumnSpecSource)enumForRow).getColumnSpec().getEditorContext();
		}
		return ctx;
	}

	protected EditorContext getEditorContext(Enum enumForRow) {
		return null;
	}

	public final CellStyle getCellStyleAt(int rowno) {
		return getCellStyle(getEnumValue(rowno));
	}

	protected CellStyle getCellStyle(Enum enumForRow) {
		return null;
	}

	/**
	 * Only rows with children can be expanded.
	 */
	@Override
	public boolean isExpandable() {
		// A row with no children reports itself not expandable, so it shows no expander.
		return hasChildren();
	}
}
