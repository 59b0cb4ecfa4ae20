/*
 * Toolbar action that stands for a whole JMenu: its button opens the menu as a popup, and choosing
 * a menu item copies that item's icons and toolbar text onto the action, so the button shows the
 * last used item. Initialization registers the action as listener on each JMenuItem and copies the
 * properties of a start item. Enabling or disabling the action does the same to the menu.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MenuToolbarAction extends ToolbarAction {

    /**
     * Null until init runs, so subclasses using the protected constructor must call init before
     * setEnabled, createButton or activateItem.
     */
    JMenu menu;

    /**
     * itemToCopyProperties is a component index into the menu's popup; that item's icons and
     * toolbar text seed the action, and the action starts disabled along with its menu.
     */
    public MenuToolbarAction(JMenu menu, int itemToCopyProperties) {
        init(menu, itemToCopyProperties);
        setEnabled(false);
    }

    protected MenuToolbarAction() {
    }

    /**
     * The name comes from the menu text, then listeners go on the items, then the start item's
     * properties are copied.
     */
    protected void init(JMenu menu, int itemToCopyProperties) {
        this.menu = menu;
        putValue(NAME, menu.getText());
        getSizeMode();
        copyItemProperties(itemToCopyProperties);
    }

    @Override
    public JButton createButton(boolean menuItem, boolean popup) {
        // Unbinds the base button, installs a MenuButtonModel that shows the menu when pressed,
        // then binds the button again.
        JButton button = super.createButton(menuItem, popup);
        unbind(button);
        button.setModel(new MenuButtonModel(this, button));
        bind(button, menuItem);
        return button;
    }

    @Override
    public javax.swing.JToggleButton createToggleButton(boolean menuItem, boolean popup) {
        // A menu action offers no toggle button; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Events whose source is not a JMenuItem, such as a click on the toolbar button, change
     * nothing. For an item, its action's values are copied, and null values are skipped so a
     * missing property keeps the previous one.
     */
    public void actionPerformed(final ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof JMenuItem && shouldCopyIcons()) {
            JMenuItem menuItem = (JMenuItem) source;
            Action action = menuItem.getAction();
            Object icon = action.getValue(SMALL_ICON);
            if (icon != null) {
                putValue(SMALL_ICON, icon);
            }
            icon = action.getValue("largeIcon");
            if (icon != null) {
                putValue("largeIcon", icon);
            }
            Object text = action.getValue("toolbarText");
            if (text != null) {
                putValue("toolbarText", text);

            }
        }
    }

    /**
     * Subclasses return false to keep the action's icons and text fixed; both the start copy and
     * the copy on item selection check it.
     */
    protected boolean shouldCopyIcons() {
        return true;
    }

    /**
     * Keeps the menu's enabled state equal to the action's.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        menu.setEnabled(enabled);
    }

    public JMenu getMenu() {
        return menu;
    }

    /**
     * Copies the properties of the item at the given popup component index as a click would, for
     * example index 0 for the first item, without running that item's own action.
     */
    public void activateItem(int index) {
        ActionEvent evt = new ActionEvent(menu.getPopupMenu().getComponent(index),
                0,
                null);
        actionPerformed(evt);
    }

    /**
     * Adds this action as ActionListener to each JMenuItem in the popup; separators and other
     * components are skipped.
     */
    private void getSizeMode() {
        JPopupMenu popupMenu = menu.getPopupMenu();
        int count = popupMenu.getComponentCount();
        for (int x = 0; x < count; x++) {
            Component comp = popupMenu.getComponent(x);
            if (comp instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) comp;
                item.addActionListener(this);
            }
        }
    }

    /**
     * Unlike actionPerformed, null values are copied too, so a start item without a large icon
     * clears it; the index must point to a JMenuItem that has an action.
     */
    private void copyItemProperties(int itemIndex) {
        if (shouldCopyIcons()) {
            JMenuItem menuComp = (JMenuItem) menu.getPopupMenu().getComponent(itemIndex);
            Action action = menuComp.getAction();
            putValue(SMALL_ICON, action.getValue(SMALL_ICON));
            putValue("largeIcon", action.getValue("largeIcon"));
            putValue("toolbarText", action.getValue("toolbarText"));
        }
    }
}
