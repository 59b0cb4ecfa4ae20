// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

/** One row of a tree table: cell values by column, plus the node links of {@link Node}. */
public interface Row extends Node {
    Object getValueAt(int columnIndex);

    default void setValueAt(Object value, int columnIndex) {
    }

    default boolean isCellEditable(int columnIndex) {
        return false;
    }

    default Class<?> getCellClassAt(int columnIndex) {
        return null;
    }

    default ConverterContext getConverterContextAt(int columnIndex) {
        return null;
    }

    default EditorContext getEditorContextAt(int columnIndex) {
        return null;
    }

    /** Called after the row's values changed. */
    default void rowUpdated() {
    }

    /** Called after the value of one cell changed. */
    default void cellUpdated(int columnIndex) {
    }
}
