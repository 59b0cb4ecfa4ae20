/*
 * Contract for one entry of the view selector: its title, icon, component and child entries, plus
 * the show, hide and activate callbacks that TreeBase drives.
 */
package com.welneria.framework.gui.nodes;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

import com.welneria.framework.gui.undo2.UndoRedoControls;

public interface Node2 {
    String viewName = "view";
    Collection<? extends Node2> getChildItems();
    String getTitle();
    Icon getIcon(boolean forTree);
    JComponent getComponent();
    void onShow();
    boolean isIconSelectable();
    void activate();
    void onHide();
    boolean isAvailable();

    /**
     * Null means the item keeps no history of its own for the mouse back and forward buttons.
     */
    default UndoRedoControls getNavigationHistory(MouseEvent e) {
        return null;
    }

    /**
     * TreeBase's class lookups compare this by equality, so subclasses do not match.
     */
    default Class<?> getItemClass() {
        return getClass();
    }
}
