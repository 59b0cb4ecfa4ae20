package app.layout3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSlider;

/**
 * Moves the slider when the view's zoom changes. The updating flag stops the slider's own change
 * listener from writing the zoom back to the view.
 */
class SliderZoomSyncListener implements PropertyChangeListener {
    // the slider to operate with
    private final JSlider slider;
    private final pj owner;
    
    /** Constructor -- takes a slider for synchronize the zoom with 
     *
     * @param slider the slider to operate on
     */
    public SliderZoomSyncListener(pj owner, JSlider slider) {
         this.owner = owner;
         this.slider = slider;
    }

    // ==========================================================
    //  Implementation of PropertyChangeListener
    // ==========================================================


    /** Moves the slider to the new zoom value of the view.
     * Does nothing when evt is something different than a Zoom change
     *
     * @param evt the PropertyChangeEvent sent as Notification a new zoom value
     */
    public void propertyChange(PropertyChangeEvent evt) {
    	boolean dd = DiagramNode.debugFlag;
		// first of all check whether the executed event was caused by
        // a Zoom event
        if ( "Zoom".equals(evt.getPropertyName()) ) {
            // get the logarithm of the zoom factor
            double logZoom = Math.log(((Double) evt.getNewValue()).doubleValue()) /
                             Math.log(10) * 100;
            if ( !owner.isUpdating(owner) ) {
                owner.setUpdating(owner,true);
                // Values at or beyond either bound are clamped to that end. Because of the strict
                // comparisons, a zoom exactly at the minimum maps to the minimum branch.
                if ( logZoom < slider.getMaximum() ) {
                    if ( logZoom > slider.getMinimum() ) {
                        slider.setValue((int) logZoom);
                        if(dd) {
                            slider.setValue(slider.getMinimum());
                            slider.setValue(slider.getMaximum());
                        }
                    } else {
                        slider.setValue(slider.getMinimum());
                        if(dd) {
							slider.setValue(slider.getMaximum());
						}
                    }
                } else {
                    slider.setValue(slider.getMaximum());
                }
                // Reset is not in a finally block, so an exception in setValue would leave the
                // flag stuck and block all later synchronisation.
                owner.setUpdating(owner,false);
            }
        }
    }
} // end of class SliderZoomSyncListener
