package app.swing.table;

/**
 * A row node of the option tree table; a parent node can be expanded to show its children.
 */
interface SpecNode {
    boolean isParent();
}
