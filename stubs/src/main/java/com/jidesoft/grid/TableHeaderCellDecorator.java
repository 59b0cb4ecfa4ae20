// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import javax.swing.table.JTableHeader;

/** Paints something on top of a header cell (a sort arrow, say) and reserves room for it. */
public interface TableHeaderCellDecorator {
    Insets getInsets(Graphics g, JTableHeader header, int columnIndex, Rectangle cellRect);

    void paint(Graphics g, JTableHeader header, int columnIndex, Rectangle cellRect, boolean cascading);
}
