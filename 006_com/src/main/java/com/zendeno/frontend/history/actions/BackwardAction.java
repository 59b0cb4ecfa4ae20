/*
 * Exposes a shared UndoSupport history as a toolbar action that steps back by calling undo. It
 * carries small and large icons, a short toolbar label and an accelerator of
 * KeyBindings.SHORTCUT_MASK plus Alt with the left arrow.
 */
package com.zendeno.frontend.history.actions;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.undo.UndoSupport;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class BackwardAction extends ToolbarAction {
    private final static Icon smallIcon = FrontendUtil.loadImage("browser_backward_16.png");
    private final static Icon largeIcon = FrontendUtil.loadImage("browser_backward_24.png");
    private final static KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyBindings.SHORTCUT_MASK | KeyEvent.ALT_MASK);
    private UndoSupport history;

    public BackwardAction(UndoSupport history) {
        this.history = history;
        putValue(Action.NAME, "Backward");
        // The tooltip embeds the history's name as read here, once, when the action is
        // constructed.
        putValue(Action.SHORT_DESCRIPTION, "Go one step backward in the " + history.getName() + " browsing history");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", "Back");
        putValue(Action.ACCELERATOR_KEY, shortcut);
        
        // Nothing in this class enables the action, so it stays disabled until other code calls
        // setEnabled(true).
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        // Delegates straight to undo on the shared history and does no availability check of its
        // own, relying on the enabled state.
        history.undo();
    }
}
