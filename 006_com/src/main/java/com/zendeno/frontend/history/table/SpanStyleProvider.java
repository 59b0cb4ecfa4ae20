/*
 * Gives every cell of a SpanningTable the same shared CellStyle, the one whose background
 * SpanningTable sets to its stripe colour.
 */
package com.zendeno.frontend.history.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.TableStyleProvider;

import javax.swing.JTable;

class SpanStyleProvider implements TableStyleProvider {
    final SpanningTable table;

    SpanStyleProvider(SpanningTable table) {
        this.table = table;
    }

    public CellStyle getCellStyleAt(JTable tbl, int rowIndex, int columnIndex) {
        return SpanningTable.cellStyle;
    }

}
