/*
 * Single-selection table that shows one SampleCounter as a property sheet. ProbeDataModel is
 * transposed by PropertyTableModel, giving a property-name column, a value column and a narrow
 * button column. The value column uses the renderer of the model column behind each row, and the
 * button opens a detail dialog through ProbeDetailsListener.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.hover.HoverTable;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;

import java.awt.Dimension;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ProbeTable extends HoverTable {
	/**
	 * Button size, shared with ProbeTableButtonCell. The action column is 2 pixels wider than
	 * this, which is 18.
	 */
	static final Dimension cellSize = new Dimension(16, 16);
	
	private static final int PROPERTY_COLUMN = 0;
	private static final int VALUE_COLUMN = 1;
	private static final int ACTION_COLUMN = 2;

	private ProbeDataModel model;
	ControlObjectsView parent;
	/**
	 * Created lazily by ProbeDetailsListener and reused for every later click.
	 */
	DetailDialog copyDialog;

	public ProbeTable(SampleCounter counter, ControlObjectsView parent) {
		this.parent = parent;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		model = new ProbeDataModel(parent, parent.getDetailView().getNode(), counter);
		TableModel tableModel = new PropertyTableModel(model);
		setModel(tableModel);
		// Runs after setModel, because it reads the column model that the transposed model
		// produces.
		initColumns();
	}
	
	private void initColumns() {
		TableColumn column = getColumnModel().getColumn(PROPERTY_COLUMN);
		column.setPreferredWidth(200);
		column.setWidth(200);
		column.setMaxWidth(200);

		column = getColumnModel().getColumn(ACTION_COLUMN);
		column.setHeaderValue("");
		final int width = cellSize.width + 2;
		column.setPreferredWidth(width);
		column.setWidth(width);
		column.setMaxWidth(width);
		ProbeTableButtonCell cell = new ProbeTableButtonCell(this);
		column.setCellRenderer(cell);
		column.setCellEditor(cell);
	}
	
    public TableCellRenderer getCellRenderer(int row, int column) {
    	// After transposition, row i of the table is column i of ProbeDataModel, so that column's
    	// own renderer draws the value.
    	if (column == VALUE_COLUMN) {
    		List columns = model.getColumns();
    		Column col = (Column) columns.get(row);
    		return col.getRenderer();
    	}
    	return super.getCellRenderer(row, column);
    }	
}
