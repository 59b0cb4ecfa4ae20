package com.grid.tree;

/**
 * Interface for Enums that describe table columns it can be used as column
 * model.
 * <p/>
 * An Enum can implement this interface to describe properties of the
 * corresponding column in a table.
 * Typical usage is as follows:
 * <pre>
 *    enum DataColumn implements ColumnSpec {
 *       NAME(
 *          new ColumnDefinition()
 *             .setName( "Name" )
 *             .setRenderer( TextRenderer.class )
 *             .setEditor( TextEditor.class )
 *             .setMaxWidth( 150 )
 *             .setPreferredWidth( 100 ) ),
 *       DATA(
 *          new ColumnDefinition()
 *             .setName( "Data" )
 *             .setRenderer( TextRenderer.class )
 *             .setEditor( TextEditor.class ) );
 *
 *       private final ColumnDefinition columnSpec;
 *
 *       private DataColumn( ColumnDefinition columnSpec ) {
 *          this.columnSpec = columnSpec;
 *       }
 *
 *       public ColumnDefinition getColumnSpec() {
 *          return this.columnSpec;
 *       }
 *    }
 * </pre>
 *
 * @see ColumnDefinition
 */
public interface ColumnSpec {
    /**
     * Get the column spec specifying the look of this column
     * and type of cell editor/cell renderer to use.
     *
     * @return the column spec object describing the look of the column
     */
    ColumnDefinition getColumnSpec();
}
