/*
 * Table cell renderer that paints normally and then lets the painter draw an overlay on top. The
 * painter runs second so the overlay is not covered.
 */
package app.swing.table;

import java.awt.Graphics;

import javax.swing.table.DefaultTableCellRenderer;

class PaintAwareCellRenderer extends DefaultTableCellRenderer {
  private final MathUtil painter;

  PaintAwareCellRenderer(MathUtil painter) {
    super();
    this.painter = painter;
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    painter.paintOverlay(this, g);
  }}
