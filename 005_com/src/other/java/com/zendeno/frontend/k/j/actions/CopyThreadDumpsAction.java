/*
 * Action bound to a ThreadDumpListPanel target and labelled as copying thread dumps to the
 * clipboard; firing it calls onAddThreadDump on that panel. Its copy icon and copy key stroke are
 * public static so CopyThreadsAction can share them.
 */
package com.zendeno.frontend.k.j.actions;

import com.welneria.framework.gui.MenuKeys;
import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadDumpListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopyThreadDumpsAction extends TargetAction<ThreadDumpListPanel> {
    public static final Icon copyIcon = DialogUtil.getIcon("copy_16.png");
    /**
     * Built with the framework's menu shortcut mask plus C, instead of the fixed Ctrl+Alt mask the
     * difference and thread dump actions use.
     */
    public static final KeyStroke copyShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_C, MenuKeys.MENU_SHORTCUT_MASK);

    public CopyThreadDumpsAction(ThreadDumpListPanel target) {
        super(target);
        setName4(FrontendMessages.getMessage("copy.to.clipboard.action"));
        // The menu name and the tooltip use separate message keys: the name is the generic copy
        // label, while the tooltip names thread dumps.
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("copy.thread.dumps.to.clipboard.action"));
        putValue(SMALL_ICON, copyIcon);
        putValue(ACCELERATOR_KEY, copyShortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getTarget().onAddThreadDump();
    }
}
