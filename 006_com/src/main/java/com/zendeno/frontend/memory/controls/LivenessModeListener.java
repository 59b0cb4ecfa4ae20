/*
 * Keeps a LivenessModeMenu's enabled state in step with the toolbar button it is registered on, by
 * copying each "enabled" change from the button to the menu.
 */
package com.zendeno.frontend.memory.controls;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class LivenessModeListener implements PropertyChangeListener {
    final LivenessModeMenu owner;

    LivenessModeListener(LivenessModeMenu owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("enabled")) {
            // Every other property of the button is ignored. The new value is unboxed from a
            // Boolean.
            owner.setEnabled((Boolean) e.getNewValue());
        }
    }
}
