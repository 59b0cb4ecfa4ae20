/*
 * Zooms the view's canvas when the mouse wheel turns over an overview canvas whose parent allows
 * it, then shifts the view point by how far the model point under the cursor moved. The listener
 * registers itself on the view's component when it is constructed.
 */
package app.layout3;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

class ZoomWheelListener implements MouseWheelListener {

    ViewHost view;

    public ZoomWheelListener(ViewHost viewHost) {
        this.view = viewHost;
        this.view.getComponent().addMouseWheelListener(this);
    }

    public void mouseWheelMoved(MouseWheelEvent event) {
        boolean bln = NodeRealizer.debugFlag;
        Canvas diagram = this.view.canvas;
        Object sce = event.getSource();
        if ((sce instanceof OverviewCanvas)) {
            OverviewCanvas overview = (OverviewCanvas) sce;
            Canvas parent = (Canvas) overview.getParent();
            // Only an explicit Boolean.TRUE client property enables zooming, so a missing property
            // does nothing; the parent is assumed to be a Canvas.
            if (Boolean.TRUE.equals(parent.getClientProperty("Overview.AllowZooming"))) {
                double modelX = overview.toModelX(event.getX());
                double modelY = overview.toModelY(event.getY());
                double zoom = diagram.getZoom();
                int delta = 0;
                // Type 1 is block scrolling and is read as the wheel rotation; type 0 is unit
                // scrolling and is read as units to scroll.
                if (event.getScrollType() == 1) {
                    delta = event.getWheelRotation();
                }
                if (event.getScrollType() == 0) {
                    delta = event.getUnitsToScroll();
                }
                if (delta != 0) {
                    Point2D point = diagram.getViewPoint();
                    // Each event changes the zoom by a factor of 1.25 whatever the size of delta:
                    // zoom 2.0 becomes 1.6 for a positive delta and 2.5 for a negative one.
                    if (delta > 0) {
                        diagram.setZoom(zoom / 1.25D);
                        if (bln) {
                            diagram.setZoom(zoom * 1.25D);
                        }
                    } else {
                        diagram.setZoom(zoom * 1.25D);
                    }
                    double newModelX = overview.toModelX(event.getX());
                    double newModelY = overview.toModelY(event.getY());
                    // Example: if the cursor pointed at model x 100 before the zoom and 110 after
                    // it, the view point's x moves by -10.
                    diagram.setViewPoint(point.getX() + modelX - newModelX, point.getY() + modelY - newModelY);
                    this.view.updateView(diagram);
                    diagram.refresh();
                }
            }
        }
    }
}
