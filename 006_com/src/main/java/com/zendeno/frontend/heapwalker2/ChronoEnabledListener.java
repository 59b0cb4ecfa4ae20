/*
 * Keeps the chrono view's use button in step with the histogram canvas. On each "enabled" property
 * change, it copies the canvas's enabled state to the button.
 */
package com.zendeno.frontend.heapwalker2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ChronoEnabledListener implements PropertyChangeListener {

    final ChronoView owner;

    ChronoEnabledListener(final ChronoView owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("enabled")) {
            owner.getUseButton().setEnabled(owner.chronoPanel.getCanvas().isEnabled());
        }
    }
}
