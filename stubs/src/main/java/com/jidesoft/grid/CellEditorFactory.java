// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import javax.swing.CellEditor;

/** Makes a new cell editor each time one is needed. */
@FunctionalInterface
public interface CellEditorFactory {
    CellEditor create();
}
