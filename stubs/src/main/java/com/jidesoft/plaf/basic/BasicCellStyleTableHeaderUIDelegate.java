// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.grid.TableHeaderCellDecorator;
import com.jidesoft.plaf.TableHeaderUIDelegate;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** Paints a table header: each column with its renderer, then the header's cell decorators. */
public class BasicCellStyleTableHeaderUIDelegate implements TableHeaderUIDelegate {
    protected JTableHeader _header;
    protected CellRendererPane _rendererPane;

    public BasicCellStyleTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        _header = header;
        _rendererPane = rendererPane;
    }

    public void paint(Graphics g, JComponent c) {
        TableColumnModel cm = _header.getColumnModel();
        if (cm.getColumnCount() <= 0) {
            return;
        }
        Rectangle clip = g.getClipBounds();
        for (int column = 0; column < cm.getColumnCount(); column++) {
            Rectangle r = _header.getHeaderRect(column);
            if (clip != null && !clip.intersects(r)) {
                continue;
            }
            TableColumn tc = cm.getColumn(column);
            if (tc == _header.getDraggedColumn()) {
                continue;
            }
            paintCell(g, r, column);
        }
        TableColumn dragged = _header.getDraggedColumn();
        if (dragged != null) {
            for (int column = 0; column < cm.getColumnCount(); column++) {
                if (cm.getColumn(column) == dragged) {
                    Rectangle r = _header.getHeaderRect(column);
                    g.setColor(_header.getParent() != null ? _header.getParent().getBackground() : _header.getBackground());
                    g.fillRect(r.x, r.y, r.width, r.height);
                    r.x += _header.getDraggedDistance();
                    paintCell(g, r, column);
                }
            }
        }
        _rendererPane.removeAll();
        paintDecorators(g, _header);
    }

    private void paintCell(Graphics g, Rectangle r, int column) {
        Component comp = rendererComponent(column);
        _rendererPane.paintComponent(g, comp, _header, r.x, r.y, r.width, r.height, true);
    }

    private Component rendererComponent(int column) {
        TableColumn tc = _header.getColumnModel().getColumn(column);
        TableCellRenderer renderer = tc.getHeaderRenderer();
        if (renderer == null) {
            renderer = _header.getDefaultRenderer();
        }
        JTable table = _header.getTable();
        return renderer.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column);
    }

    /** Paints every decorator of a {@link CellStyleTableHeader} over its column cells. */
    public static void paintDecorators(Graphics g, JTableHeader header) {
        if (!(header instanceof CellStyleTableHeader)) {
            return;
        }
        TableHeaderCellDecorator[] decorators = ((CellStyleTableHeader) header).getCellDecorators();
        for (int column = 0; column < header.getColumnModel().getColumnCount(); column++) {
            Rectangle r = header.getHeaderRect(column);
            if (header.getColumnModel().getColumn(column) == header.getDraggedColumn()) {
                r.x += header.getDraggedDistance();
            }
            for (TableHeaderCellDecorator d : decorators) {
                d.paint(g, header, column, r, false);
            }
        }
    }

    public Dimension getPreferredSize(JComponent c) {
        int height = 0;
        long width = 0;
        TableColumnModel cm = _header.getColumnModel();
        for (int column = 0; column < cm.getColumnCount(); column++) {
            Component comp = rendererComponent(column);
            height = Math.max(height, comp.getPreferredSize().height);
            width += cm.getColumn(column).getPreferredWidth();
        }
        return new Dimension((int) Math.min(Integer.MAX_VALUE, width), height);
    }

    @Override
    public void uninstallAllListeners() {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
