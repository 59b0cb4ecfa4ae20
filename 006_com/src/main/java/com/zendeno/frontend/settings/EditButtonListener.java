/*
 * Opens the startup dialog page whose name it was given when its Edit button is clicked;
 * FilterEditRow creates one for each row.
 */
package com.zendeno.frontend.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditButtonListener implements ActionListener {
    FilterEditRow row;
    SessionStartupDialog dlg;
    String name;

    EditButtonListener(FilterEditRow row, SessionStartupDialog dlg, String name) {
        this.row = row;
        this.dlg = dlg;
        this.name = name;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dlg.openPage(name);
    }
}
