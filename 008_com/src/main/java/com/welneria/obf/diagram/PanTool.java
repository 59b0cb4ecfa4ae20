/*
 * Pans the view with the right mouse button. A press records the mouse position and shows the move
 * cursor, and each drag shifts the view center by the movement divided by zoom. Release restores
 * the default cursor and calls cancel.
 */
package com.welneria.obf.diagram;

import java.awt.Cursor;
import java.awt.geom.Point2D;

public class PanTool extends MouseInputMode {

    private int lastX;
    private int lastY;

    public void onRightPressDefault(double viewX, double viewY) {
        lastX = mouseX;
        lastY = mouseY;
        activeView.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }

    public void onRightReleaseDefault(double viewX, double viewY) {
        activeView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        cancel();
    }

    public void onRightDrag(double viewX, double viewY) {
        double deltaY;
        double deltaX = mouseX - lastX;
        deltaY = mouseY - lastY;
        Point2D center = activeView.getCenter();
        // At zoom 2, a 20-pixel drag to the right moves the center 10 units left, so the content
        // follows the pointer; lastX and lastY then make the next delta incremental.
        activeView.setCenter(
                center.getX() - deltaX / activeView.getZoom(),
                center.getY() - deltaY / activeView.getZoom());
        activeView.refresh();
        lastX = mouseX;
        lastY = mouseY;
    }
}
