// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.plaf.basic.BasicCellSpanTableUI;
import java.awt.Point;
import java.awt.Rectangle;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose model may join cells: when the model is a {@link SpanModel} with spans on, the
 * cells of a span share one rectangle and are painted once.
 */
public class CellSpanTable extends JTable {
    private TableStyleProvider tableStyleProvider;
    private boolean alwaysRequestFocusForEditor;

    public CellSpanTable() {
        super();
    }

    public CellSpanTable(TableModel model) {
        super(model);
    }

    public CellSpanTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
    }

    public CellSpanTable(TableModel model, TableColumnModel columnModel, ListSelectionModel selectionModel) {
        super(model, columnModel, selectionModel);
    }

    public CellSpanTable(int numRows, int numColumns) {
        super(numRows, numColumns);
    }

    public CellSpanTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
    }

    public CellSpanTable(java.util.Vector<? extends java.util.Vector> rowData, java.util.Vector<?> columnNames) {
        super(rowData, columnNames);
    }

    @Override
    public void updateUI() {
        setUI(new BasicCellSpanTableUI());
    }

    public TableStyleProvider getTableStyleProvider() {
        return tableStyleProvider;
    }

    /** Sets who gives each cell its {@link CellStyle} (besides a {@link StyleModel}). */
    public void setTableStyleProvider(TableStyleProvider provider) {
        this.tableStyleProvider = provider;
        repaint();
    }

    public boolean isAlwaysRequestFocusForEditor() {
        return alwaysRequestFocusForEditor;
    }

    /** Whether the editor component gets the focus whenever editing starts. */
    public void setAlwaysRequestFocusForEditor(boolean always) {
        this.alwaysRequestFocusForEditor = always;
    }

    @Override
    public boolean editCellAt(int row, int column, java.util.EventObject e) {
        boolean editing = super.editCellAt(row, column, e);
        if (editing && alwaysRequestFocusForEditor && getEditorComponent() != null) {
            getEditorComponent().requestFocusInWindow();
        }
        return editing;
    }

    /** Scrolls so that the row is visible. */
    public void scrollRowToVisible(int row) {
        if (row >= 0 && row < getRowCount()) {
            Rectangle r = getCellRect(row, 0, true);
            r.x = getVisibleRect().x;
            r.width = 1;
            scrollRectToVisible(r);
        }
    }

    /** True when the table's model (or a model it wraps) joins cells. */
    public boolean isCellSpanOn() {
        SpanModel m = findSpanModel();
        return m != null && m.isCellSpanOn();
    }

    private SpanModel findSpanModel() {
        TableModel m = getModel();
        while (m != null) {
            if (m instanceof SpanModel) {
                return (SpanModel) m;
            }
            if (m instanceof IndexedRowTableModelWrapper) {
                m = ((IndexedRowTableModelWrapper) m).getActualModel();
            } else {
                return null;
            }
        }
        return null;
    }

    /** The span of the cell in view coordinates, or null if the cell stands alone. */
    public CellSpan getCellSpanAt(int row, int column) {
        SpanModel m = findSpanModel();
        if (m == null || !m.isCellSpanOn() || row < 0 || column < 0 || row >= getRowCount()
                || column >= getColumnCount()) {
            return null;
        }
        int modelColumn = convertColumnIndexToModel(column);
        int modelRow = getActualRowAt(row);
        CellSpan span = m.getCellSpanAt(modelRow, modelColumn);
        if (span == null) {
            return null;
        }
        int viewColumn = convertColumnIndexToView(span.getColumn());
        if (viewColumn < 0) {
            viewColumn = column;
        }
        int firstRow = row - (modelRow - span.getRow());
        return new CellSpan(firstRow, viewColumn, Math.max(1, span.getRowSpan()), Math.max(1, span.getColumnSpan()));
    }

    /** The row of the table model shown at the view row; the same unless a subclass sorts. */
    public int getActualRowAt(int row) {
        return row;
    }

    /** The rectangle of the single cell, ignoring spans. */
    public Rectangle getOriginalCellRect(int row, int column, boolean includeSpacing) {
        return super.getCellRect(row, column, includeSpacing);
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        Rectangle r = super.getCellRect(row, column, includeSpacing);
        CellSpan span = getCellSpanAt(row, column);
        if (span == null || (span.getRowSpan() <= 1 && span.getColumnSpan() <= 1)) {
            return r;
        }
        int lastRow = Math.min(getRowCount() - 1, span.getRow() + span.getRowSpan() - 1);
        int lastColumn = Math.min(getColumnCount() - 1, span.getColumn() + span.getColumnSpan() - 1);
        Rectangle first = super.getCellRect(span.getRow(), span.getColumn(), includeSpacing);
        Rectangle last = super.getCellRect(lastRow, lastColumn, includeSpacing);
        return first.union(last);
    }

    /** The row at the point, ignoring spans. */
    public int originalRowAtPoint(Point p) {
        return super.rowAtPoint(p);
    }

    /** The column at the point, ignoring spans. */
    public int originalColumnAtPoint(Point p) {
        return super.columnAtPoint(p);
    }

    @Override
    public int columnAtPoint(Point p) {
        int row = super.rowAtPoint(p);
        int column = super.columnAtPoint(p);
        CellSpan span = getCellSpanAt(row, column);
        return span == null ? column : span.getColumn();
    }
}
