/*
 * Wraps the copy command of a ClipboardCommands owner as a toolbar action. The constructor gives
 * it a name, tooltip, icon and key binding, and each trigger only calls back into the owner, which
 * does the clipboard work.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.Shortcuts;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Copies to the system clipboard
 */
@SuppressWarnings("serial")
public class CopyAction extends ClipboardActionBase {
    public static final ActionIcon icon = Icons.createActionIcon("copy.svg");
    /**
     * The key binding is built once and shared by every CopyAction, so each one binds C with the
     * same Shortcuts modifier mask.
     */
    private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_C, Shortcuts.MENU_MASK);

    public CopyAction(ClipboardCommands owner) {
        super(owner);
        setActionName(Messages.getString("copy.action"));
        putValue(SHORT_DESCRIPTION, Messages.getString("copy.description"));
        icon.applyTo(this);
        putValue(ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getOwner().copy();
    }
}
