/*
 * Defines a panel action with a copy icon and a C-key shortcut using PopupMenuItem.SHORTCUT_MASK,
 * which calls addThreadDump on its thread dump list panel when triggered. The icon and keystroke
 * are public statics, so other copy actions can show the same icon and key.
 */
package com.zendeno.frontend.threads.actions;

import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.action.panel.PanelAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.threaddump.ThreadDumpListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

// 拷贝线程转储动作
public class CopyThreadDumpsAction extends PanelAction<ThreadDumpListPanel> {
    /**
     * Loaded once, when the class is initialised; CopyThreadsAction reuses this same instance
     * rather than loading its own.
     */
    public static final Icon smallIcon = FrontendUtil.loadImage("copy_16.png");
    public static final KeyStroke shortcutKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, PopupMenuItem.SHORTCUT_MASK);

    public CopyThreadDumpsAction(ThreadDumpListPanel dumpsPanel) {
        super(dumpsPanel);
        putValue(NAME, FrontendMessages.getMessage("copy.to.clipboard.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("copy.thread.dumps.to.clipboard.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue(ACCELERATOR_KEY, shortcutKey);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The panel passed to the constructor is reached through getPanel(), and its addThreadDump
        // does all the work.
        getPanel().addThreadDump();
    }
}
