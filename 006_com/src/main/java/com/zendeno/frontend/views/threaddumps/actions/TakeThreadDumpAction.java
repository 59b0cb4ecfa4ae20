/*
 * Toolbar action, bound to Ctrl+Alt+T, that asks a ThreadDumpTab for a new dump and then calls its
 * installBuilders; it is created disabled, so other code must enable it before it can fire.
 */
package com.zendeno.frontend.views.threaddumps.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.i.threaddumps.ThreadDumpTab;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class TakeThreadDumpAction extends ToolbarAction {
    private static final Icon smallIcon = FrontendUtil.loadImage("thread_dump_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("thread_dump_24.png");
    public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
    private ThreadDumpTab threadPanel;

    public TakeThreadDumpAction(ThreadDumpTab threadDumpTab) {
        threadPanel = threadDumpTab;

        putValue(NAME, "Take Thread Dump");
        putValue(SHORT_DESCRIPTION, "Take a new thread dump");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(ACCELERATOR_KEY, acceleratorKey);
        // These three keys are not standard Action keys, so only code that asks for them by these
        // exact names sees the large icon, the two-string caption and the component name.
        putValue("toolbarText", new String[]{"Thread", "Dump"});
        putValue("componentName", "threadDump");

        setEnabled(false);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        threadPanel.requestDump(true);
        threadPanel.installBuilders();
    }
}
