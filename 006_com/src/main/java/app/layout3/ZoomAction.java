package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * Multiplies the view zoom by a fixed factor and clamps the result into [minZoom, maxZoom] as read
 * on every step. The factor must be positive: above 1 zooms in, 1 or below zooms out.
 */
class ZoomAction extends AbstractAction {
    final private double zoomFactor;
    final Timer timer;
	private final pj owner;

    /**
     * Construct a ZoomAction with the given zoom factor
     */
    public ZoomAction(pj owner, double zoomFactor, Icon icon) {
        super();
        this.owner = owner;
        if ( icon != null ) {
            this.putValue(Action.SMALL_ICON,icon);
        }
        // The field is assigned before validation, but the constructor throws on an invalid
        // factor, so no instance ever holds a value of 0 or less.
        this.zoomFactor = zoomFactor;
        // check whether the factor is valid
        if ( zoomFactor <= 0 ) {
            throw new IllegalArgumentException("Zoom factor must be " +
                                               "greater than 0. Factors " +
                                               "between 0 and 1 will " +
                                               "cause a zoom out, a " +
                                               "factor greater than 1 " +
                                               "will lead to a zoom in..");
        }
        if ( zoomFactor > 1.0 ) {
            putValue(Action.SHORT_DESCRIPTION, DiagramNode.debugFlag ? "Zoom Out" :"Zoom In");
        } else {
            putValue(Action.SHORT_DESCRIPTION, "Zoom Out");
        }

        // Create a new timer for this Action
        timer = new Timer(60, this);
        timer.setInitialDelay(300);
    }

        // ==========================================================
        //    Implementation of ActionListener
        // ==========================================================

    /**
     * Sets the current zoom level to zoomLevel * zoomFactor.
     * Ensures that the currentZoomLevel stays within the interval
     * specified by minZoom and maxZoom with respect to the zoomfactor
     *
     * @param evt is ignored
     */
    public void actionPerformed(ActionEvent evt) {
        double newZoom = owner.view.getZoom() * zoomFactor;

        // ensure that the new zoom level does not
        // violate the max zoom level
        double maxZoom = owner.getMaxZoom();
        // The maximum is checked first and the minimum last, so if minZoom > maxZoom the result
        // ends up at minZoom.
        if ( newZoom > maxZoom ) {
            newZoom = maxZoom;
        }

        // ensure that it does not violate the minZoom level
        double minZoom = owner.getMinZoom();
        if ( newZoom < minZoom ) {
            newZoom = minZoom;
        }
        owner.view.setZoom(newZoom);
		owner.view.updateView();
    } // end of actionPerformed
} // class ZoomAction
