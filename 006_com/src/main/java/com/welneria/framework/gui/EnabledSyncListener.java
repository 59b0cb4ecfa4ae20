/*
 * Mirrors one component's enabled state onto another: SwingUtils.bindEnabledState registers it on
 * the source, and each enabled property change copies the source's current state to the target.
 */
package com.welneria.framework.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

final class EnabledSyncListener implements PropertyChangeListener {

    final JComponent target;
    final JComponent source;

    EnabledSyncListener(JComponent target, JComponent source) {
        super();
        this.target = target;
        this.source = source;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("enabled".equals(evt.getPropertyName())) {
            target.setEnabled(source.isEnabled());
        }
    }

}
