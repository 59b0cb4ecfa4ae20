/*
 * Holds one column's display and editing settings in a mutable object whose setters return the
 * same instance, so a spec can be built in one chained expression. SpecTableModel reads the value
 * class, the editable flag and the cell style from it. EnumExpandableRow falls back to its editor
 * context and value class.
 */
package com.welneria.framework.gui.grid.editing;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;

public class ColumnSpec {
	private String name = "";
	private EditorContext editorContext;
	/**
	 * Defaults to Object, so a spec with no class set still gives the model and the enum rows a
	 * column class.
	 */
	private Class valueClass = Object.class;
	private Class editorClass = null;
	private Class rendererClass = null;
	/**
	 * When true, SpecTableModel reports every cell of the column as editable. When false, the base
	 * model decides for each row.
	 */
	private boolean editable = false;

	private int width = 100;
	/**
	 * Integer.MAX_VALUE gives no practical upper limit until setMaxWidth or setFixedWidth lowers
	 * it.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int depth = 0;    
	private CellStyle cellStyle;

	public String getName() {
		return name;
	}

	public ColumnSpec setName(String name) {
		this.name = name;
		return this;
	}

	public Class getValueClass() {
		return valueClass;
	}

	public ColumnSpec setValueClass(Class valueClass) {
		this.valueClass = valueClass;
		return this;
	}
	public Class getEditorClass() {
		return editorClass;
	}

	public ColumnSpec setEditorClass(Class editorClass) {
		this.editorClass = editorClass;
		return this;
	}


	public Class getRendererClass() {
		return rendererClass;
	}

	public ColumnSpec setRendererClass(Class rendererClass) {
		this.rendererClass = rendererClass;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public ColumnSpec setEditable(boolean edtable) {
		this.editable = edtable;
		return this;
	}    

	public int getWidth() {
		return width;
	}

	public ColumnSpec setWidth(int width) {
		this.width = width;
		return this;
	}

	/**
	 * Sets both fields to one value. For example, setFixedWidth(80) gives width 80 and maxWidth
	 * 80, which leaves no room between the starting width and the limit.
	 */
	public ColumnSpec setFixedWidth(int fixedWidth) {
		setWidth(fixedWidth);
		setMaxWidth(fixedWidth);
		return this;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public ColumnSpec setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		return this;
	}

	public int getDepth() {
		return depth;
	}

	public ColumnSpec setDepth(int depth) {
		this.depth = depth;
		return this;
	}

	public EditorContext getEditorContext() {
		return editorContext;
	}

	public ColumnSpec setEditorContext(EditorContext editorContext) {
		this.editorContext = editorContext;
		return this;
	}


	public CellStyle getCellStyle() {
		return cellStyle;
	}

	public ColumnSpec setCellStyle(CellStyle cellStyle) {
		this.cellStyle = cellStyle;
		return this;
	}
}
