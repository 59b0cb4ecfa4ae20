package app.swing.table;

import java.awt.Graphics;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that lets its owner paint over the cell.
 */
class PaintingCellRenderer extends DefaultTableCellRenderer {

    private final ListPaintOwner painter;

    PaintingCellRenderer(ListPaintOwner painter) {
        this.painter = painter;
    }

    /**
     * The owner paints after the default rendering, so its drawing lies on top of the cell.
     */
    public void paintComponent(Graphics graphics2D) {
        super.paintComponent(graphics2D);
        painter.paint(this, graphics2D);
    }
}
