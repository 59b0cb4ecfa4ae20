/*
 * Window menu of one managed window. It holds fixed commands built once in the constructor, plus
 * one radio item per registered window, added each time the popup opens and removed when it
 * closes. Enable states are pushed in from outside through setActionsEnabled.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.KeyBindings;

import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public class WindowMenu extends KeyBindings
{
    WindowMenuAction cycleNextAction, cyclePreviousAction;
    WindowMenuAction tileAction, stackAction;
    WindowMenuAction showMainWindowAction, dockAllAction, closeUnusedAction;

    private int baseItemCount;
    /**
     * Hidden until setPlaceholderAction gives it an action; it fills the first slot in windows
     * that are not floating views.
     */
    private JMenuItem placeholderItem;
    ManagedWindow window;

    public WindowMenu(ManagedWindow window) {
        super("Window");

        this.window = window;

        cycleNextAction = new WindowMenuAction(this, "Cycle To Next Window");
        cyclePreviousAction = new WindowMenuAction(this, "Cycle To Previous Window");
        stackAction = new WindowMenuAction(this, "Stack All Undocked Views");
        tileAction = new WindowMenuAction(this, "Tile All Undocked Views");
        showMainWindowAction = new WindowMenuAction(this, "Show Main Window for This Session");
        dockAllAction = new WindowMenuAction(this, "Dock All Floating Views");
        closeUnusedAction = new WindowMenuAction(this, "Close Unused Console Windows");

        placeholderItem = new JMenuItem();
        placeholderItem.setVisible(false);

        // Every command starts disabled until setActionsEnabled is called with real flags.
        setActionsEnabled(false, false, false, false);
        setMnemonic('W');

        if (window instanceof FloatingViewWindow)
            add(((FloatingViewWindow)window).getView().getActions()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, MENU_SHORTCUT_MASK));
        else
            add(placeholderItem);

        add(dockAllAction);
        addSeparator();

        // The show-main-window item exists only when there is a parent window, which its handler
        // relies on when it dereferences that parent.
        if (window.getParentWindow() != null)
        {
            add(showMainWindowAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, MENU_SHORTCUT_MASK));
            addSeparator();
        }

        add(cyclePreviousAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, MENU_SHORTCUT_MASK));
        add(cycleNextAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, MENU_SHORTCUT_MASK));
        add(tileAction);
        add(stackAction);
        addSeparator();
        add(closeUnusedAction);
        // Counted after all fixed items, so removeWindowItems trims back exactly to them.
        baseItemCount = getPopupMenu().getComponentCount();
        getPopupMenu().addPopupMenuListener(new WindowMenuListener(this));
    }

    public void setPlaceholderAction(AbstractAction action) {
        placeholderItem.setAction(action);
        placeholderItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, MENU_SHORTCUT_MASK));
        placeholderItem.setVisible(true);
    }

    public void setActionsEnabled(boolean multiple, boolean multipleViews, boolean hasViews, boolean closeUnused) {
        cycleNextAction.setEnabled(multiple);
        cyclePreviousAction.setEnabled(multiple);
        tileAction.setEnabled(multipleViews);
        stackAction.setEnabled(multipleViews);
        dockAllAction.setEnabled(hasViews);
        closeUnusedAction.setEnabled(closeUnused);
    }

    /**
     * Begins with a separator and marks the radio item of this menu's own window as selected; the
     * separator lies past baseItemCount and is removed along with the items.
     */
    final void addWindowItems() {
        addSeparator();
        for (Iterator iterator = WindowManager.getWindows().iterator(); iterator.hasNext();) {
            ManagedWindow window = (ManagedWindow) iterator.next();
            WindowMenuItemAction action = new WindowMenuItemAction(this, window);
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
            menuItem.setSelected(window == this.window);
            add(menuItem);
        }
    }

    final void removeWindowItems() {
        JPopupMenu popupMenu = getPopupMenu();
        // Removes from the end down to baseItemCount so the indices of the remaining items do not
        // shift during the loop.
        for (int i = popupMenu.getComponentCount() - 1; i >= baseItemCount; i--) {
            popupMenu.remove(i);
        }
    }
}
