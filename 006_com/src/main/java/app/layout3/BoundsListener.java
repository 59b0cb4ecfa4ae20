package app.layout3;

import java.awt.geom.Rectangle2D;

/**
 * Callback that receives a ToolContext together with a bounding rectangle.
 */
public interface BoundsListener {
    /**
     * Called with the context whose bounds changed and its new bounding rectangle.
     */
    void onBoundsChanged(ToolContext t, Rectangle2D newBounds);
}
