/*
 * Action that asks its ProbeContext to show events for the current selection. Its name and tooltip
 * both embed the probe's control-object name, and it is bound to E with Alt plus PopupMenuItem's
 * shortcut mask.
 */
package com.zendeno.frontend.events.actions;

import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.probes.common.actions.TrackedRequest;
import com.zendeno.frontend.views.probes.controlobjects.ProbeContext;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowEventsAction extends TrackedRequest {
    /**
     * Built once for the class; the modifiers OR the Alt mask with PopupMenuItem.shortcutKeyMask.
     */
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_MASK |
            PopupMenuItem.shortcutKeyMask);

    private ProbeContext eventsView;

    public ShowEventsAction(ProbeContext eventsView) {
        this.eventsView = eventsView;
        String probeName = eventsView.getProbeController().getProbeInfo().getControlObjectName();
        putValue(NAME, FrontendMessages.getMessage("show.events.for.selected.0.action", new Object[] {probeName}));
        // The tooltip passes the name through ArgumentSplitter.forDescription, while the action
        // name above uses the raw name.
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.events.for.selected.0.description", new Object[] {ArgumentSplitter.forDescription(probeName)}));
        putValue(ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        eventsView.showEventsForSelection();
    }
}
