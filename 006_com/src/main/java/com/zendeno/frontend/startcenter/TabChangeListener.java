/*
 * Passes every tab selection change in the start dialog to activateSelectedTab, so the newly
 * selected panel decides whether Start is enabled.
 */
package com.zendeno.frontend.startcenter;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TabChangeListener implements ChangeListener {

    final StartCenter startCenter;

    TabChangeListener(StartCenter startCenter) {
        this.startCenter = startCenter;
    }

    public void stateChanged(ChangeEvent e) {
        startCenter.activateSelectedTab();
    }
}
