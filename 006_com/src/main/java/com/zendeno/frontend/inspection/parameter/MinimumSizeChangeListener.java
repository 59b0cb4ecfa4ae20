/*
 * Reacts to every value change of a MinimumSizeParameter spinner by calling startProgress on the
 * owner's refresh handler.
 */
package com.zendeno.frontend.inspection.parameter;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MinimumSizeChangeListener implements ChangeListener {
    final MinimumSizeParameter owner;

    MinimumSizeChangeListener(MinimumSizeParameter owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        owner.getContext().startProgress();
    }
}
