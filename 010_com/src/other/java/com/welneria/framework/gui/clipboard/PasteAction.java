/*
 * Wraps the paste command of a ClipboardCommands owner as a toolbar action bound to V. Nothing
 * here sets whether it is enabled.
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
 * Pastes from the system clipboard
 */
@SuppressWarnings("serial")
public class PasteAction extends ClipboardActionBase {
    public static final ActionIcon icon = Icons.createActionIcon("paste.svg");
    private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_V, Shortcuts.MENU_MASK);

    public PasteAction(ClipboardCommands owner) {
        super(owner);
        setActionName(Messages.getString("paste.action"));
        putValue(SHORT_DESCRIPTION, Messages.getString("paste.description"));
        icon.applyTo(this);
        putValue(ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // ClipboardTransferHandler's paste reads the system clipboard and imports its contents
        // only when they are non-null. That handler also toggles this action as the clipboard
        // flavors change.
        getOwner().paste();
    }
}
