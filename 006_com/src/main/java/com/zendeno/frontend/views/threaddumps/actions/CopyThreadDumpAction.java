/*
 * List action on a ThreadDumpList that copies the selected dump to the clipboard; its icon and key
 * stroke are public statics so other copy actions can share them.
 */
package com.zendeno.frontend.views.threaddumps.actions;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.listedit.actions.ListAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.i.threaddumps.ThreadDumpList;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopyThreadDumpAction extends ListAction {
    public static final Icon smallIcon = FrontendUtil.loadImage("copy_16.png");
    public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyBindings.MENU_SHORTCUT_MASK);

    public CopyThreadDumpAction(ThreadDumpList threadDumpList) {
        // The list is held as the owner, and actionPerformed casts getOwner() back to
        // ThreadDumpList, so the owner passed here must be one.
        super(threadDumpList);

        putValue(NAME, "Copy To Clipboard");
        putValue(SHORT_DESCRIPTION, "Copy the selected thread dump to the clipboard");
        putValue(SMALL_ICON, smallIcon);
        putValue(ACCELERATOR_KEY, acceleratorKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ((ThreadDumpList)getOwner()).copySelectedDump();
    }
}
