package app.layout3;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A mouse mode of a {@link Canvas} (see Canvas#addViewMode): it finds the items under the mouse
 * and, by default, lets the left mouse button drag the view around.
 */
public class ViewMode extends MouseInputAdapter {

    /** The canvas the mode works on; set when it is added to one. */
    protected Canvas canvas;
    private boolean active;
    private int lastX;
    private int lastY;

    void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * @return the items of the canvas's graph under the mouse
     */
    public Hit getHit(MouseEvent e) {
        return new Hit(canvas, canvas.toWorldX(e.getX()), canvas.toWorldY(e.getY()), true);
    }

    public void mousePressed(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
        if (SwingUtilities.isLeftMouseButton(e)) {
            pressedLeft(canvas.toWorldX(e.getX()), canvas.toWorldY(e.getY()));
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            draggedLeft(canvas.toWorldX(e.getX()), canvas.toWorldY(e.getY()));
        }
        lastX = e.getX();
        lastY = e.getY();
    }

    /**
     * Called when the left button is pressed at the world point x,y.
     */
    public void pressedLeft(double x, double y) {
    }

    /**
     * Called when the mouse is dragged with the left button to the world point x,y; moves the
     * view so that the world point under the mouse stays under it.
     */
    public void draggedLeft(double x, double y) {
        double dx = x - canvas.toWorldX(lastX);
        double dy = y - canvas.toWorldY(lastY);
        java.awt.Point p = canvas.getViewPoint();
        canvas.setViewPoint((int) Math.round(p.x - dx), (int) Math.round(p.y - dy));
    }
}
