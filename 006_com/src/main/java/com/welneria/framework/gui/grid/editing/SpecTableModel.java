/*
 * Tree table model whose columns come from the panel's column definitions. Column count, class and
 * editability follow each ColumnSpec. Names and editor contexts supplied by the panel take
 * precedence, and cell styles come from the row when one exists.
 */
package com.welneria.framework.gui.grid.editing;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TreeTableModel;

public class SpecTableModel extends TreeTableModel implements StyleModel {
	private ExpandableTablePanel config;
	private ColumnSpecSource[] columns;

	protected SpecTableModel(ExpandableTablePanel config) {
		this.config = config;
		// The array reference is fixed at construction, so the column count stays the same for
		// this model's life.
		this.columns = config.getColumnDefs();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	/**
	 * Uses the name from the panel if it gives one, else the column spec's name.
	 */
	@Override
	public String getColumnName(int column) {
        String tooltip = config.getColumnTooltip(column);
		if (tooltip != null) {
		    return tooltip;
        }
        return getColumn(column).getName();
	}

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
		EditorContext editorContext = config.getEditorContext(columnIndex);
		if (editorContext != null) {
			return editorContext;
		}
		return super.getEditorContextAt(rowIndex, columnIndex);
	}
	

	@Override
	public Class getColumnClass(int columnIndex) {
        return getColumn(columnIndex).getValueClass();
	}
    
    protected ColumnSpec getColumn(int index) {
        return columns[index].getColumnSpec();
    }

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		CellStyle cellStyle = getColumn(columnIndex).getCellStyle();
		// Any non-null row is cast to EnumExpandableRow. Its style, even a null one, replaces the
		// column's, so the column style is used only when getRowAt gives null.
		EnumExpandableRow xrow = (EnumExpandableRow) getRowAt(rowIndex);
		if (xrow != null) {
			cellStyle = xrow.getCellStyleAt(columnIndex);
		}
		return cellStyle;
	}

	 
	@Override
	public boolean isCellStyleOn() {
		return true;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The two checks are OR-ed, so an editable spec makes the whole column editable. A
        // non-editable spec leaves the decision to the base model.
        return getColumn(columnIndex).isEditable() || super.isCellEditable(rowIndex, columnIndex);
	}
}
