/*
 * Copies changes to an Action's "enabled" property onto a ColorPalette, except while the palette's
 * own state was set through setEnabled. Other properties are ignored.
 */
package com.welneria.framework.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledListener implements PropertyChangeListener {

    final ColorPalette owner;

    EnabledListener(final ColorPalette owner) {
        this.owner = owner;
    }

    public void propertyChange(final PropertyChangeEvent evt) {
        final String property = evt.getPropertyName();
        if (property.equals("enabled") && !owner.settingFromAction) {
            final boolean enabled = ((Boolean) evt.getNewValue()).booleanValue();
            owner.applyEnabled(enabled);
        }
    }
}
