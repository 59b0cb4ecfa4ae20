/*
 * Builds the Window menu of a floating view and keeps its items in step with the windows known to
 * WindowManager. The constructor adds a fixed block of docking, layout, navigation and console
 * actions and records how many popup components that block holds. Each time the menu opens, a
 * listener appends one radio item per registered window; when it closes, everything past the fixed
 * block is removed again. WindowManager.refreshActions turns the window actions on and off through
 * setWindowActionsEnabled, and the host turns the view actions on and off through
 * setViewActionsEnabled. The inner action classes either call static WindowManager operations or
 * call back into the host view.
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.gui.PopupMenuItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.windows.base.keys.Shortcuts;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Window menu of floating views
 */
public class WindowMenu extends PopupMenuItem {
    /**
     * The floating view that owns this menu. Navigation actions start from it, and its entry in
     * the window list is shown as selected.
     */
    private FloatingView host;
    private ToggleFocusAction toggleFocusAction;
    private NextWindowAction nextWindowAction;
    private PreviousWindowAction previousWindowAction;
    private NextViewAction nextViewAction;
    private PreviousViewAction previousViewAction;
    private TileAction tileAction;
    private StackAction stackAction;
    private DockAction dockAction;
    private ShowMainAction showMainAction;
    private CloseConsolesAction closeConsolesAction;
    /**
     * Popup component count once the fixed items are in place. Every index at or above it belongs
     * to the temporary window list.
     */
    private int baseItemCount;
    /**
     * Hidden first-slot item used for hosts that are not DockableView; setPlaceholderAction gives
     * it an action and shows it.
     */
    private JMenuItem placeholderItem;


    public WindowMenu(FloatingView host2) {
        super(FrontendMessages.getMessage("window.menu"));

        host = host2;

        stackAction = new StackAction();
        tileAction = new TileAction();
        showMainAction = new ShowMainAction();
        dockAction = new DockAction();
        nextViewAction = new NextViewAction();
        previousViewAction = new PreviousViewAction();
        nextWindowAction = new NextWindowAction();
        previousWindowAction = new PreviousWindowAction();
        closeConsolesAction = new CloseConsolesAction();
        toggleFocusAction = new ToggleFocusAction();
        placeholderItem = new JMenuItem();
        placeholderItem.setVisible(false);

        // Every window action starts disabled; they stay off until WindowManager.refreshActions
        // passes the real window, view and console state.
        setWindowActionsEnabled(false, false, false, false);
        setMnemonic('W');

        // A dockable host gets its component's show action as the first item, with the shared
        // Shortcuts accelerator. Any other host gets the hidden placeholder, so the first slot
        // exists either way.
        if (host2 instanceof DockableView) {
            JMenuItem menuItem = add(((DockableView) host2).getComponent().getShowAction());
            menuItem.setAccelerator(Shortcuts.accelerator);
        } else
            add(placeholderItem);

        add(dockAction);
        add(tileAction);
        add(stackAction);
        addSeparator();
        // The show-main item and its separator are added only when there is a main view, which
        // keeps ShowMainAction from dereferencing a null main view.
        if (host2.getMainView() != null) {
            add(showMainAction);
            addSeparator();
        }
        // View navigation is offered only for hosts with a view selector; for other hosts these
        // three actions are created but never placed in the menu.
        if (host2.hasViewSelector()) {
            add(toggleFocusAction);
            add(nextViewAction);
            add(previousViewAction);
        }
        add(nextWindowAction);
        add(previousWindowAction);
        addSeparator();
        add(closeConsolesAction);

        // This must run after the last fixed item is added. If it ran earlier, removeWindowItems
        // would also delete fixed items when the menu closes.
        baseItemCount = getPopupMenu().getComponentCount();

        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Rebuilt on every opening, so windows added or closed since the last opening are
                // always reflected.
                addWindowItems();
            }


            @Override
            public void menuDeselected(MenuEvent e) {
                // Drops the separator and the window items that addWindowItems added, so the next
                // opening does not duplicate them.
                removeWindowItems();
            }


            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
    }


    /**
     * Replaces whatever action the hidden first-slot item had and makes it visible; it has no
     * effect on the action of a dockable host's show item.
     */
    public void setPlaceholderAction(AbstractAction action) {
        placeholderItem.setAction(action);
        placeholderItem.setVisible(true);
    }


    /**
     * multiWindow drives next/previous window, multiView drives tile and stack, views drives
     * dock-all, and consoles drives close-consoles. WindowManager derives these from its window
     * list.
     */
    public void setWindowActionsEnabled(boolean multiWindow, boolean multiView, boolean views, boolean consoles) {
        nextWindowAction.setEnabled(multiWindow);
        previousWindowAction.setEnabled(multiWindow);
        tileAction.setEnabled(multiView);
        stackAction.setEnabled(multiView);
        dockAction.setEnabled(views);
        closeConsolesAction.setEnabled(consoles);
    }


    private void addWindowItems() {
        // Adds a separator, then one radio item per registered window in list order, with only the
        // host's item checked. With three windows, for example, this adds four components above
        // baseItemCount.
        addSeparator();
        for (FloatingView windowImpl : WindowManager.getWindows()) {
            WindowItemAction action = new WindowItemAction(windowImpl);
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
            menuItem.setSelected(windowImpl == host);
            add(menuItem);
        }
    }


    /**
     * Removes from the last index down to baseItemCount, so earlier indices stay valid while later
     * components are being removed.
     */
    private void removeWindowItems() {
        JPopupMenu popupMenu = getPopupMenu();
        for (int n = popupMenu.getComponentCount() - 1; n >= baseItemCount; n--)
            popupMenu.remove(n);
    }


    /**
     * The focus toggle is enabled if either direction is possible; for example, next=false and
     * prev=true still leaves it on.
     */
    public void setViewActionsEnabled(boolean next, boolean prev) {
        toggleFocusAction.setEnabled(next || prev);
        nextViewAction.setEnabled(next);
        previousViewAction.setEnabled(prev);
    }


    // ---------------------------------------------------------------------
    private abstract static class MenuAction extends AbstractAction {
        /**
         * Uses FrontendUtil.spacerIcon when no icon is given.
         */
        private MenuAction(String title) {
            super(title, FrontendUtil.spacerIcon);
        }


        private MenuAction(String title, Icon icon) {
            super(title, icon);
        }
    }


    // ---------------------------------------------------------------------
    private class ShowMainAction extends MenuAction {
        private ShowMainAction() {
            super(FrontendMessages.getMessage("show.main.window.action"));

            // Ctrl or Cmd+H, depending on PopupMenuItem.shortcutMask for the platform.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, shortcutMask));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            // Reached only when the item was added, which happens only for a host whose main view
            // was non-null at construction.
            WindowManager.bringToFront(host.getMainView().getFrame());
        }
    }

    // ---------------------------------------------------------------------
    private class DockAction extends MenuAction {
        private DockAction() {
            super(FrontendMessages.getMessage("dock.floating.views.action"));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            WindowManager.dockAll();
        }
    }

    // ---------------------------------------------------------------------
    private class WindowItemAction extends MenuAction {
        private FloatingView window;


        /**
         * The title and icon are taken once, when the menu opens; later changes show up only after
         * the menu is reopened.
         */
        private WindowItemAction(FloatingView windowImpl) {
            super(windowImpl.getTitle(), windowImpl.getIcon());
            window = windowImpl;
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            // Restores the window if it is iconified and raises it; see bringToFront.
            WindowManager.bringToFront(window.getFrame());
        }
    }

    // ---------------------------------------------------------------------
    private class TileAction extends MenuAction {
        private TileAction() {
            super(FrontendMessages.getMessage("tile.all.floating.views.action"));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            WindowManager.tileAll();
        }
    }

    private class StackAction extends MenuAction {
        private StackAction() {
            super(FrontendMessages.getMessage("stack.all.floating.views.action"));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            WindowManager.stackAll();
        }
    }


    private class CloseConsolesAction extends MenuAction {
        private CloseConsolesAction() {
            super(FrontendMessages.getMessage("close.console.windows.action"));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            WindowManager.closeConsoles();
        }
    }


    // ---------------------------------------------------------------------
    private class NextWindowAction extends MenuAction {
        private NextWindowAction() {
            super(FrontendMessages.getMessage("next.window.action"));

            // Alt+Shift plus the platform shortcut key with the Down arrow. The view actions use
            // the same keys without Shift.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK | shortcutMask | InputEvent.SHIFT_MASK));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            // WindowManager steps forward from the host's position in its list, wrapping to the
            // first window after the last.
            WindowManager.switchWindow(true, host);
        }
    }

    // ---------------------------------------------------------------------
    private class PreviousWindowAction extends MenuAction {
        private PreviousWindowAction() {
            super(FrontendMessages.getMessage("previous.window.action"));

            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK | shortcutMask | InputEvent.SHIFT_MASK));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            WindowManager.switchWindow(false, host);
        }
    }

    // ---------------------------------------------------------------------
    private class NextViewAction extends MenuAction {
        private NextViewAction() {
            super(FrontendMessages.getMessage("next.view.action"));

            // Alt plus the platform shortcut key with the Down arrow; adding Shift switches
            // windows instead of views.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK | shortcutMask));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            host.nextView();
        }
    }

    // ---------------------------------------------------------------------
    private class PreviousViewAction extends MenuAction {
        private PreviousViewAction() {
            super(FrontendMessages.getMessage("previous.view.action"));

            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK | shortcutMask));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            host.previousView();
        }
    }

    // ---------------------------------------------------------------------
    private class ToggleFocusAction extends MenuAction {
        private ToggleFocusAction() {
            super(FrontendMessages.getMessage("toggle.view.selector.focus.action"));

            // F12 with no modifiers, so the key toggles focus wherever the menu's accelerators are
            // active.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            // invoked with the mouse: explain the keyboard usage instead
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                // A left-button click only shows an information dialog, because the focus toggle
                // is meant for keyboard use; keyboard or accelerator invocations toggle the host's
                // focus.
                DialogUtil.showMessage(WindowMenu.this, FrontendMessages.getMessage("toggle.window.focus.alert"), FrontendMessages.getText("toggle.window.focus.message", "When using the keyboard, you can use this action to toggle the focus between the displayed view and the view selector."), JOptionPane.INFORMATION_MESSAGE);
            } else
                host.toggleFocus();
        }
    }
}
