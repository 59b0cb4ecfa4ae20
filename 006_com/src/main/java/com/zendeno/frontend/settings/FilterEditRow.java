/*
 * Holds the widgets of one filter row in the session startup dialog: a styled text panel, a count
 * label, an info pane from the dialog, and an Edit button.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.StyledLabelScrollPane;

import javax.swing.JButton;
import javax.swing.JLabel;

class FilterEditRow {
    StyledLabelScrollPane filterPanel;
    JLabel countLabel;
    DetailLabel settingsModel;
    JButton editButton;

    FilterEditRow(SessionStartupDialog dlg, String name) {
        this.filterPanel = new StyledLabelScrollPane();

        this.settingsModel = dlg.createInfoPane();
        this.countLabel = new JLabel();

        this.editButton = new JButton("Edit");
        // The button carries the page name both as its component name and in its listener.
        this.editButton.setName(name);
        this.editButton.addActionListener(new EditButtonListener(this, dlg, name));
    }
}
