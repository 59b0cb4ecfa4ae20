package app.swing.table;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Owner of a table cell renderer that paints over the rendered cell.
 */
interface ListPaintOwner {
    /** Paints on top of the given renderer component. */
    void paint(Component renderer, Graphics g);
}
