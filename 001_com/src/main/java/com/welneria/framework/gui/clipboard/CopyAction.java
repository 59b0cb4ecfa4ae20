/*
 * Action that copies. It takes its label, description and icons from message and image resources,
 * uses C with KeyBindings.MENU_MASK as its accelerator, and calls copy on its owner when fired.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.KeyBindings;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopyAction extends ClipboardAction
{
    public static final Icon smallIcon = IconLoader.getIcon("copy_16.png");
    public static final Icon largeIcon = IconLoader.getIcon("copy_24.png");
    private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyBindings.MENU_MASK);

    public CopyAction(ClipboardCommands owner)
    {
        super(owner);
        setLabel(Messages.getString("copy.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("copy.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        // This is a plain string key, distinct from Swing's Action.LARGE_ICON_KEY, so only code
        // that reads this exact key sees the larger icon.
        putValue("largeIcon", largeIcon);
        putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getOwner().copy();
    }

}
