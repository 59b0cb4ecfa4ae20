/*
 * Swing action that tells the given ThreadView to take a thread dump and then hands the view to
 * its controller's handleDump. Both icons load once per class. The Ctrl+Alt+T keystroke is public
 * and static.
 */
package com.zendeno.frontend.threads.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.views.threads.ThreadView;
import com.sylanex.ui.widgets.BaseAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class TakeThreadDumpAction extends BaseAction {
    private static final Icon smallIcon = GuiHelper.loadIcon("thread_dump_16.png");
    private static final Icon largeIcon = GuiHelper.loadIcon("thread_dump_24.png");
    public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);

    private ThreadView view;

    public TakeThreadDumpAction(ThreadView view) {
        this.view = view;
        putValue(NAME, "Take Thread Dump");
        putValue(SHORT_DESCRIPTION, "Take a new thread dump");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(ACCELERATOR_KEY, acceleratorKey);
        // The two toolbar strings are stored under their own key, separate from NAME.
        putValue("toolbarText", new String[]{"Thread", "Dump"});
        // The action starts disabled, so it cannot fire until setEnabled(true) is called on it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dump is requested first and handleDump runs second, both on the same view.
        view.dumpThreads(true);
        view.getController().handleDump(view);
    }

}
