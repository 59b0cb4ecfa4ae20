/*
 * Something with bounds through Boundable that draws itself onto a Graphics2D.
 */
package app.layout3;

import java.awt.Graphics2D;

interface OverlayPainter extends Boundable {
    void paint(Graphics2D g);
}
