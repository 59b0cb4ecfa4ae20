/*
 * Wraps the cut command of a ClipboardCommands owner as a toolbar action. The constructor sets its
 * labels, icon and X key binding, and each trigger defers to the owner.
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
 * Cuts to the system clipboard
 */
@SuppressWarnings("serial")
public class CutAction extends ClipboardActionBase {
    public static final ActionIcon icon = Icons.createActionIcon("cut.svg");
    private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_X, Shortcuts.MENU_MASK);

    public CutAction(ClipboardCommands owner) {
        super(owner);
        setActionName(Messages.getString("cut.action"));
        putValue(SHORT_DESCRIPTION, Messages.getString("cut.description"));
        icon.applyTo(this);
        putValue(ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The owner decides what cut means. ClipboardTransferHandler, for one, exports the
        // selection with MOVE instead of COPY and then rechecks the paste state.
        getOwner().cut();
    }
}
