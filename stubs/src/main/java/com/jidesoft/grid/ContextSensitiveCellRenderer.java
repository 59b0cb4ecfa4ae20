// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import javax.swing.table.DefaultTableCellRenderer;

/** Text renderer for a cell whose value type and context decide how it is shown. */
public class ContextSensitiveCellRenderer extends DefaultTableCellRenderer {
    public ContextSensitiveCellRenderer() {
    }
}
