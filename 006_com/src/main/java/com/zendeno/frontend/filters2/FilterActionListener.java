/*
 * Resets the owning panel's condition host whenever its bound component fires an action;
 * FilterPanel.addWithDefaultListener installs it.
 */
package com.zendeno.frontend.filters2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FilterActionListener implements ActionListener {
    final FilterPanel owner;

    FilterActionListener(FilterPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.host.reset();
    }
}
