/*
 * Toolbar action that asks the threads view to take a thread dump. It is set up with its own
 * icons, a Ctrl+Alt+T shortcut and a toolbar label. It is created disabled, so components bound to
 * it stay disabled until other code calls setEnabled(true).
 */
package com.zendeno.frontend.threads.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.ThreadsView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

// 获取线程转储动作，初始为禁用状态
public class TakeThreadDumpAction extends ToolbarAction {
    private static final Icon smallIcon = FrontendUtil.loadImage("thread_dump_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("thread_dump_24.png");

    public static final KeyStroke shortcutKey = KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);

    private ThreadsView profilerView;

    public TakeThreadDumpAction(ThreadsView profilerView) {
        this.profilerView = profilerView;

        putValue(NAME, FrontendMessages.getMessage("take.thread.dump.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("take.thread.dump.description"));
        putValue(SMALL_ICON, smallIcon);
        // The large icon is stored under the plain "largeIcon" key, the same key DifferenceAction
        // uses.
        putValue("largeIcon", largeIcon);
        putValue(ACCELERATOR_KEY, shortcutKey);
        setToolbarText(FrontendMessages.getMessage("thread.dump.toolbar"));

        // Starts disabled; nothing in this class enables it again.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // ThreadsView takes the dump itself; this action only forwards the request.
        profilerView.dumpThreads();
    }
}
