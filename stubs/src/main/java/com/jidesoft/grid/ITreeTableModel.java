// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** A table model whose rows are the visible nodes of a tree. */
public interface ITreeTableModel<T extends Row> {
    T getRowAt(int rowIndex);

    int getRowIndex(Row row);

    Object getRoot();
}
