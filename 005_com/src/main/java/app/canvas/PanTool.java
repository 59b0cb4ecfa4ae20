package app.canvas;

import java.awt.Cursor;
import java.awt.geom.Point2D;

/**
 * Moves the canvas in the direction of the drag.
 * 
 */
public class PanTool extends Component2 {

    private int lastX;
    private int lastY;


    /**
     * Tells this tool that the user pressed the right mouse button at the
     * specified canvas location. Records the mouse position.
     * 
     * @param worldX the x coordinate of the event in world coordinates
     * @param worldY the y coordinate of the event in world coordinates
     */
    public void doPopupPress(double worldX, double worldY) {
        // Records the screen mouse position and not the world arguments, because the world
        // coordinates change as the view pans.
        this.lastX = mouseX;
        this.lastY = mouseY;
        view.setViewCursor(
            Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }


    /**
     * Tells this tool that the user released the right mouse button at the
     * specified canvas location. Finishes this tool.
     * 
     * @param worldX the x coordinate of the event in world coordinates
     * @param worldY the y coordinate of the event in world coordinates
     */
    public void doPopupRelease(double worldX, double worldY) {
        view.setViewCursor(
            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        deactivate();
    }


    /**
     * Tells this tool that the user dragged the mouse at the specified canvas
     * location while pressing the right mouse button. Moves the canvas in the
     * direction of the drag.
     * 
     * @param worldX the x coordinate of the event in world coordinates
     * @param worldY the y coordinate of the event in world coordinates
     */
    public void doRightDrag(double worldX, double worldY) {
        // Deltas are taken in screen pixels and divided by the zoom to convert them to world
        // units; at zoom 2, a drag of 10 pixels moves the center by 5. The center moves against
        // the drag so that the content follows the mouse.
        double deltaX = this.mouseX - this.lastX;
        double deltaY = this.mouseY - this.lastY;
        Point2D p = view.getCenter();

        view.setCenter(
            p.getX() - (deltaX / view.getZoom()),
            p.getY() - (deltaY / view.getZoom()));
        view.updateView();

        // The last position is updated after each drag, so every step applies only the movement
        // since the previous event.
        this.lastX = this.mouseX;
        this.lastY = this.mouseY;
    }
}
