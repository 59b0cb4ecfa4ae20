/*
 * Keeps a target enabled only while a toggle button is both selected and enabled;
 * SwingUtils.bindToggleEnabled registers it as a change listener, so it reacts to selection
 * changes.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SelectionEnableListener implements ChangeListener {

    final JComponent target;
    final JToggleButton toggle;

    SelectionEnableListener(JComponent target, JToggleButton toggle) {
        super();
        this.target = target;
        this.toggle = toggle;
    }

    public void stateChanged(ChangeEvent e) {
        target.setEnabled(toggle.isSelected() && toggle.isEnabled());
    }
}
