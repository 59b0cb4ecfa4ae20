/*
 * Adds to SpecNode read-only, required and visible flags, a label and named property lookup.
 */
package app.swing.table;

interface TreeNode2 extends SpecNode {
    public boolean isReadOnly();

    public boolean isRequired();

    public boolean isVisible();

    public String getLabel();

    public Object getProperty(String name);
}
