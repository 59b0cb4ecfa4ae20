/*
 * Draws a table cell's renderer inside the rollover popup, taking the renderer component and cell
 * style from the table popup host. paintComponent sets an optional clip and paints the underlay.
 * It then sizes the renderer to the cell minus insets and margins, paints it through the renderer
 * pane and finishes with the table's grid lines. Each translate by the popup offset is undone
 * before returning.
 */
package com.welneria.framework.gui.rollover;

import com.welneria.framework.gui.selector.table.IndentedCell;
import com.formdev.flatlaf.util.UIScale;
import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Paints a table cell renderer in the rollover popup, together with the cell's
 * underlay painter and the table's grid lines.
 */
class TableCellPainter extends RolloverPainter {
    private JTable table;
    private final TableRolloverController.TablePopupHost host;
    private boolean clipEnabled;

    public TableCellPainter(TableRolloverController.TablePopupHost context, boolean clip) {
        super(context);

        this.host = context;
        clipEnabled = clip;
        table = (JTable) host.getHostComponent();

        fillBackground = false;
    }

    /**
     * This method paints the component for the popup.
     *
     * @param g java.awt.Graphics
     */
    @Override
    public void paintComponent(Graphics g) {

        Component comp = host.getRendererComponent();

        /*
         * if the renderer is indented, the clip starts after the indent
         */
        int indent = 0;
        // Only an unshifted popup honours the indent; with an indent of 12, the clip starts at x
        // 13.
        if (offsetX == 0 && comp instanceof IndentedCell) {
            indent = ((IndentedCell) comp).getIndent();
        }

        if (clipEnabled || indent > 0) {
            g.setClip(1 + indent, 0, getWidth(), getHeight());
        }
        if (comp != null) {
            // Paint the underlay before the renderer
            paintUnderlay(g);

            g.translate(offsetX, offsetY);

            Insets ins = getInsets();
            int cm = table.getColumnModel().getColumnMargin();
            int rm = table.getRowMargin();
            // A 100 by 20 cell with insets of 1 and margins of 1 gives a 95 by 16 renderer,
            // painted at 2, 2 because cm / 2 and rm / 2 round down to 0.
            comp.setBounds(0, 0, cellSize.width - ins.left - ins.right - cm - 2,
                    cellSize.height - ins.top - ins.bottom - rm - 1);
            comp.doLayout();
            boolean opaque = false;
            CellStyle cellStyle = host.getCellStyle();
            if (cellStyle != null && comp instanceof JComponent) {
                // With a cell style, the renderer is painted non-opaque so the underlay painted
                // earlier shows through. Its old opacity is restored afterwards so other uses of
                // the same component are unaffected.
                opaque = comp.isOpaque();
                ((JComponent) comp).setOpaque(false);
            }
            rendererPane.paintComponent(g, comp, this, ins.left + 1 + cm / 2, ins.top + 1 + rm / 2, comp.getWidth(), comp.getHeight(), true);
            if (cellStyle != null && comp instanceof JComponent) {
                ((JComponent) comp).setOpaque(opaque);
            }

            paintGridLines(g);

            g.translate(-offsetX, -offsetY);
        }
    }

    /**
     * Paints the underlay cell painter used for this cell.
     *
     * @param g
     */
    @Override
    protected void paintUnderlay(Graphics g) {
        Insets ins = getInsets();
        super.paintUnderlay(g);
        g.translate(offsetX, offsetY);
        CellStyle cellStyle = host.getCellStyle();
        if (cellStyle != null) {
            CellPainter underlayCellRenderer = cellStyle.getUnderlayCellPainter();
            if (underlayCellRenderer != null) {
                // The underlay painter gets the cell area inside the popup insets, in coordinates
                // shifted by the popup offset just like the renderer.
                underlayCellRenderer.paint(g, this, 0, 0, new Rectangle(ins.left, ins.top, cellSize.width - ins.left - ins.right, cellSize.height - ins.top - ins.bottom), null);
            }
        }
        g.translate(-offsetX, -offsetY);
    }

    private void paintGridLines(Graphics g) {
        Insets ins = getInsets();

        if (table.getShowVerticalLines()) {
            g.setColor(table.getGridColor());
            // Vertical grid lines are one unit wide, at the left inset and at the right edge, and
            // span the inner height.
            g.fillRect(ins.left, ins.top, 1, cellSize.height - ins.top - ins.bottom);
            g.fillRect(cellSize.width - 1 - ins.right, ins.top, 1, cellSize.height - ins.top - ins.bottom);
        }
        if (table.getShowHorizontalLines()) {
            Graphics2D g2 = (Graphics2D) g;
            double globalScaleFactor = UIScale.getSystemScaleFactor((Graphics2D) g);
            // w is the line height in user units: at scale 1 or 2 it is 1, and at 1.5 it is 0.667,
            // which is one device pixel. Offset moves the line down inside its one-unit row by the
            // unused height plus 0.05, giving 0.383 at scale 1.5.
            double w = (1f / globalScaleFactor) * (int) globalScaleFactor;
            double offset = 1.0 - w + 0.05;

            g.setColor(table.getGridColor());
            fillLine(g2, ins.left, ins.top, cellSize.width - ins.left - ins.right, w, offset);
            fillLine(g2, ins.left, cellSize.height - ins.bottom - 1, cellSize.width - ins.left - ins.right, w, offset);
        }
    }

    private void fillLine(Graphics2D g2, int x, int y, int width, double w, double offset) {
        // Whole-unit lines use fillRect, while fractional heights need a double-precision
        // rectangle to keep their sub-unit position.
        if (w == 1f)
            g2.fillRect(x, y, width, 1);
        else
            g2.fill(new Rectangle2D.Double(x, y + offset, width, w));
    }
}
