/*
 * Action that calls triggerMoveDown on its panel with Alt+Down. That method does nothing when the
 * panel does not support moving or is inactive, so firing this action is harmless in those cases.
 */
package com.welneria.framework.gui.list.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.ListEditorPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class MoveDownAction
extends PanelAction<ListEditorPanel>
{
    public static final KeyStroke moveDownKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK);

    public MoveDownAction(ListEditorPanel panel) {
        super(panel);
        putValue(NAME, "Move Down");
        putValue(SHORT_DESCRIPTION, "Move selection down");
        putValue(SMALL_ICON, IconLoader.downIcon);
        putValue(ACCELERATOR_KEY, moveDownKey);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().triggerMoveDown();
    }
}
