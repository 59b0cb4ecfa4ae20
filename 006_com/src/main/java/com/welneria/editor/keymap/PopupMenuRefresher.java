/*
 * Before a popup menu becomes visible, asks every BaseEditorAction behind its items to refresh,
 * and lets each action update a check box item bound to it. KeyMapEditor's context menu and the
 * menus EditorDialog builds use it; the hide and cancel events are ignored.
 */
package com.welneria.editor.keymap;

import com.welneria.editor.action.BaseEditorAction;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupMenuRefresher implements PopupMenuListener {
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        refreshMenuItems((JPopupMenu) e.getSource());
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {}

    private void refreshMenuItems(JPopupMenu popupMenu) {
        // Only the popup's direct children are visited; items inside a nested JMenu are refreshed
        // only if that submenu's popup has its own listener.
        for (Component component : popupMenu.getComponents()) {
            if (component instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) component;
                Action action = menuItem.getAction();

                if (action instanceof BaseEditorAction) {
                    BaseEditorAction editorAction = (BaseEditorAction) action;
                    editorAction.refresh();

                    if (menuItem instanceof JCheckBoxMenuItem) {
                        editorAction.updateMenuItem((JCheckBoxMenuItem) menuItem);
                    }
                }
            }
        }
    }
}
