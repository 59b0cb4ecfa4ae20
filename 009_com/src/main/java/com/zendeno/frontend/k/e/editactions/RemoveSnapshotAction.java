/*
 * Defines an action that asks the MBeanController to remove its currently selected entries. The
 * constructor reads the label, tooltip and toolbar text from message keys, sets the remove icons,
 * and registers a Ctrl+Alt+R accelerator.
 */
package com.zendeno.frontend.k.e.editactions;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.StandardIcons;
import com.zendeno.frontend.views.mbean.MBeanController;
import com.zendeno.mbean.model.MBeanMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class RemoveSnapshotAction extends ButtonSpec {

    /**
     * One key stroke object shared by every instance of this action.
     */
    private static final KeyStroke removeShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    private final MBeanController view;

    public RemoveSnapshotAction(MBeanController view) {
        this.view = view;

        setActionName(MBeanMessages.getMessage("remove.snapshot.action"));
        putValue(Action.SHORT_DESCRIPTION, MBeanMessages.getMessage("remove.snapshot.description"));
        putValue(Action.SMALL_ICON, StandardIcons.REMOVE_SMALL);
        putValue("largeIcon", StandardIcons.REMOVE_LARGE);
        putValue(Action.ACCELERATOR_KEY, removeShortcut);
        setToolbarText(MBeanMessages.getMessage("remove.snapshot.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event is ignored. Which rows are removed, and what happens when nothing is selected,
        // is decided by the controller.
        view.removeSelected();
    }
}
