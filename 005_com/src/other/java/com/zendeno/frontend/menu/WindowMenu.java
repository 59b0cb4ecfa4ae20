/*
 * Builds the window menu for one holder window. Fixed entries dock, tile and stack floating views,
 * move between views and windows, and close console windows. After them comes a list of all open
 * windows, rebuilt each time the menu is selected. The enabled state of the fixed actions is set
 * from outside through setItemsEnabled and setViewItemsEnabled. The inner actions act on the owner
 * or on the static WindowManager, and which entries appear depends on the owner's kind, parent
 * window and modal flag at construction.
 */
package com.zendeno.frontend.menu;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.view.display.actions.DockAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class WindowMenu extends ShortcutMenu {

    private ToggleViewSelectorAction toggleFocusAction;
    private NextWindowAction nextWindowAction;
    private PreviousWindowAction previousWindowAction;
    private NextViewAction nextViewAction;
    private PreviousViewAction previousViewAction;
    private TileFloatingViewsAction tileAllAction;
    private StackFloatingViewsAction stackAllAction;
    private ShowMainWindowAction showMainWindowAction;
    private DockFloatingViewsAction dockAction;
    private CloseConsoleWindowsAction closeConsoleAction;
    /**
     * Number of fixed popup components; everything at or after this index belongs to the window
     * list and is thrown away on each rebuild.
     */
    private int fixedItemCount;
    /**
     * Hidden placeholder whose action is filled in later through setMenuAction.
     */
    private JMenuItem actionMenuItem;
    private WindowHolder owner;

    public WindowMenu(WindowHolder owner) {
        super(FrontendMessages.getMessage("window.menu"));

        this.owner = owner;

        stackAllAction = new StackFloatingViewsAction();
        tileAllAction = new TileFloatingViewsAction();
        dockAction = new DockFloatingViewsAction();
        toggleFocusAction = new ToggleViewSelectorAction();
        nextViewAction = new NextViewAction();
        previousViewAction = new PreviousViewAction();
        nextWindowAction = new NextWindowAction();
        previousWindowAction = new PreviousWindowAction();
        showMainWindowAction = new ShowMainWindowAction();
        closeConsoleAction = new CloseConsoleWindowsAction();
        actionMenuItem = new JMenuItem();
        actionMenuItem.setVisible(false);

        // Only these four groups start disabled; the view actions keep the default enabled state
        // of AbstractAction until setViewItemsEnabled is called.
        setItemsEnabled(false, false, false, false);
        // A floating view frame shows its view's dock action here with the dock shortcut. Every
        // other owner gets the placeholder item, so setMenuAction only has a visible effect for
        // non-floating owners.
        if (owner instanceof FloatingViewFrame) {
            FloatingViewFrame viewFrame = (FloatingViewFrame) owner;
            add(viewFrame.getView().getDockAction()).setAccelerator(DockAction.dockShortcut);
        }
        else {
            add(actionMenuItem);
        }
        add(dockAction);
        add(tileAllAction);
        add(stackAllAction);
        addSeparator();
        // The show-main-window entry is added only when a parent exists, so this menu never lets
        // its actionPerformed reach a null parent.
        if (owner.getParentWindow() != null) {
            add(showMainWindowAction);
            addSeparator();
        }
        // The view-selector entry and the next and previous view entries are added only for modal
        // owners.
        if (owner.isModal()) {
            add(toggleFocusAction);
            add(nextViewAction);
            add(previousViewAction);
        }
        add(nextWindowAction);
        add(previousWindowAction);
        addSeparator();
        add(closeConsoleAction);

        // Counted after the last fixed item is added, so this line must stay at the end of the
        // fixed part; fixed items added later would be deleted by the rebuild.
        fixedItemCount = getPopupMenu().getComponentCount();
        final PopupMenuRefresher refresher = new PopupMenuRefresher();
        getPopupMenu().addPopupMenuListener(refresher);
        // The window list is refreshed when the menu is selected; the popup listener reacts to no
        // event and only holds the rebuild method.
        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                refresher.rebuildWindowItems();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    /**
     * Makes the placeholder visible with the given action; calling it again replaces the action.
     */
    public void setMenuAction(AbstractAction action) {
        actionMenuItem.setAction(action);
        actionMenuItem.setVisible(true);
    }

    public void setItemsEnabled(boolean windows, boolean views, boolean dock, boolean closeConsole) {
        nextWindowAction.setEnabled(windows);
        previousWindowAction.setEnabled(windows);
        tileAllAction.setEnabled(views);
        stackAllAction.setEnabled(views);
        dockAction.setEnabled(dock);
        closeConsoleAction.setEnabled(closeConsole);
    }

    /**
     * The view-selector toggle is enabled when either direction is possible; for example, (true,
     * false) enables the toggle and next view but not previous view.
     */
    public void setViewItemsEnabled(boolean nextView, boolean previousView) {
        toggleFocusAction.setEnabled(nextView || previousView);
        nextViewAction.setEnabled(nextView);
        previousViewAction.setEnabled(previousView);
    }

    private class PopupMenuRefresher implements PopupMenuListener {

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        public void rebuildWindowItems() {
            JPopupMenu popupMenu = getPopupMenu();
            // Removes from the end back to fixedItemCount so that indices stay valid during
            // removal; with 12 fixed items and 16 present, indices 15 down to 12 are removed.
            for (int i = popupMenu.getComponentCount() - 1; i >= fixedItemCount; i--) {
                popupMenu.remove(i);
            }

            // After each rebuild the menu holds the fixed items, one separator and one radio item
            // per frame, so three frames give fixedItemCount plus four components.
            addSeparator();

            for(WindowHolder frame : WindowManager.getFrames()) {
                Action action = new SelectWindowAction(frame);
                JMenuItem menuItem = new JRadioButtonMenuItem(action);
                // Only the entry for this menu's own window is shown as selected.
                menuItem.setSelected(frame == owner);
                add(menuItem);
            }
        }
    }

    /**
     * Common base that falls back to the empty icon when none is given, so all plain entries carry
     * the same icon.
     */
    private static abstract class BaseAction extends AbstractAction {

        private BaseAction(String text) {
            super(text, Resources.EMPTY_ICON);
        }

        private BaseAction(String text, Icon icon) {
            super(text, icon);
        }
    }

    /**
     * One list entry per window, labelled with the title without its suffix, that activates that
     * window's frame.
     */
    private class SelectWindowAction extends BaseAction {

        private WindowHolder window;

        private SelectWindowAction(WindowHolder window) {
            super(window.getTitleWithoutSuffix(), window.getIcon());
            this.window = window;
        }

        public void actionPerformed(ActionEvent e) {
            WindowManager.activate(window.getFrame());
        }
    }

    private class NextViewAction extends BaseAction {

        private NextViewAction() {
            super(FrontendMessages.getMessage("next.view.action"));
            // Alt plus the menu shortcut key with an arrow key moves between views; adding Shift
            // moves between windows instead.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask));
        }

        public void actionPerformed(ActionEvent e) {
            owner.onShown();
        }
    }

    private class PreviousViewAction extends BaseAction {

        private PreviousViewAction() {
            super(FrontendMessages.getMessage("previous.view.action"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask));
        }

        public void actionPerformed(ActionEvent e) {
            owner.onHidden();
        }
    }

    private class NextWindowAction extends BaseAction {

        private NextWindowAction() {
            super(FrontendMessages.getMessage("next.window.action"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask | InputEvent.SHIFT_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            // Next and previous window differ only in the boolean passed to switchWindow, true
            // here and false below, both taken relative to this menu's owner.
            WindowManager.switchWindow(true, owner);
        }
    }

    private class PreviousWindowAction extends BaseAction {

        private PreviousWindowAction() {
            super(FrontendMessages.getMessage("previous.window.action"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask | InputEvent.SHIFT_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            WindowManager.switchWindow(false, owner);
        }
    }

    private class TileFloatingViewsAction extends BaseAction {

        private TileFloatingViewsAction() {
            super(FrontendMessages.getMessage("tile.all.floating.views.action"));
        }

        public void actionPerformed(ActionEvent e) {
            WindowManager.tileWindows();
        }
    }

    private class StackFloatingViewsAction extends BaseAction {

        private StackFloatingViewsAction() {
            super(FrontendMessages.getMessage("stack.all.floating.views.action"));
        }

        public void actionPerformed(ActionEvent e) {
            WindowManager.resizeViews();
        }
    }

    private class ShowMainWindowAction extends BaseAction {

        private ShowMainWindowAction() {
            super(FrontendMessages.getMessage("show.main.window.action"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, ShortcutMenu.menuShortcutMask));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            WindowManager.activate(owner.getParentWindow().getFrame());
        }
    }

    private class DockFloatingViewsAction extends BaseAction {

        private DockFloatingViewsAction() {
            super(FrontendMessages.getMessage("dock.floating.views.action"));
        }

        public void actionPerformed(ActionEvent e) {
            WindowManager.closeViews();
        }
    }

    private class CloseConsoleWindowsAction extends BaseAction {

        private CloseConsoleWindowsAction() {
            super(FrontendMessages.getMessage("close.console.windows.action"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            WindowManager.closeDetachedWindows();
        }
    }

    private class ToggleViewSelectorAction extends BaseAction {

        private ToggleViewSelectorAction() {
            super(FrontendMessages.getMessage("toggle.view.selector.focus.action"));
            // F12 with no modifiers triggers this action from the keyboard.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Invoked by a mouse click: explain the keyboard use instead of toggling
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                DialogUtil.showMessage(WindowMenu.this, FrontendMessages.getMessage("toggle.window.focus.alert"),
                        FrontendMessages.getText("toggle.window.focus.message", "When using the keyboard, you can use this action to toggle the focus between the displayed view and the view selector."),
                        JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                // Keyboard use reaches this branch because its event carries no mouse button bit.
                owner.toggleViewSelectorFocus();
            }
        }
    }
}
