/*
 * Applies the state combo box's checked items when its popup closes: it writes the three show
 * flags into the session, updates the summary, reloads the table and saves the configuration.
 * Opening or cancelling the popup does nothing.
 */
package com.zendeno.frontend.attach;

import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.util.Arrays;
import java.util.List;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupCloseListener implements PopupMenuListener {
    final AttachDialog owner;
    
    PopupCloseListener(AttachDialog owner) {
        this.owner = owner;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        Session config = owner.session.getSession2();
        List selected = Arrays.asList(owner.stateComboBox.getSelectedObjects());

        // These literals must match AttachDialog's state labels, or a checked item would not set
        // its flag.
        config.setShowUnprofiledJvms(selected.contains("Not profiled"));
        config.setShowProfiledJvms(selected.contains("Profiled"));
        config.setShowBusyJvms(selected.contains("Busy"));

        owner.updateSummary();

        owner.tableModel.clearRows();
        owner.tableModel.refresh();

        ConfigStore.getInstance().saveDefault();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
