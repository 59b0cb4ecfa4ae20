/*
 * Menu action that asks a ProbeEventsHandler to show the events for the selected control object.
 * The action's name and tooltip include the probe's control-object name.
 */
package com.zendeno.frontend.probe.events.actions;

import com.welneria.framework.gui.NamedMenu;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.views.probes.base.actions.ShowEventsAction;
import com.zendeno.frontend.probe.controlobjects.ProbeEventsHandler;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShowEventsForSelectedAction extends ShowEventsAction {
    /**
     * Bound to the E key with Alt plus the platform shortcut mask from NamedMenu.
     */
    private static final KeyStroke SHOW_EVENTS_KEY =
            KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_MASK | NamedMenu.SHORTCUT_MASK);

    private ProbeEventsHandler probeView;

    public ShowEventsForSelectedAction(ProbeEventsHandler view) {
        probeView = view;

        final String probeName = view.getContext().getProbe().getControlObjectName();
        putValue(Action.NAME, "Show Events For Selected " + probeName);
        // The tooltip lowercases the start of the name with decapitalize, while the menu name
        // keeps it as it is.
        putValue(Action.SHORT_DESCRIPTION, "Show the events for the selected " + StringUtils.decapitalize(probeName) +
                " in the events view");
        putValue(Action.ACCELERATOR_KEY, SHOW_EVENTS_KEY);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        probeView.showEventsForSelection();
    }
}
