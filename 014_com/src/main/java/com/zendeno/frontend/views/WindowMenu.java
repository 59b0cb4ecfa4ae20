/*
 * Builds the Window menu for one BaseWindow. The constructor assembles the fixed part once, and
 * the tail is rebuilt each time the menu opens. The fixed items are inner actions that either act
 * on the owning window or call static WindowManager operations, and WindowManager pushes enable
 * states back through updateItemStates. When the menu is selected, the listener appends a
 * separator and one radio item per open window. When it is deselected, everything from
 * fixedItemCount onward is removed, so the fixed part must be complete before that count is taken.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.view.detail.action.DockToggleAction;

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

public class WindowMenu extends KeyBindings
{
    /**
     * Each action is created once per menu and kept in a field, so updateItemStates and
     * updateViewNavigation can enable or disable it later.
     */
    private ToggleFocusAction toggleFocusItem;
    private NextWindowAction nextWindowItem;
    private PreviousWindowAction previousWindowItem;
    private NextViewAction nextViewItem;
    private PreviousViewAction previousViewItem;
    private TileAction tileItem;
    private StackAction stackItem;
    private MainWindowAction mainWindowItem;
    private DockAction dockItem;
    private CloseUnusedConsolesAction closeUnusedItem;

    /**
     * Number of popup components that form the fixed part of the menu; removeViewItems deletes
     * every component at or above this index.
     */
    private int fixedItemCount;
    /**
     * Hidden until setPlaceholderAction gives it an action; it occupies the first slot only in
     * windows that are not floating view frames.
     */
    private JMenuItem placeholderItem;

    /**
     * The window this menu belongs to; the per-window actions and the radio selection both refer
     * to it.
     */
    private BaseWindow view;

    public WindowMenu(BaseWindow view)
    {
        super("Window");
        this.view = view;

        stackItem = new StackAction();
        tileItem = new TileAction();
        dockItem = new DockAction();
        toggleFocusItem = new ToggleFocusAction();
        nextViewItem = new NextViewAction();
        previousViewItem = new PreviousViewAction();
        nextWindowItem = new NextWindowAction();
        previousWindowItem = new PreviousWindowAction();
        mainWindowItem = new MainWindowAction();
        closeUnusedItem = new CloseUnusedConsolesAction();
        placeholderItem = new JMenuItem();
        placeholderItem.setVisible(false);

        // Starts with every item that depends on window counts disabled, until updateItemStates is
        // called again, as WindowManager.updateMenuStates does.
        updateItemStates(false, false, false, false);

        setMnemonic('W');

        // A floating frame gets its view's own dock toggle action, with the dock shortcut, as the
        // first item; other windows get the placeholder in that slot instead.
        if (view instanceof FloatingViewFrame){
            add(((FloatingViewFrame)view).getView().getDockAction()).setAccelerator(DockToggleAction.dockShortcut);
        } else {
            add(placeholderItem);
        }

        add(dockItem);
        add(tileItem);
        add(stackItem);
        addSeparator();

        // MainWindowAction dereferences getParentFrame(), so it is added only when that frame
        // exists.
        if (view.getParentFrame() != null){
            add(mainWindowItem);
            addSeparator();
        }

        // The view selector actions are always created, but they appear in the menu only for
        // windows that have a selector.
        if (view.hasViewSelector()){
            add(toggleFocusItem);
            add(nextViewItem);
            add(previousViewItem);
        }

        add(nextWindowItem);
        add(previousWindowItem);
        addSeparator();
        add(closeUnusedItem);

        // Must run after the last fixed add, because anything added later counts as dynamic.
        // Example: a non-floating window with no parent frame and no selector has placeholder,
        // dock, tile, stack, separator, next, previous, separator and close unused, so the count
        // is 9. The hidden placeholder still counts as a component.
        fixedItemCount = getPopupMenu().getComponentCount();

        addMenuListener(new MenuListener()
            {
                @Override
                public void menuSelected(MenuEvent e)
                {
                    // Opening the menu appends the current window list, so the list is never
                    // stale.
                    addViewItems();
                }

                @Override
                public void menuDeselected(MenuEvent e)
                {
                    // Closing the menu strips the dynamic items, so the next opening does not add
                    // duplicates.
                    removeViewItems();
                }

                @Override
                public void menuCanceled(MenuEvent e)
                {
                }
            });
    }

    /**
     * On a floating frame the placeholder was never added, so an action set here does not appear
     * in that menu.
     */
    public void setPlaceholderAction(AbstractAction action)
    {
        placeholderItem.setAction(action);
        placeholderItem.setVisible(true);
    }

    /**
     * Next and previous window need more than one window, tile and stack need more than one
     * floating view, dock needs at least one, and close unused needs an active console, as
     * WindowManager computes these flags.
     */
    public void updateItemStates(final boolean hasMultipleWindows, final boolean hasMultipleFloating,
                                 final boolean hasFloating, final boolean hasActive)
    {
        nextWindowItem.setEnabled(hasMultipleWindows);
        previousWindowItem.setEnabled(hasMultipleWindows);
        tileItem.setEnabled(hasMultipleFloating);
        stackItem.setEnabled(hasMultipleFloating);
        dockItem.setEnabled(hasFloating);
        closeUnusedItem.setEnabled(hasActive);
    }

    /**
     * Creates new radio items in WindowManager list order on every opening. There is no button
     * group: selection is set directly, and only this menu's own window is marked.
     */
    private void addViewItems()
    {
        addSeparator();

        for (BaseWindow view : WindowManager.getViewList()){
            JMenuItem item = new JRadioButtonMenuItem(new ViewSwitchAction(view));
            item.setSelected(view == this.view);
            add(item);
        }
    }

    private void removeViewItems()
    {
        JPopupMenu menu = getPopupMenu();

        // Walks backwards, so removing index i does not shift the indices still to visit; this
        // deletes the separator and all radio items added by addViewItems.
        for (int i = menu.getComponentCount() - 1 ; i >= fixedItemCount ; i--){
            menu.remove(i);
        }
    }

    /**
     * Toggle focus is enabled when either flag is set.
     */
    public void updateViewNavigation(final boolean hasMultipleWindows, final boolean hasMultipleViews)
    {
        toggleFocusItem.setEnabled(hasMultipleWindows || hasMultipleViews);
        nextViewItem.setEnabled(hasMultipleWindows);
        previousViewItem.setEnabled(hasMultipleViews);
    }

    /**
     * Common base for the inner actions; the one-argument constructor gives the item
     * IconLoader.defaultIcon.
     */
    private abstract class MenuAction extends AbstractAction
    {
        private MenuAction(String name)
        {
            super(name, IconLoader.defaultIcon);
        }

        private MenuAction(String name, Icon icon)
        {
            super(name, icon);
        }
    }

    /**
     * One instance per listed window, labelled with that window's title and icon; activating it
     * brings that window's frame to the front.
     */
    private class ViewSwitchAction extends MenuAction
    {
        private BaseWindow view;

        private ViewSwitchAction(BaseWindow view)
        {
            super(view.getTitle(), view.getIcon());
            this.view = view;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            WindowManager.bringToFront(view.getFrame());
        }
    }

    private class NextViewAction extends MenuAction
    {
        private NextViewAction()
        {
            super("Next View");
            // Alt plus the menu key plus Down or Up moves between views; the window actions
            // further down use the same keys with Shift added. MENU_MASK is inherited from
            // KeyBindings.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_DOWN, InputEvent.ALT_MASK | MENU_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            view.selectNextView();
        }
    }

    private class PreviousViewAction extends MenuAction
    {
        private PreviousViewAction()
        {
            super("Previous View");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_UP, InputEvent.ALT_MASK | MENU_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            view.selectPreviousView();
        }
    }

    private class NextWindowAction extends MenuAction
    {
        private NextWindowAction()
        {
            super("Next Window");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_DOWN, InputEvent.ALT_MASK | MENU_MASK | InputEvent.SHIFT_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // WindowManager wraps around, so from the last window this goes to the first.
            WindowManager.switchToAdjacentView(true, view);
        }
    }

    private class PreviousWindowAction extends MenuAction
    {
        private PreviousWindowAction()
        {
            super("Previous Window");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_UP, InputEvent.ALT_MASK | MENU_MASK | InputEvent.SHIFT_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            WindowManager.switchToAdjacentView(false, view);
        }
    }

    private class TileAction extends MenuAction
    {
        private TileAction()
        {
            super("Tile All Floating Views");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            WindowManager.tileFloatingViews();
        }
    }

    private class StackAction extends MenuAction
    {
        private StackAction()
        {
            super("Stack All Floating Views");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            WindowManager.stackFloatingViews();
        }
    }

    private class MainWindowAction extends MenuAction
    {
        private MainWindowAction()
        {
            super("Show Main Window for This Session");
            putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_H, MENU_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Safe to dereference, because this item is added only when getParentFrame() is
            // non-null.
            WindowManager.bringToFront(view.getParentFrame().getFrame());
        }
    }

    private class DockAction extends MenuAction
    {
        private DockAction()
        {
            super("Dock All Floating Views");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Docking runs over all floating views, not just the one owning this menu.
            WindowManager.dockFloatingViews();
        }
    }

    private class CloseUnusedConsolesAction extends MenuAction
    {
        private CloseUnusedConsolesAction()
        {
            super("Close Unused Console Windows");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // WindowManager hides and disposes the consoles that its isActive check selects.
            WindowManager.closeUnusedConsoles();
        }
    }

    private class ToggleFocusAction extends MenuAction
    {
        private ToggleFocusAction()
        {
            super("Toggle View Selector Focus");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A mouse click on the item sets BUTTON1_MASK in the event modifiers and only shows an
            // explanation. Activation through the F12 accelerator carries no button bit, so it
            // toggles the focus.
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0){
                IconLoader.showMessage(
                    WindowMenu.this,
                    "Toggle focus",
                    "When using the keyboard, you can use this action to toggle "
                        + "the focus between the displayed view and the view selector.",
                    JOptionPane.INFORMATION_MESSAGE);
            } else {
                view.toggleViewSelectorFocus();
            }
        }
    }
}
