package app.swing.table;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Paints over a cell or list renderer after its default painting.
 */
interface MathUtil {
    /** Paints on top of the given renderer component. */
    void paint(Component renderer, Graphics g);

    /** Paints an overlay on top of the given renderer component. */
    void paintOverlay(Component renderer, Graphics g);
}
