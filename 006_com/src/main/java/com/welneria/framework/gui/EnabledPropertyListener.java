/*
 * Copies the enabled state of a watched MenuToolbarAction onto an owner action: each "enabled"
 * property change is forwarded to the owner's setEnabled.
 */
package com.welneria.framework.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledPropertyListener implements PropertyChangeListener {

    final MenuToolbarAction source;
    final EnabledSyncAction owner;

    EnabledPropertyListener(final EnabledSyncAction owner,
                            final MenuToolbarAction source) {
        this.owner = owner;
        this.source = source;
    }

    public void propertyChange(final PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        // Only the "enabled" property is forwarded; changes to any other property of the watched
        // action leave the owner untouched.
        if (propName.equals("enabled")) {
            boolean enabled = (Boolean)evt.getNewValue();
            owner.setEnabled(enabled);
        }
    }
}
