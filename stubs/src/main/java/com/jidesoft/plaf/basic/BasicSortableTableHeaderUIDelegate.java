// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.grid.SortableTable;
import java.awt.event.MouseEvent;
import javax.swing.CellRendererPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/** Header delegate of a sortable table: a left click on a column cell sorts the table by it. */
public class BasicSortableTableHeaderUIDelegate extends BasicCellStyleTableHeaderUIDelegate {
    public BasicSortableTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JTable table = _header.getTable();
        if (!(table instanceof SortableTable) || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        int column = _header.columnAtPoint(e.getPoint());
        if (column >= 0) {
            ((SortableTable) table).toggleSortOrder(table.convertColumnIndexToModel(column));
        }
    }
}
