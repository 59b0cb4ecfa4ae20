package app.swing.table;

import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;

/**
 * A list renderer that lets the painter draw over the default content.
 */
class PaintingListCellRenderer extends DefaultListCellRenderer {

    private final MathUtil painter;


    PaintingListCellRenderer(MathUtil painter) {
        this.painter = painter;
    }


    public void paintComponent(Graphics g) {

// Paint on top of what the default renderer has drawn.
        super.paintComponent(g);

        // The painter draws after the default painting, so its output ends up on top.
        painter.paint(this, g);
    }


}
