// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.EventObject;

/** Tells that the row order of a sortable model changed. */
public class SortEvent extends EventObject {
    private final int column;
    private final boolean ascending;

    public SortEvent(Object source, int column, boolean ascending) {
        super(source);
        this.column = column;
        this.ascending = ascending;
    }

    public int getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
