// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Paints something into a cell rectangle (used below the renderer of a styled cell). */
public interface CellPainter {
    void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value);
}
