/*
 * Toolbar action that asks the ThreadsView given at construction to take a thread dump. It sets
 * its own small and large icons, a Ctrl+Alt+T accelerator and separate toolbar text. It starts
 * disabled, so buttons and menu items bound to it stay inactive until something enables it.
 */
package com.zendeno.frontend.k.j.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.sections.ThreadsView;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class TakeThreadDumpAction extends ToolbarAction {
    private static final Icon smallIcon = DialogUtil.getIcon("thread_dump_16.png");
    private static final Icon largeIcon = DialogUtil.getIcon("thread_dump_24.png");
    public static final KeyStroke shortcut =
        KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
    private ThreadsView controller;

    public TakeThreadDumpAction(ThreadsView controller) {
        this.controller = controller;
        setName4(FrontendMessages.getMessage("take.thread.dump.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("take.thread.dump.description"));
        putValue(SMALL_ICON, smallIcon);
        // Uses the same plain "largeIcon" string key as DifferenceAction, so code that reads large
        // icons finds both.
        putValue("largeIcon", largeIcon);
        putValue(ToolbarAction.ACCELERATOR_KEY, shortcut);
        // The toolbar label has its own message key, so the button text can differ from the menu
        // name set above.
        setToolbarText(FrontendMessages.getMessage("thread.dump.toolbar"));
        // Until setEnabled(true) is called elsewhere, Swing buttons and menu items bound to this
        // action stay disabled and cannot fire it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null view passed to the constructor makes this call throw NullPointerException.
        controller.takeThreadDump();
    }
}
