// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** The invisible root of a tree table model; its children are the top-level rows. */
public class RootExpandableRow extends DefaultExpandableRow {
    private TreeTableModel<?> model;

    public RootExpandableRow() {
        setExpanded(true);
    }

    public RootExpandableRow(TreeTableModel<?> model) {
        this();
        this.model = model;
    }

    public TreeTableModel<?> getModel() {
        return model;
    }

    public void setModel(TreeTableModel<?> model) {
        this.model = model;
    }

    @Override
    public boolean isExpanded() {
        return true;
    }

    @Override
    public int getLevel() {
        return -1;
    }
}
