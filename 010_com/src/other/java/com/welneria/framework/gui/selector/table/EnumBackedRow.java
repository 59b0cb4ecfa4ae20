/*
 * A tree-table row whose columns are the constants of an enum. Each final accessor maps the column
 * index to the constant with that ordinal and calls a per-constant hook. Subclasses must supply
 * getEnumType and getCellValue; the other hooks have defaults that return no text, no style, no
 * custom editor, not editable and OK.
 */
package com.welneria.framework.gui.selector.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.validation.ValidationResult;

import java.util.Objects;

public abstract class EnumBackedRow<T extends Enum<T> & ColumnDescriptor> extends DefaultExpandableRow {
	
	public boolean isSelectable() {
		return true;
	}
	
	protected abstract Object getCellValue(T constant);
	
	protected abstract Class<T> getEnumType();
	
	public boolean isFilterable() {
		return true;
	}
	
	protected void setCellValue(Object value, T constant) {}
	
	public boolean isPrintable() {
		return true;
	}
	
	public boolean isCollapsible() {
		return true;
	}
	
	protected boolean isEditableCell(T constant) {
		return false;
	}
	
	@Override
	public final boolean isCellEditable(int columnIndex) {
		T constant = getConstantAt(columnIndex);
		return isEditableCell(constant);
	}

	@Override
	public final Object getValueAt(int columnIndex) {
		T constant = getConstantAt(columnIndex);
		return getCellValue(constant);
	}
	
	public final void setValueAt(Object aValue, int columnIndex) {
		T constant = getConstantAt(columnIndex);
		setCellValue(aValue, constant);
	}
	
	/**
	 * This may return null.
	 */
	public final String getCellText(int columnIndex) {
		T constant = getConstantAt(columnIndex);
		return formatCellText(constant);
	}
	
	/**
	 * Default implementation returns null.
	 */
	protected String formatCellText(T constant) {
		return null;
	}
	
	/**
	 * Scans all constants on each call. An index with no matching ordinal throws a
	 * RuntimeException holding the index; for example, index 3 on a three-constant enum throws
	 * "3".
	 */
	@SuppressWarnings("unchecked")
	protected T getConstantAt(int index) {
		for(T constant : getEnumType().getEnumConstants()) {
			if(constant.ordinal() == index) {
				return constant;
			}
		}
		throw new RuntimeException(String.valueOf(index));
	}
	
	@Override
	public final Class<?> getCellClassAt(int columnIndex) {
		return getCellClass(getConstantAt(columnIndex));
	}
	
	/**
	 * By default the class comes from the constant's value type.
	 */
	protected Class<?> getCellClass(T constant) {
		ColumnDescriptor descriptor = constant;
		return descriptor.getValueType().getValueClass();
	}
	
	public final ValidationResult validateCell(Object value, Object previousCellValue, int columnIndex, CellEditContext editContext) {
		return validateValue(value, previousCellValue, getConstantAt(columnIndex), editContext);
	}
	
	protected ValidationResult validateValue(Object value, Object previousCellValue, T constant, CellEditContext editContext) {
		return ValidationResult.OK;
	}
	
	public final EditorContext getEditorContextAt(int columnIndex) {
		T constant = getConstantAt(columnIndex);
		EditorContext editorContext = createEditorContext(constant);
		// A null from createEditorContext falls back to the value type's editor context.
		if(editorContext == null) {
			editorContext = constant.getValueType().getEditorContext();
		}
		return editorContext;
	}
	
	protected EditorContext createEditorContext(T constant) {
		return null;
	}
	
	public final CellStyle getCellStyleAt(int columnIndex) {
		return createCellStyle(getConstantAt(columnIndex));
	}
	
	protected CellStyle createCellStyle(T constant) {
		return null;
	}
	
	@Override
	public boolean isExpandable() {
		// A row is expandable exactly when it has children.
		return this.hasChildren();
	}
	
	protected ValidationResult failedValidation(String message) {
		// Builds a result that is not valid and carries the message.
		return new ValidationResult(0, false, 1, message);
	}
	
	public boolean equalsRow(EnumBackedRow eRow) {
		// Objects.equals returns true for the same row, false for null, and otherwise uses eRow's
		// equals.
		return Objects.equals(eRow, this);
	}

}
