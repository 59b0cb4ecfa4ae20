/*
 * Pans the canvas during a drag. A press records the pointer and shows a move cursor, each drag
 * shifts the view center against the pointer motion, and release restores the default cursor and
 * finishes.
 */
package app.layout3;

import java.awt.Cursor;
import java.awt.geom.Point2D;

public class PanTool extends AbstractTool2
  {
    private int lastX;
    private int lastY;

    public PanTool()
      {
        super();
      }

    public void pressed(double x, double y)
      {
        this.lastX = this.mouseX;
        this.lastY = this.mouseY;

        this.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

      }

    public void released(double x, double y)
      {
        this.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        this.finish();
      }

    public void dragged(double x, double y)
      {
        double dx = this.mouseX - this.lastX;
        double dy = this.mouseY - this.lastY;

        Point2D c = this.canvas.getCenter();

        // Pixel deltas are divided by zoom to become world units: at zoom 2, a 10-pixel drag moves
        // the center 5 units the opposite way.
        this.canvas.setCenter(c.getX() - (dx / this.canvas.getZoom()),
                              c.getY() - (dy / this.canvas.getZoom()));

        this.canvas.updateView();

        this.lastX = this.mouseX;
        this.lastY = this.mouseY;
      }
  }
