/*
 * Swing action titled "Enable selected" for a trigger list panel, with Alt+Plus as its accelerator
 * key; when fired, it calls a method on the panel given to the constructor.
 */
package com.zendeno.frontend.b.j.action;

import com.welneria.framework.gui.list.action.PanelAction;
import com.zendeno.frontend.trigger.TriggerListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class EnableSelectedAction extends PanelAction<TriggerListPanel> {
    /**
     * Static, so every instance of this action reuses this one Alt+Plus key stroke.
     */
    private static final KeyStroke enableKey = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.ALT_DOWN_MASK);


    public EnableSelectedAction(TriggerListPanel panel) {
        super(panel);
        putValue(Action.NAME, "Enable selected");
        putValue(ACCELERATOR_KEY, enableKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().ensureEditor();
    }
}
