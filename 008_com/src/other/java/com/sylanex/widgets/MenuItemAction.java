/*
 * Turns a JMenu into a toolbar action whose button drops the menu's popup below itself when
 * pressed. At construction the action listens to every JMenuItem then in the popup and copies icon
 * and toolbar text from the item at the given index. Each later item activation copies that item's
 * non-null values in, so the button shows the last chosen item. Enabled state is pushed to the
 * menu, and SubMenuItemAction instances follow it through a property listener. The button's model
 * keeps its pressed and rollover look while the popup is open and releases it as the popup closes.
 */
package com.sylanex.widgets;


import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.KeyBindings;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MenuItemAction extends ToolbarAction {
    private JMenu menu;

    /**
     * initFromMenu has to run first because setEnabled dereferences menu; the action and its menu
     * both start disabled.
     */
    public MenuItemAction(JMenu menu, int index) {
        initFromMenu(menu, index);
        setEnabled(false);
    }

    /**
     * Leaves menu null, so a subclass must call initFromMenu before setEnabled, createButton or
     * clickItem, which all use it.
     */
    protected MenuItemAction() {

    }

    /**
     * The popup component at index must be a JMenuItem with an action when shouldCopyIcons is
     * true, or the cast or getValue call fails.
     */
    protected void initFromMenu(JMenu menu, int index) {
        this.menu = menu;
        putValue(Action.NAME, menu.getText());
        addActionListeners();
        copyItemProperties(index);
    }

    @Override
    public JButton createButton(boolean hasText, boolean largeIcons) {
        JButton result = super.createButton(hasText, largeIcons);
        prepareButton(result);
        // The custom model is set after the superclass built the button, so pressing opens the
        // popup through MenuButtonModel.setPressed.
        result.setModel(new MenuButtonModel(result));
        updateButtonText(result, hasText);
        return result;
    }

    @Override
    public JToggleButton createToggleButton(boolean hasText, boolean largeIcons) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only menu-item sources copy values, and null values are skipped, so an item without a
        // large icon keeps the previous one; copyItemProperties, by contrast, stores nulls too.
        Object src = e.getSource();
        if(src instanceof JMenuItem && shouldCopyIcons()) {
            JMenuItem item = (JMenuItem)src;
            Action itemAction = item.getAction();
            Object value = itemAction.getValue(Action.SMALL_ICON);
            if(value != null) {
                putValue(Action.SMALL_ICON, value);
            }
            value = itemAction.getValue("largeIcon");
            if(value != null) {
                putValue("largeIcon", value);
            }
            value = itemAction.getValue("toolbarText");
            if(value != null) {
                putValue("toolbarText", value);
            }
        }
    }

    protected boolean shouldCopyIcons() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        menu.setEnabled(enabled);
    }

    public JMenu getMenu() {
        return menu;
    }

    /**
     * Runs only this action's copying for the popup component at itemIndex; the item's own action
     * is not invoked.
     */
    public void clickItem(int itemIndex) {
        actionPerformed(new ActionEvent(menu.getPopupMenu().getComponent(itemIndex), 0, null));
    }

    private void addActionListeners() {
        JPopupMenu popup = menu.getPopupMenu();
        int count = popup.getComponentCount();

        for(int i = 0; i < count; ++i) {
            Component c = popup.getComponent(i);

            // Separators and other non-item components get no listener; items added to the popup
            // after construction are not hooked either.
            if(c instanceof JMenuItem) {
                JMenuItem item = (JMenuItem)c;
                item.addActionListener(this);
            }
        }
    }

    private void copyItemProperties(int index) {
        if(shouldCopyIcons()) {
            // Unlike actionPerformed, this stores all three values even when null, so the initial
            // item fully defines the button's look.
            JMenuItem item = (JMenuItem)menu.getPopupMenu().getComponent(index);
            Action itemAction = item.getAction();

            putValue(Action.SMALL_ICON, itemAction.getValue(Action.SMALL_ICON));
            putValue("largeIcon", itemAction.getValue("largeIcon"));
            putValue("toolbarText", itemAction.getValue("toolbarText"));
        }
    }

    /**
     * Inner class so it can listen to the enclosing action: each instance copies that action's new
     * enabled value whenever it changes.
     */
    public class SubMenuItemAction extends KeyBindings {
        public SubMenuItemAction(String name) {
            super(name);

            MenuItemAction.this.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(evt.getPropertyName().equals("enabled")) {
                        SubMenuItemAction.this.setEnabled((Boolean)evt.getNewValue());
                    }
                }
            });
        }
    }

    /**
     * While the popup is visible, requests to release the button or turn rollover off are held
     * back; the popup listener applies them while closing is true.
     */
    private class MenuButtonModel extends DefaultButtonModel {
        private MenuButtonModel(JButton button) {
            this.button = button;

            menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // At will-become-invisible the popup still reports visible, so closing lets
                    // the calls below pass the visibility guards in setPressed and setRollover.
                    closing = true;

                    if(isPressed())
                        setPressed(false);
                    // Reapplies the last requested rollover value: if the pointer left the button
                    // while the popup was open, rollover is false and the highlight is cleared
                    // now.
                    if(isRollover())
                        setRollover(rollover);

                    closing = false;
                }

                @Override public void popupMenuCanceled(PopupMenuEvent e) { }
            });
        }

        @Override
        public void setPressed(boolean b) {
            if(b) {
                super.setPressed(b);
                Rectangle r = button.getBounds();
                // The popup opens at the button's lower-left corner in parent coordinates; a
                // button at (10, 4) with height 24 shows it at (10, 28).
                menu.getPopupMenu().show(button.getParent(), r.x, r.y + r.height);
            } else if(closing || !menu.getPopupMenu().isVisible()) {
                super.setPressed(b);
            }
        }

        private boolean closing = false;

        @Override
        public void setRollover(boolean b) {
            // Recorded even when the change is held back, so the close handler can apply the
            // latest request.
            rollover = b;
            if(closing || b || !menu.getPopupMenu().isVisible()) {
                super.setRollover(b);
            }
        }

        private boolean rollover = false;

        private JButton button;
    }
}
