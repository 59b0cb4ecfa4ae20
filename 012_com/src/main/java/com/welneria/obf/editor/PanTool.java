/*
 * Pans the view while the right mouse button is dragged, moving the editor origin by the mouse
 * motion converted to diagram units, with a move cursor shown meanwhile.
 */
package com.welneria.obf.editor;

import java.awt.Cursor;
import java.awt.geom.Point2D;

/**
 * Moves the visible area of the editor while the mouse is dragged.
 */
public class PanTool extends Tool {
      private int lastX, lastY;

  public void mousePressedRight(double x, double y) {
            lastX = mouseX;
            lastY = mouseY;
            editor.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR ));
  }

  public void mouseReleasedRight(double x, double y) {
        editor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ));
        finish();
  }

  public void mouseDraggedRight(double x, double y) {
        // Deltas are in mouse units and are divided by the scale: moving 10 right at scale 2 puts
        // the origin x 5 below the pointer location.
        double dx = mouseX - lastX;
        double dy = mouseY - lastY;

        Point2D pointer = editor.getPointerLocation();
        editor.moveOrigin( pointer.getX() - dx/editor.getScale(),
                           pointer.getY() - dy/editor.getScale() );

        editor.refresh();

        lastX = mouseX;
        lastY = mouseY;
    }

}
