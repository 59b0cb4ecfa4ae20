/*
 * Action for a SessionListPanel that copies its selected session, with a localized label, a
 * tooltip, an icon and an Alt+C accelerator.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.startcenter.SessionListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopyAction extends TargetAction<SessionListPanel> {

    private static final KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK);
    private static final Icon copyIcon = Dialogs.loadIcon("copy_16.png");

    public CopyAction(SessionListPanel target) {
        super(target);
        // Two classes named Messages2 are in use. The label comes from the framework's class,
        // hence the fully qualified name, while the tooltip comes from the application's imported
        // one.
        setLabel(com.welneria.framework.gui.Messages2.getString("copy.action"));
        putValue(SHORT_DESCRIPTION, Messages2.getString("copy.session.description"));
        putValue(SMALL_ICON, copyIcon);
        putValue(ACCELERATOR_KEY, copyKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getTarget().copySession();
    }

}
