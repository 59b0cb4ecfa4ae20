/*
 * Action for the control-objects view. Its label and tooltip name the probe's singular object
 * type, and when it is triggered it asks the view to open details for the selected item.
 */
package com.zendeno.frontend.views.probe.controlobjects.actions;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.controlobjects.ControlObjectsView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowEventsAction extends com.zendeno.frontend.probe.actions.ShowEventsAction {
    /**
     * Alt+E joined with the menu shortcut mask from KeyBindings, one stroke shared by every
     * instance.
     */
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_MASK |
            KeyBindings.MENU_SHORTCUT_MASK);

    private ControlObjectsView view;

    public ShowEventsAction(ControlObjectsView view) {
        this.view = view;
        ProbeSettings info = view.getProbeInfo();
        // For example, a singular name of Socket gives the label Show Events For Selected Socket,
        // and the tooltip uses the uncapitalized form.
        String singularName = info.getSingularName();

        putValue(NAME, "Show Events For Selected " + singularName);
        putValue(SHORT_DESCRIPTION, "Show the events for the selected " + StringUtils.uncapitalize(singularName)
                + " in the events view");
        putValue(ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.openDetailsForSelected();
    }
}
