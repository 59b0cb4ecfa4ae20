/*
 * Defines a toolbar action that asks the instance view to show the toString representation. It has
 * its own icon, localized name and tooltip, and a keyboard accelerator, so it can also be
 * triggered from the keyboard.
 */
package com.zendeno.frontend.instance.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ShortcutKeys;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.heap.walker.objects.instance.InstanceView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.DialogUtil;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class ShowToStringAction extends ToolbarAction
{
    private static final ActionIcon toStringIcon = DialogUtil.loadIcon("to_string.svg");

    /**
     * The shortcut is T combined with the platform menu modifier plus Alt.
     */
    private static final KeyStroke TO_STRING_KEY_STROKE =
        KeyStroke.getKeyStroke(KeyEvent.VK_T, ShortcutKeys.MENU_MASK | InputEvent.ALT_DOWN_MASK);

    private InstanceView panel;

    public ShowToStringAction(InstanceView panel)
    {
        this.panel = panel;
        setActionName(HeapWalkerMessages.getString("show.to.string.action"));
        putValue("ShortDescription", HeapWalkerMessages.getString("show.to.string.description"));
        toStringIcon.installOn(this);
        // Registering the stroke as ACCELERATOR_KEY lets menus built from this action display and
        // bind the shortcut.
        putValue(AbstractAction.ACCELERATOR_KEY, TO_STRING_KEY_STROKE);
    }

    public void actionPerformed(ActionEvent event)
    {
        panel.showToString();
    }
}
