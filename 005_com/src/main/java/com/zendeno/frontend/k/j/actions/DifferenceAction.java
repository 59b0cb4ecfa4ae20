/*
 * Base toolbar action for showing a difference. The constructor sets the shared menu name, two
 * icon sizes and a Ctrl+Alt+D accelerator, and takes the tooltip from getDescription. Each
 * subclass supplies that description and implements what the action does when fired.
 */
package com.zendeno.frontend.k.j.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class DifferenceAction extends ToolbarAction {
    private static final Icon smallIcon = DialogUtil.getIcon("diff_16.png");
    private static final Icon largeIcon = DialogUtil.getIcon("diff_24.png");
    public static final KeyStroke shortcut =
        KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    public DifferenceAction() {
        setName4(FrontendMessages.getMessage("show.difference.action"));
        // getDescription is abstract and is called from this constructor, so an override runs
        // before the subclass's own constructor assigns its fields; the shown overrides only read
        // message keys.
        putValue(ToolbarAction.SHORT_DESCRIPTION, getDescription());
        putValue(ToolbarAction.SMALL_ICON, smallIcon);
        // Stored under a plain string key rather than a standard Action key, so only code that
        // looks up "largeIcon" will find it.
        putValue("largeIcon", largeIcon);
        putValue(ToolbarAction.ACCELERATOR_KEY, shortcut);
    }

    protected abstract String getDescription();
}
