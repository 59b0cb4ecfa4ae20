/*
 * Swing action labelled "Edit (Advanced)", with an edit icon and an Alt+E accelerator, that hands
 * every invocation to the editEntry method of the method-entry panel it was built for.
 */
package com.zendeno.frontend.script.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.script.methods.AbstractMethodEntryPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import com.welneria.framework.gui.list.action.PanelAction;

public class EditAdvancedAction
        extends PanelAction<AbstractMethodEntryPanel>
{
    /**
     * The keystroke and the icon are static and are created once when the class loads, so every
     * instance of the action shares them.
     */
    private final static KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
    private final static Icon editIcon = IconLoader.load("edit_16.png");

    public EditAdvancedAction(AbstractMethodEntryPanel listPanel) {
        super(listPanel);
        putValue(Action.NAME, "Edit (Advanced)");
        putValue(Action.SMALL_ICON, editIcon);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
    }

    public void actionPerformed(ActionEvent ev) {
        getPanel().editEntry();
    }
}
