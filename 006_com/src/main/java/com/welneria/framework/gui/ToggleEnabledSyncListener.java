/*
 * Handles the toggle's enabled property changes in SwingUtils.bindToggleEnabled, alongside
 * SelectionEnableListener for selection changes; both enable the target only when the toggle is
 * selected and enabled.
 */
package com.welneria.framework.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

final class ToggleEnabledSyncListener implements PropertyChangeListener {

    final JComponent target;
    final JToggleButton toggle;

    ToggleEnabledSyncListener(JComponent target, JToggleButton toggle) {
        super();
        this.target = target;
        this.toggle = toggle;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("enabled".equals(evt.getPropertyName())) {
            target.setEnabled(toggle.isSelected() && toggle.isEnabled());
        }
    }
}
