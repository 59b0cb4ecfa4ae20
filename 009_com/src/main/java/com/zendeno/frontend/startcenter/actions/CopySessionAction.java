/*
 * Wraps the session list's copy command as a Swing action. The constructor sets the label,
 * tooltip, small icon and accelerator, and each trigger is forwarded to the owning SessionList's
 * copySession.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.action.base.OwnerAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.startcenter.SessionList;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopySessionAction extends OwnerAction<SessionList> {

    /**
     * Alt+C, shared by every instance and stored as the ACCELERATOR_KEY value.
     */
    private static final KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK);

    /**
     * Loaded once at class initialization, so all instances reuse the same icon object.
     */
    private static final Icon      copyIcon      = Resources.loadIcon("copy_16.png");

    public CopySessionAction(SessionList list) {
        super(list);

        setLabel(ActionLabels.getLabel("copy.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("copy.session.description"));
        putValue(SMALL_ICON, copyIcon);
        putValue(ACCELERATOR_KEY, copyKeyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getOwner().copySession();
    }
}
