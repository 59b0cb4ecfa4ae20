/*
 * Action that pastes. It takes its label, description and icons from message and image resources,
 * uses V with KeyBindings.MENU_MASK as its accelerator, and calls paste on its owner when fired.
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

public class PasteAction extends ClipboardAction
{
    public static final Icon smallIcon = IconLoader.getIcon("paste_16.png");
    public static final Icon largeIcon = IconLoader.getIcon("paste_24.png");
    private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyBindings.MENU_MASK);
    
    public PasteAction(ClipboardCommands owner)
    {
        super(owner);
        setLabel(Messages.getString("paste.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("paste.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        // The larger icon is stored under a custom string key rather than Action.LARGE_ICON_KEY,
        // so only code reading "largeIcon" sees it.
        putValue("largeIcon", largeIcon);
        putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getOwner().paste();
    }

}
