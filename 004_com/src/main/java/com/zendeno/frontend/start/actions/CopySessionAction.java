/*
 * A Swing action that copies the current session by passing the call to its SessionActions owner.
 * It is set up with a name, a tooltip, a copy icon and an Alt+C accelerator.
 */
package com.zendeno.frontend.start.actions;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.action.base.OwnerAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.start.SessionActions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopySessionAction extends OwnerAction<SessionActions> {
    private static final KeyStroke COPY_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_DOWN_MASK);
    private static final Icon COPY_ICON = FrontendUtil.loadImage("copy_16.png");

    public CopySessionAction(SessionActions owner) {
        super(owner);
        // The name comes from the shared framework Messages bundle, while the tooltip comes from
        // FrontendMessages.
        putValue(NAME, Messages.getString("copy.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("copy.session.description"));
        putValue(SMALL_ICON, COPY_ICON);
        putValue(ACCELERATOR_KEY, COPY_KEYSTROKE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getOwner().copySession();
    }
}
