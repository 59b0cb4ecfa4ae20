// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

/** Expandable row with neutral cell defaults; subclasses supply the cell values. */
public abstract class AbstractExpandableRow extends AbstractExpandable implements ExpandableRow {

    public AbstractExpandableRow() {
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return false;
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
    }

    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        return null;
    }

    @Override
    public ConverterContext getConverterContextAt(int columnIndex) {
        return null;
    }

    @Override
    public EditorContext getEditorContextAt(int columnIndex) {
        return null;
    }

    @Override
    public void rowUpdated() {
        TreeTableModel<?> model = findModel();
        if (model != null) {
            model.rowUpdated(this);
        }
    }

    @Override
    public void cellUpdated(int columnIndex) {
        rowUpdated();
    }

    /** The tree table model whose root is an ancestor of this row, or null. */
    protected TreeTableModel<?> findModel() {
        Expandable node = this;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        return node instanceof RootExpandableRow ? ((RootExpandableRow) node).getModel() : null;
    }
}
