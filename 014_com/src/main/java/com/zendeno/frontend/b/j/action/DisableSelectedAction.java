/*
 * Swing action titled "Disable selected" for a trigger list panel, with Alt+Minus as its
 * accelerator key; when fired, it calls a method on the panel given to the constructor.
 */
package com.zendeno.frontend.b.j.action;

import com.welneria.framework.gui.list.action.PanelAction;
import com.zendeno.frontend.trigger.TriggerListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class DisableSelectedAction extends PanelAction<TriggerListPanel> {
    /**
     * Static, so every instance of this action reuses this one Alt+Minus key stroke.
     */
    private static final KeyStroke disableKey = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK);


    public DisableSelectedAction(TriggerListPanel panel) {
        super(panel);
        putValue(Action.NAME, "Disable selected");
        putValue(ACCELERATOR_KEY, disableKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().onAddClicked();
    }
}
