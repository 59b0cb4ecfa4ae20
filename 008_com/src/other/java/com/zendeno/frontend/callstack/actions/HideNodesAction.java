/*
 * A toolbar action, bound to Ctrl+Alt+S, that calls the controller's manageHiddenNodes so
 * previously hidden nodes can be shown again; the event's details are ignored.
 */
package com.zendeno.frontend.callstack.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.calltree.AbstractTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class HideNodesAction extends ToolbarAction {

    /**
     * Public and static, so the stroke can be read from outside this class. The two modifier masks
     * are OR-ed together, so Ctrl and Alt must both be held with S.
     */
    public static final KeyStroke SHORTCUT = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);

    private static final Object SMALL_ICON = GuiHelper.loadIcon("element_add_16.png");
    private static final Object LARGE_ICON = GuiHelper.loadIcon("element_add_24.png");

    private AbstractTreeView controller;

    public HideNodesAction(AbstractTreeView controller) {
        this.controller = controller;
        putValue(NAME, "Show Hidden");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue(SHORT_DESCRIPTION, "Show previously hidden nodes");
        putValue(ACCELERATOR_KEY, SHORTCUT);
        putValue("toolbarText", new String[] { "Show", "Hidden" });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.manageHiddenNodes();
    }
}
