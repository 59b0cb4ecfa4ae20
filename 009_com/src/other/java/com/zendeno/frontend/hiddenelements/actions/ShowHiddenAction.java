/*
 * Button action, bound to Ctrl+Alt+S, that asks the call tracer view to show its hidden elements;
 * it holds no state besides that view.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.hiddenelements.CallTracerView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ShowHiddenAction extends ButtonSpec {

    /**
     * Public, so the same key stroke can be used outside this action.
     */
    public static final KeyStroke SHOW_HIDDEN_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    private static final Icon ADD_ICON = Resources.getIcon("element_add_16.png");
    private static final Icon ADD_ICON_LARGE = Resources.getIcon("element_add_24.png");

    private CallTracerView controller;

    public ShowHiddenAction(CallTracerView controller) {
        this.controller = controller;
        setActionName(Messages.getString("show.hidden.action"));
        putValue(Action.SMALL_ICON, ADD_ICON);
        // "largeIcon" is a custom key, not an Action constant; the 24-pixel icon is stored under
        // it.
        putValue("largeIcon", ADD_ICON_LARGE);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("show.hidden.rows.description"));
        putValue(Action.ACCELERATOR_KEY, SHOW_HIDDEN_KEY);
        setToolbarText(Messages.getString("show.hidden.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All the work happens in the view; this action only forwards the event.
        controller.showHiddenElements();
    }
}
