/*
 * Refreshes editor actions whenever a popup menu is about to open, so enabled state and check
 * marks match the editor's current state. Only the will-become-visible event does any work; the
 * other two callbacks are empty.
 */
package com.welneria.editor;

import com.welneria.editor.action.BaseEditorAction;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MenuStateUpdater implements PopupMenuListener {

    public MenuStateUpdater() {
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        updateMenuItems((JPopupMenu) evt.getSource());
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent evt) {
    }

    /**
     * Only direct children of the popup are visited, so items inside nested submenus are not
     * refreshed here. Items whose action is not a BaseEditorAction are left as they are.
     */
    private void updateMenuItems(JPopupMenu menu) {
        for (Component comp : menu.getComponents()) {
            if (comp instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) comp;
                Action action = menuItem.getAction();
                if (action instanceof BaseEditorAction) {
                    BaseEditorAction editorAction = (BaseEditorAction) action;
                    editorAction.refresh();
                    // Only check-box items get updateMenuItem, and only after refresh has run.
                    if (menuItem instanceof JCheckBoxMenuItem) {
                        JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuItem;
                        editorAction.updateMenuItem(item);
                    }
                }
            }
        }
    }
}
