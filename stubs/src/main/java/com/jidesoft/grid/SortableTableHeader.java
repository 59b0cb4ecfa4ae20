// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import javax.swing.table.TableColumnModel;

/** Header of a {@link SortableTable}: a click on a column cell sorts by that column. */
public class SortableTableHeader extends CellStyleTableHeader {
    public SortableTableHeader(TableColumnModel columnModel) {
        super(columnModel);
    }
}
