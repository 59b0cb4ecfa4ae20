/*
 * Toolbar action that asks the object tree view to load toString values for its content. Apart
 * from the view reference it holds no state, and it also carries a keyboard accelerator.
 */
package com.zendeno.frontend.heap.actions;

import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.treeview.AbstractObjectTreeView;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ToStringAction
    extends ToolbarAction
{
    private static final Object icon = FrontendUtil.loadImage("tostring_16.png");

    /**
     * T pressed with the menu shortcut mask and Alt held together. It is stored as
     * ACCELERATOR_KEY, so Swing menu items built from this action display and respond to it.
     */
    private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_T, PopupMenuItem.MENU_SHORTCUT_MASK | InputEvent.ALT_DOWN_MASK);;

    private AbstractObjectTreeView view;

    public ToStringAction(AbstractObjectTreeView view) {
        this.view = view;

        putValue(Action.NAME, FrontendMessages.getMessage("show.to.string.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.to.string.description"));
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        view.loadToStringValues();
    }
}
