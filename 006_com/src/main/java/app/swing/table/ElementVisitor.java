package app.swing.table;

/**
 * A visitor that can be applied to a collection of CellEditorSpec
 * objects.
 * 
 */
interface ElementVisitor 
{
    /**
     * Perform the visitor pattern on a single cell editor specification
     * <code>element</code>.
     * 
     * @param element a cell editor specification from some collection.
     */
    void visit( CellEditorSpec element );
}
