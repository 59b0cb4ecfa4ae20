// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** Expandable row whose cell values are null unless a subclass answers them. */
public class DefaultExpandableRow extends AbstractExpandableRow {

    public DefaultExpandableRow() {
    }

    @Override
    public Object getValueAt(int columnIndex) {
        return null;
    }
}
