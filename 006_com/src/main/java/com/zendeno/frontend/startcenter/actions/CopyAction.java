/*
 * List action labeled Copy, with an icon and an Alt+C accelerator, that copies the selected
 * session of its owning session list.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.listedit.actions.ListAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.startcenter.SessionListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopyAction extends ListAction {

    /**
     * The accelerator is Alt+C, not Ctrl+C, so it is distinct from the usual copy shortcut.
     */
    private static final KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(
            KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK);
    private static final Icon copyIcon = FrontendUtil.loadImage("copy_16.png");

    public CopyAction(SessionListPanel owner) {
        super(owner);
        putValue(NAME, "Copy");
        putValue(SHORT_DESCRIPTION, "Copy the selected session");
        putValue(SMALL_ICON, copyIcon);
        putValue(ACCELERATOR_KEY, copyKeyStroke);
    }

    /**
     * The owner is cast back to SessionListPanel, the type the constructor accepts, and that panel
     * does the copying.
     */
    public void actionPerformed(ActionEvent e) {
        ((SessionListPanel)getOwner()).copySelectedSession();
    }

}
