/*
 * A table row for one named setting whose value is its default unless overridden; a null override
 * means the default is used. setOverrideValue normalizes the new value, and only when the stored
 * override really changes does it call the subclass hooks and then the owner. The table reads the
 * name and the effective value through getValue, writes edits through setValue, and shows
 * overridden names in bold.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.table.columns.ColumnTableModel;
import com.welneria.framework.util.ModificationListener;
import com.jidesoft.grid.CellStyle;

import java.awt.Font;
import java.util.Objects;

public abstract class PropertyItem extends ColumnTableModel<PropertyColumn> {

	/**
	 * setOverrideValue never stores a value equal to the default; the constructor keeps whatever
	 * it is given.
	 */
	private String overrideValue;
	private ModificationListener owner;
	
	/**
	 * One style object shared by every row.
	 */
	private static final CellStyle boldStyle = createBoldStyle();
	protected abstract String getName();

	protected abstract String getDefaultValue();

	protected abstract void onValueChanged();

	private static CellStyle createBoldStyle() {
		CellStyle boldStyle = new CellStyle();
		boldStyle.setFontStyle(Font.BOLD);
		return boldStyle;
	}
	
	public PropertyItem(String overrideValue, ModificationListener owner) {
		this.overrideValue = overrideValue;
		this.owner = owner;
	}

	public String getOverrideValue() {
		return overrideValue;
	}

	public boolean hasOverride() {
		return overrideValue != null;
	}

	/**
	 * Sets the override value. A value equal to the default clears the override.
	 * @param overrideValue the value to set
	 */
	public void setOverrideValue(String overrideValue) {		
		String oldOverrideValue = this.overrideValue;
		// Example: with default "10", input "10" stores null, so a value edited back to its
		// default no longer counts as overridden.
		if (Objects.equals(getDefaultValue(), overrideValue)) {
			this.overrideValue = null;
		} else {
			this.overrideValue = overrideValue;
		}
		// The hooks and the owner fire only on a real change; setting the same override twice does
		// nothing the second time.
		if (!Objects.equals(oldOverrideValue, this.overrideValue)) {		
			onOverrideChanged(oldOverrideValue, this.overrideValue);
			onValueChanged();
			notifyOwner();
		}
	}

	protected void onOverrideChanged(String oldOverride, String newOverride) {
	}

	@Override
	protected Object getValue(PropertyColumn row) {
		return switch (row) {
		case NAME -> getName();
		// formatValue receives the override if one is set, otherwise the default.
		case VALUE -> formatValue(getEffectiveValue());
		};
	}

	protected String formatValue(String value) {
		return value;
	}

	private String getEffectiveValue() {
		if (hasOverride()) {
			return overrideValue;
		}
		return getDefaultValue();
	}

	@Override
	protected void setValue(Object value, PropertyColumn col) {
		if (col == PropertyColumn.VALUE) {
			// Null clears the override; other input goes through parseValue, and setOverrideValue
			// may still clear it if the parsed text equals the default.
			setOverrideValue(value != null ? parseValue(value.toString()) : null);
		} else {
			// Only VALUE can be written; any other column is an error.
			throw new RuntimeException(col.name());
		}
	}

	protected String parseValue(String value) {
		return value;
	}

	@Override
	protected CellStyle getCellStyle(PropertyColumn col) {
		if (col == PropertyColumn.NAME && hasOverride()) {
			return boldStyle;
		}
		return super.getCellStyle(col);
	}
	
	@Override
	protected Class<PropertyColumn> getColumnClass() {
		return PropertyColumn.class;
	}
	
	protected void notifyOwner() {
		// The owner is optional, and a null owner is simply not notified.
		if (owner != null) {
			owner.modified();
		}
	}
}
