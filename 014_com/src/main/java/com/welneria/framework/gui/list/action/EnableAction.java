/*
 * Action that asks a list editor panel to enable the selection by calling onEnabledChanged with
 * true. It shares the enable-state icon with DisableAction, and its accelerator depends on the
 * platform.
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
public class EnableAction
extends ToolbarAction
{
    /**
     * Alt+Plus elsewhere. On macOS, Shift+Alt+E is used instead, chosen when the constructor runs.
     */
    private static final KeyStroke defaultKey = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.ALT_DOWN_MASK);
    private static final KeyStroke macKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_MASK);

    public EnableAction(ListEditorPanel panel) {
        this.panel = panel;
        putValue(Action.NAME, "Enable Selected");
        putValue(Action.SMALL_ICON, SwingLafUtils.ENABLE_STATE_ICON);
        putValue(Action.ACCELERATOR_KEY, Util.isMacOS() ? macKey : defaultKey);
    }

    public void actionPerformed(ActionEvent e) {
        panel.onEnabledChanged(true);
    }

    private ListEditorPanel panel;
}
