/*
 * Action that calls triggerMoveUp on its panel with Alt+Up. As with moving down, the panel skips
 * the move when moving is unsupported or the panel is inactive.
 */
package com.welneria.framework.gui.list.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.ListEditorPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public
class MoveUpAction
extends PanelAction<ListEditorPanel>
{
    public static final KeyStroke moveUpKey =
        KeyStroke.getKeyStroke(
            KeyEvent.VK_UP,
            InputEvent.ALT_MASK);

    public MoveUpAction(ListEditorPanel panel) {
        super(panel);
        putValue(NAME, "Move Up");
        putValue(SHORT_DESCRIPTION, "Move selection up");
        putValue(SMALL_ICON, IconLoader.upIcon);
        putValue(ACCELERATOR_KEY, moveUpKey);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().triggerMoveUp();
    }
}
