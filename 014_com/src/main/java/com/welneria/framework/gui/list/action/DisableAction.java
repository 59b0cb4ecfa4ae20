/*
 * Action that asks a list editor panel to disable the selection by calling onEnabledChanged with
 * false. The accelerator depends on the platform. The panel is held in its own field rather than
 * through PanelAction.
 */
package com.welneria.framework.gui.list.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.list.ListEditorPanel;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class DisableAction
extends ToolbarAction
{
    /**
     * Alt+Minus elsewhere. On macOS, Alt+Shift+D is used instead; the choice is made once, when
     * the constructor runs.
     */
    private static final KeyStroke defaultKey = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK);
    private static final KeyStroke macKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

    public DisableAction(ListEditorPanel panel) {
        this.panel = panel;
        putValue(Action.NAME, "Disable Selected");
        putValue(Action.SMALL_ICON, SwingLafUtils.ENABLE_STATE_ICON);
        putValue(Action.ACCELERATOR_KEY, Util.isMacOS() ? macKey : defaultKey);
    }

    public void actionPerformed(ActionEvent e) {
        panel.onEnabledChanged(false);
    }

    private ListEditorPanel panel;
}
