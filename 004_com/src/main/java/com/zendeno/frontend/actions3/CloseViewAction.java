/*
 * Toolbar action, bound to Ctrl+Shift+W, that closes the analysis view owning the given button
 * panel. When triggered, it gets the panel's view handle and asks that handle's node model to
 * close the view described by the handle's settings.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.backtrace.view.ButtonPanel;
import com.zendeno.frontend.views.calltree.analysis.ViewHandle;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CloseViewAction extends ToolbarAction {
    /**
     * This uses the Ctrl modifier directly, not the platform shortcut mask that the analysis
     * actions use.
     */
    private static final KeyStroke CLOSE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    private static final Icon ICON = Icons.CLOSE_VIEW;

    private ButtonPanel view;

    public CloseViewAction(ButtonPanel view) {
        this.view = view;
        putValue(NAME, FrontendMessages.getMessage("close.view.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("close.view.description"));
        putValue(SMALL_ICON, ICON);
        putValue(ACCELERATOR_KEY, CLOSE_KEY);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The handle is read when the action fires, not in the constructor, so it reflects the
        // panel's context at that moment.
        ViewHandle viewSettings = view.getContext();
        viewSettings.getNodeModel().closeView(viewSettings.getSettings());
    }
}
