/*
 * A toolbar action that asks the object tree panel to request toString() values. The constructor
 * sets a name, tooltip, icon and keyboard accelerator, and firing the action only forwards the
 * request to the panel.
 */
package com.zendeno.frontend.heapwalker.actions2;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.objects.ObjectTreePanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowToStringAction extends ToolbarAction
{
    private static final Object toStringIcon =
        FrontendUtil.loadImage("tostring_16.png");
    /**
     * The accelerator is T combined with KeyBindings.MENU_SHORTCUT_MASK plus Alt. It is built once
     * and shared by all instances.
     */
    private static final KeyStroke toStringKey =
        KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyBindings.MENU_SHORTCUT_MASK | InputEvent.ALT_DOWN_MASK);

    private ObjectTreePanel heapWalker;

    public ShowToStringAction(ObjectTreePanel heapWalker)
    {
        this.heapWalker = heapWalker;
        putValue(NAME, "Show toString() values");
        putValue(SHORT_DESCRIPTION, "Show toString() values for all visible references in the tree");
        putValue(SMALL_ICON, toStringIcon);
        putValue(ACCELERATOR_KEY, toStringKey);
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        // The event is ignored, and the panel decides which references get values.
        heapWalker.requestToStringValues();
    }
}
