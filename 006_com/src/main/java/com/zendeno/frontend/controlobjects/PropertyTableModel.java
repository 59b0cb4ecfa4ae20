/*
 * Transposes a table model so that its columns become rows, adding a leading "Property" name
 * column. Column 2 always holds TRUE and is always editable, which lets ProbeTable place its
 * button cell there.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.TransposeTableModel;

import javax.swing.table.TableModel;

class PropertyTableModel extends TransposeTableModel {

	PropertyTableModel(TableModel model) {
		super(model);
		setTransposedColumnName("Property");
		setTransposed(true);
	}
	
    // column 2 is the button column
    public Object getValueAt(int rowIndex, int columnIndex) {
    	if (columnIndex == 2) {
    		return Boolean.TRUE;
    	}
    	return super.getValueAt(rowIndex, columnIndex);
    }
    
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	if (columnIndex == 2) {
    		return true;
    	}
    	return super.isCellEditable(rowIndex, columnIndex);
    }

}
