package app.layout3;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Turns the slider value back into a zoom level: 10^(value/100). For example, -100 gives 0.1 and
 * 118 gives about 15.1, slightly above the default max of 15.
 */
class SliderChangeListener implements ChangeListener {
    
    private final pj owner;
    
    SliderChangeListener(pj owner) {
        this.owner = owner;
    }

    // ==========================================================
    // 	implementation of ChangeListener
    // ==========================================================

    /**
     * Changes the current zoom level to (10 ^ (sliderValue / sliderScale))
     * i.e. the sliderValue is scaled up by 1/sliderScale and then used for
     * exponentiation and then this new zoom value will be used to change
     * the zoom in the view
     */
    public void stateChanged(ChangeEvent e) {
        if ( !owner.isUpdating(owner) ) {
            // Setting the flag before setZoom stops SliderZoomSyncListener from moving the slider
            // again while this change is applied.
            owner.setUpdating(owner,true);
            JSlider source = (JSlider) e.getSource();
            // calculate the zoom
            double newZoom = Math.pow(10,(source.getValue() * 1.0) / 100);
            // .. and finally change the zoom in the view
            owner.view.setZoom(newZoom);
			owner.view.updateView();
            owner.setUpdating(owner, false);
        }
    }
    
    
} // end of class SliderChangeListener
