/*
 * Extends a plain Swing JTable with hover support by attaching a TableHoverController to every
 * instance once the JTable constructor has returned. Enabling, threshold, delay and dismissal are
 * all handled by that controller, and this class only passes the calls on. On each model change, a
 * popup whose hovered row is past the end of the model is closed before JTable handles the event.
 */
package com.welneria.framework.gui.hover;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable that supports hovering.
 *
 */
public class HoverTable extends JTable implements Hoverable {
    /**
     * Set by installHover once the JTable constructor returns; null while that constructor is
     * running, so code reachable from it, such as tableChanged, must check for null.
     */
    private TableHoverController hoverHandler;

    /**
     * @see javax.swing.JTable#JTable(java.util.Vector, java.util.Vector)
     */
    public HoverTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
        // The superclass constructor always runs before installHover, so the controller is created
        // around an already initialised table.
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(javax.swing.table.TableModel, javax.swing.table.TableColumnModel, javax.swing.ListSelectionModel)
     */
    public HoverTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(javax.swing.table.TableModel, javax.swing.table.TableColumnModel)
     */
    public HoverTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(javax.swing.table.TableModel)
     */
    public HoverTable(TableModel dm) {
        super(dm);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(int, int)
     */
    public HoverTable(int numRows, int numColumns) {
        super(numRows, numColumns);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable(java.lang.Object[][], java.lang.Object[])
     */
    public HoverTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
        installHover();
    }

    /**
     * @see javax.swing.JTable#JTable()
     */
    public HoverTable() {
        super();
        installHover();
    }

    private void installHover() {
        hoverHandler = new TableHoverController(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled2(boolean hoverEnabled) {
        // No null check is made here, so calling this before construction has finished would fail;
        // only dismiss and tableChanged test the field.
        hoverHandler.setEnabled2(hoverEnabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled2() {
        return hoverHandler.isEnabled2();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getThreshold() {
        return hoverHandler.getThreshold();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dismiss() {
        if (hoverHandler != null) {
            hoverHandler.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setThreshold(int newThreshold) {
        hoverHandler.setThreshold(newThreshold);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDelay(int delay) {
        hoverHandler.setDelay(delay);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        // The comparison uses >= because valid rows run from 0 to count minus 1; a hovered row 3
        // in a model reduced to 3 rows no longer exists and is dismissed.
        if (hoverHandler != null && hoverHandler.getRow() >= getModel().getRowCount()) {
            dismiss();
        }
        // JTable's own update runs only after any stale popup has been closed.
        super.tableChanged(e);
    }
}
