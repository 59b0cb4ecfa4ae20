// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/** A table model that shows rows of another model, each mapped to a row index there. */
public interface IndexedRowTableModelWrapper extends TableModel {
    TableModel getActualModel();

    int getActualRowAt(int rowIndex);
}
