/*
 * Defines an action that asks the MBeanController it was built with to edit that controller's
 * current selection. The constructor reads the label, tooltip and toolbar text from message keys,
 * sets the small and large icons, and registers a Ctrl+Alt+E accelerator.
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

public class EditAction extends ButtonSpec {

    /**
     * One key stroke object shared by every instance of this action.
     */
    private static final KeyStroke editShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    private final MBeanController view;

    public EditAction(MBeanController view) {
        this.view = view;

        setActionName(MBeanMessages.getMessage("edit.label.action"));
        putValue(Action.SHORT_DESCRIPTION, MBeanMessages.getMessage("edit.label.description"));
        putValue(Action.SMALL_ICON, StandardIcons.EDIT_SMALL);
        putValue("largeIcon", StandardIcons.EDIT_LARGE);
        putValue(Action.ACCELERATOR_KEY, editShortcut);
        setToolbarText(MBeanMessages.getMessage("edit.label.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only forwards to the controller. The event is ignored, and what gets edited is decided
        // by the controller.
        view.editSelected();
    }
}
