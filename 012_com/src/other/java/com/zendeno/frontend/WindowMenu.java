/*
 * Builds the Window menu of a session window. It holds fixed command items, and each one is
 * dispatched to FrontendSupport by comparing the action with the menu's fields. Each time the
 * popup opens, a separator and one radio item per session window are appended, with the owner
 * selected. When it closes, every component past baseItemCount is removed, so the window list is
 * rebuilt on each opening. Callers enable the command groups through setItemsEnabled, since all
 * start disabled.
 */
package com.zendeno.frontend;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.view.ProfilerSessionWindow;

public class WindowMenu extends ShortcutMenu
{
    private CommandAction cycleNextAction;
    private CommandAction cyclePrevAction;
    private CommandAction stackAction;
    private CommandAction tileAction;
    private CommandAction showMainAction;
    private CommandAction dockAction;
    private CommandAction closeConsolesAction;

    private int baseItemCount;
    private JMenuItem mainItem;
    private SessionWindow owner;


    /**
     * One class serves all seven commands. actionPerformed matches by identity, so an instance not
     * stored in one of the fields does nothing.
     */
    private class CommandAction extends AbstractAction
    {
        private CommandAction(String name)
        {
            super(name, FrontendUtil.spacerIcon);
        }

        public void actionPerformed(ActionEvent e)
        {
            if (this == cyclePrevAction)
            {
                FrontendSupport.cycleWindows(false, owner);
            }
            else if (this == cycleNextAction)
            {
                FrontendSupport.cycleWindows(true, owner);
            }
            else if (this == tileAction)
            {
                FrontendSupport.tileWindows();
            }
            else if (this == stackAction)
            {
                FrontendSupport.stackWindows();
            }
            else if (this == showMainAction)
            {
                FrontendSupport.showWindow(owner.getMainWindow().getWindow());
            }
            else if (this == dockAction)
            {
                FrontendSupport.dockAllViews();
            }
            else if (this == closeConsolesAction)
            {
                FrontendSupport.closeUnusedConsoles();
            }
        }
    }

    /**
     * Layout: the ProfilerSessionWindow's own window item (accelerator W) or the hidden mainItem,
     * then dock, separator, show main (accelerator H, only with a main window) and its separator.
     * Next come cycle previous/next (F2/F3), tile, stack, separator and close consoles;
     * shortcutMask comes from ShortcutMenu.
     */
    public WindowMenu(SessionWindow owner)
    {
        super("Window");

        this.owner = owner;

        cycleNextAction = new CommandAction("Cycle To Next Window");
        cyclePrevAction = new CommandAction("Cycle To Previous Window");
        stackAction = new CommandAction("Stack All Undocked Views");
        tileAction = new CommandAction("Tile All Undocked Views");
        showMainAction = new CommandAction("Show Main Window for This Session");
        dockAction = new CommandAction("Dock All Floating Views");
        closeConsolesAction = new CommandAction("Close Unused Console Windows");
        mainItem = new JMenuItem();
        // Stays hidden until setCustomAction gives it an action, and it only joins the menu when
        // the owner is not a ProfilerSessionWindow.
        mainItem.setVisible(false);
        // Every command except show main starts disabled until the owner enables it.
        setItemsEnabled(false, false, false, false);

        setMnemonic('W');

        if (owner instanceof ProfilerSessionWindow)
        {
            ProfilerSessionWindow ecf = (ProfilerSessionWindow) owner;
            add(ecf.getActionSupport().getWindowMenuItem()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutMask));
        }
        else
        {
            add(mainItem);
        }
        add(dockAction);
        addSeparator();
        if (owner.getMainWindow() != null)
        {
            add(showMainAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, shortcutMask));
            addSeparator();
        }

        add(cyclePrevAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, shortcutMask));
        add(cycleNextAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, shortcutMask));
        add(tileAction);
        add(stackAction);
        addSeparator();
        add(closeConsolesAction);

        // items beyond this count are the per-window entries added while the popup is shown
        baseItemCount = getPopupMenu().getComponentCount();
        getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                removeWindowItems();
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                addWindowItems();
            }
        });
    }

    /**
     * Installs the action on mainItem with the E accelerator and makes it visible.
     */
    public void setCustomAction(AbstractAction action)
    {
        mainItem.setAction(action);
        mainItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, shortcutMask));
        mainItem.setVisible(true);
    }

    /**
     * cycleEnabled drives both cycle items, tileStackEnabled both tile and stack, undockEnabled
     * the dock item and closeEnabled the console item; show main is never disabled here.
     */
    public void setItemsEnabled(boolean cycleEnabled, boolean tileStackEnabled, boolean undockEnabled, boolean closeEnabled)
    {
        cycleNextAction.setEnabled(cycleEnabled);
        cyclePrevAction.setEnabled(cycleEnabled);

        tileAction.setEnabled(tileStackEnabled);
        stackAction.setEnabled(tileStackEnabled);

        dockAction.setEnabled(undockEnabled);
        closeConsolesAction.setEnabled(closeEnabled);
    }

    private void addWindowItems()
    {
        // The separator also lies past baseItemCount, so removeWindowItems removes it with the
        // radio items.
        addSeparator();
        for (SessionWindow window : FrontendSupport.getSessionWindows())
        {
            WindowSelectAction action = new WindowSelectAction(window);
            JRadioButtonMenuItem radioItem = new JRadioButtonMenuItem(action);
            radioItem.setSelected(window == owner);
            add(radioItem);
        }
    }

    private void removeWindowItems()
    {
        JPopupMenu popup = getPopupMenu();
        // Removes from the end down to baseItemCount so each index stays valid as components are
        // removed.
        for (int i = popup.getComponentCount() - 1; i >= baseItemCount; i--)
        {
            popup.remove(i);
        }
    }

    /**
     * Title and icon are taken once, when the popup opens and the item is created.
     */
    private class WindowSelectAction extends AbstractAction
    {
        private SessionWindow window;

        private WindowSelectAction(SessionWindow window)
        {
            super(window.getTitle(), window.getWindowIcon());
            this.window = window;
        }

        public void actionPerformed(ActionEvent e)
        {
            FrontendSupport.showWindow(window.getWindow());
        }
    }
}
