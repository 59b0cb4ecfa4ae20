/*
 * Extends a JIDE HierarchicalTable with hover support by giving each instance its own
 * TableHoverController, created right after the superclass constructor returns. The Hoverable
 * methods (enable flag, threshold, delay and dismiss) are passed straight to that controller. When
 * the table model changes, a hover on a row index that no longer exists is dismissed before the
 * superclass handles the event.
 */
package com.welneria.framework.gui.hover;

import com.jidesoft.grid.HierarchicalTable;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JideTable that supports hovering.
 *
 */
public class HoverHierarchicalTable extends HierarchicalTable implements Hoverable {
    /**
     * Assigned only by installHover, after the superclass constructor has finished; if the
     * superclass constructor calls tableChanged, this field is still null, which is why
     * tableChanged and dismiss test for it.
     */
    private TableHoverController hoverHandler;

    /**
     * @see javax.swing.JTable#JTable(java.util.Vector, java.util.Vector)
     */
    public HoverHierarchicalTable(Vector rowData, Vector columnNames) {
        // The superclass must be built first, since the controller is handed a fully constructed
        // table; every constructor follows this same two-step order.
        super(rowData, columnNames);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(javax.swing.table.TableModel, javax.swing.table.TableColumnModel, javax.swing.ListSelectionModel)
     */
    public HoverHierarchicalTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(javax.swing.table.TableModel, javax.swing.table.TableColumnModel)
     */
    public HoverHierarchicalTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(javax.swing.table.TableModel)
     */
    public HoverHierarchicalTable(TableModel dm) {
        super(dm);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(int, int)
     */
    public HoverHierarchicalTable(int numRows, int numColumns) {
        super(numRows, numColumns);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(java.lang.Object[][], java.lang.Object[])
     */
    public HoverHierarchicalTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable()
     */
    public HoverHierarchicalTable() {
        super();
        installHover();
    }

    private void installHover() {
        hoverHandler = new TableHoverController(this);
    }

    /**
     * Unlike dismiss, this and the other delegating setters and getters have no null test, so they
     * are only valid after construction has completed.
     */
    @Override
    public void setEnabled2(boolean hoverEnabled) {
        hoverHandler.setEnabled2(hoverEnabled);
    }

    @Override
    public boolean isEnabled2() {
        return hoverHandler.isEnabled2();
    }

    @Override
    public int getThreshold() {
        return hoverHandler.getThreshold();
    }

    @Override
    public void dismiss() {
        if (hoverHandler != null) {
            hoverHandler.dismiss();
        }
    }

    @Override
    public void setThreshold(int newThreshold) {
        hoverHandler.setThreshold(newThreshold);
    }

    @Override
    public void setDelay(int delay) {
        hoverHandler.setDelay(delay);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Row indexes are zero based, so any hovered row at or past the new count is gone; for
        // example, hovered row 5 with the model shrunk to 5 rows gives 5 >= 5, and the popup is
        // dismissed.
        if (hoverHandler != null && hoverHandler.getRow() >= getModel().getRowCount()) {
            dismiss();
        }
        // The popup is dismissed first and the superclass's own table-change handling runs
        // afterwards.
        super.tableChanged(e);
    }
}
