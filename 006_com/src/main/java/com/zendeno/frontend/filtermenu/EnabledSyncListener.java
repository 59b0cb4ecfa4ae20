/*
 * Keeps the submenu's enabled state equal to the owning action's. A property change named
 * "enabled" copies its new Boolean value onto the menu, and every other property change is
 * ignored.
 */
package com.zendeno.frontend.filtermenu;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenu;

class EnabledSyncListener implements PropertyChangeListener {
    final JMenu menu;
    final AddFilterMenu owner;

    EnabledSyncListener(AddFilterMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    public void propertyChange(PropertyChangeEvent event) {
        String name = event.getPropertyName();
        if (name.equals("enabled"))
            menu.setEnabled((Boolean) event.getNewValue());
    }

}
