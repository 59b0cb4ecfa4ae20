/*
 * Shows one control object as a two-column property sheet: the columns of a ControlObjectRowModel
 * become rows through a transposed model, column 0 holding names and column 1 the values. Value
 * cells are drawn with the renderer of the column definition that matches their row, and the name
 * column is held to a width of 200.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.TransposeTableModel;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.ui.table.grid.TypedTablePanel;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ControlObjectTable extends TypedTablePanel<ProbedObject> {

    private static final int NAME_COLUMN = 0;
    public static final int VALUE_COLUMN = 1;

    /**
     * Assigned in createTableModel and read in getCellRenderer, so it must exist before any value
     * cell is rendered.
     */
    private ControlObjectRowModel node;

    public ControlObjectTable( ProbedObject model, ControlObjectsView node ) {
        super( model, node );
        // Runs after the super constructor, so the column model must already contain the name
        // column.
        configureColumns();
    }

    protected ControlObjectsView getNode() {
        return (ControlObjectsView) super.getOwnerNode();
    }

    @Override
    protected TableModel createTableModel() {
        ControlObjectsView owner = getNode();
        node = new ControlObjectRowModel( owner, owner.getHolder().getModel(), getRowObject());
        return new TransposedModel( node );
    }

    private void configureColumns() {
        TableColumn nameColumn = getColumnModel().getColumn( NAME_COLUMN );
        // Preferred, current and maximum width are all 200, so the name column never grows beyond
        // 200 and extra width on resize goes to the value column.
        nameColumn.setPreferredWidth( 200 );
        nameColumn.setWidth( 200 );
        nameColumn.setMaxWidth( 200 );
    }

    @Override
    public TableCellRenderer getCellRenderer( int row, int column ) {
        // rows are transposed, so each row shows one column definition
        if( column == VALUE_COLUMN ) {
            // Row i maps to column definition i; row 2 uses the renderer of the third column, so
            // the value is drawn as that column would draw it in an untransposed table.
            return node.getColumns().get( row ).getRenderer();
        }
        return super.getCellRenderer( row, column );
    }

    @Override
    protected BaseTablePanel getOwnerNode() {
        return getNode();
    }

    private static class TransposedModel extends TransposeTableModel {

        private TransposedModel( TableModel node ) {
            super( node );
            // The header of the name column is localized; setTransposed(true) turns the wrapped
            // model's columns into rows.
            setTransposedColumnName( ProbeMessages.getString( "property.column" ));
            setTransposed( true );
        }

    }

}
