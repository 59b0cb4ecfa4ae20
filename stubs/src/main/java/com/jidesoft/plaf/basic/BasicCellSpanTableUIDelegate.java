// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.plaf.TableUIDelegate;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Paints a table whose cells may be joined: each span of a {@link CellSpanTable} is painted once
 * over its whole rectangle; the {@link CellStyle} of a {@link StyleModel} is applied to each cell.
 */
public class BasicCellSpanTableUIDelegate implements TableUIDelegate {
    protected JTable table;
    protected CellRendererPane rendererPane;

    public BasicCellSpanTableUIDelegate(JTable table, CellRendererPane rendererPane) {
        this.table = table;
        this.rendererPane = rendererPane;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, table.getWidth(), table.getHeight());
        }
        if (table.getRowCount() <= 0 || table.getColumnCount() <= 0) {
            return;
        }
        int rMin = rowAt(clip.getLocation());
        int rMax = rowAt(new Point(clip.x, clip.y + clip.height - 1));
        if (rMin < 0) {
            rMin = 0;
        }
        if (rMax < 0) {
            rMax = table.getRowCount() - 1;
        }
        paintGridAndCells(g, clip, rMin, rMax);
        JTableHeader header = table.getTableHeader();
        TableColumn dragged = header == null ? null : header.getDraggedColumn();
        if (dragged != null) {
            paintSpanDraggedArea(g, rMin, rMax, dragged, header.getDraggedDistance());
        }
        rendererPane.removeAll();
    }

    private int rowAt(Point p) {
        return table instanceof CellSpanTable ? ((CellSpanTable) table).originalRowAtPoint(p) : table.rowAtPoint(p);
    }

    private void paintGridAndCells(Graphics g, Rectangle clip, int rMin, int rMax) {
        Color gridColor = table.getGridColor();
        for (int row = rMin; row <= rMax; row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                CellSpan span = table instanceof CellSpanTable ? ((CellSpanTable) table).getCellSpanAt(row, column) : null;
                if (span != null) {
                    boolean anchorRow = span.getRow() == row || row == rMin;
                    if (span.getColumn() != column || !anchorRow) {
                        continue;
                    }
                }
                Rectangle r = table.getCellRect(row, column, false);
                if (r.x > clip.x + clip.width || r.x + r.width < clip.x) {
                    continue;
                }
                if (!(table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column)) {
                    paintCell(g, r, row, column);
                }
                Rectangle full = table.getCellRect(row, column, true);
                g.setColor(gridColor);
                if (table.getShowHorizontalLines()) {
                    g.drawLine(full.x, full.y + full.height - 1, full.x + full.width - 1, full.y + full.height - 1);
                }
                if (table.getShowVerticalLines()) {
                    g.drawLine(full.x + full.width - 1, full.y, full.x + full.width - 1, full.y + full.height - 1);
                }
            }
        }
    }

    /** Paints one cell (or span) into the rectangle with its renderer. */
    protected void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
        TableCellRenderer renderer = table.getCellRenderer(row, column);
        Component comp = table.prepareRenderer(renderer, row, column);
        applyStyle(comp, row, column);
        CellStyle style = styleOf(row, column);
        if (style != null && style.getUnderlayCellPainter() != null) {
            Graphics cg = g.create(cellRect.x, cellRect.y, cellRect.width, cellRect.height);
            try {
                style.getUnderlayCellPainter().paint(cg, comp, row, column,
                        new Rectangle(0, 0, cellRect.width, cellRect.height), table.getValueAt(row, column));
            } finally {
                cg.dispose();
            }
        }
        rendererPane.paintComponent(g, comp, table, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
    }

    /** Paints the column being dragged in the header at its dragged place. */
    public void paintSpanDraggedArea(Graphics g, int rMin, int rMax, TableColumn draggedColumn, int distance) {
        int column = viewIndexOf(draggedColumn);
        if (column < 0) {
            return;
        }
        Rectangle minCell = table.getCellRect(rMin, column, true);
        Rectangle maxCell = table.getCellRect(rMax, column, true);
        Rectangle area = minCell.union(maxCell);
        g.setColor(table.getParent() != null ? table.getParent().getBackground() : table.getBackground());
        g.fillRect(area.x, area.y, area.width, area.height);
        area.x += distance;
        g.setColor(table.getBackground());
        g.fillRect(area.x, area.y, area.width, area.height);
        for (int row = rMin; row <= rMax; row++) {
            Rectangle r = table.getCellRect(row, column, false);
            r.x += distance;
            paintCell(g, r, row, column);
        }
    }

    private int viewIndexOf(TableColumn column) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnModel().getColumn(i) == column) {
                return i;
            }
        }
        return -1;
    }

    private CellStyle styleOf(int row, int column) {
        if (table instanceof CellSpanTable && ((CellSpanTable) table).getTableStyleProvider() != null) {
            CellStyle s = ((CellSpanTable) table).getTableStyleProvider().getCellStyleAt(table, row, column);
            if (s != null) {
                return s;
            }
        }
        TableModel m = table.getModel();
        if (!(m instanceof StyleModel) || !((StyleModel) m).isCellStyleOn()) {
            return null;
        }
        int modelRow = table instanceof CellSpanTable ? ((CellSpanTable) table).getActualRowAt(row) : row;
        return ((StyleModel) m).getCellStyleAt(modelRow, table.convertColumnIndexToModel(column));
    }

    private void applyStyle(Component comp, int row, int column) {
        CellStyle style = styleOf(row, column);
        if (style == null) {
            return;
        }
        boolean selected = table.isCellSelected(row, column);
        if (!selected && style.getBackground() != null) {
            comp.setBackground(style.getBackground());
        }
        if (!selected && style.getForeground() != null) {
            comp.setForeground(style.getForeground());
        }
        if (style.getFontStyle() != -1 && comp.getFont() != null) {
            comp.setFont(comp.getFont().deriveFont(style.getFontStyle()));
        }
    }
}
