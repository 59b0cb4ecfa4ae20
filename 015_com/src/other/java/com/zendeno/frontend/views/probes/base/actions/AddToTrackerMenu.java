/*
 * Builds the "Add Selection To Tracker" submenu from a list of TrackValueAction items and keeps
 * their enabled state in step with its own. The menu carries the small and large icons, a two-line
 * toolbar text and a description that names the kind of item passed in.
 */
package com.zendeno.frontend.views.probes.base.actions;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.frontend.DialogUtil;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;

public class AddToTrackerMenu extends MenuAction
{
    private static final Icon addSmallIcon = DialogUtil.loadIcon("add_to_tracker_16.png");
    private static final Icon addLargeIcon = DialogUtil.loadIcon("add_to_tracker_24.png");
    /**
     * The same actions appear in every menu buildMenu produces, so enabling them affects each
     * copy.
     */
    private List<TrackValueAction> items;

    public AddToTrackerMenu(List<TrackValueAction> items, String kind)
    {
        this.items = items;
        // Items is assigned before the menu is built, because buildMenu iterates over it.
        setMenu(buildMenu(), 0);

        putValue("Name", "Add Selection To Tracker");
        putValue("ShortDescription", "Add the selected " + kind + " to the tracker");
        putValue("SmallIcon", addSmallIcon);
        putValue("largeIcon", addLargeIcon);
        putValue("toolbarText", new String[] {"Add To", "Tracker"});
        // This call goes through the override below, so the item actions start disabled too.
        setEnabled(false);
    }

    public List<TrackValueAction> getItems()
    {
        return items;
    }

    /**
     * Builds a new submenu on each call; ControlObjectPopupMenu calls it every time its items are
     * configured.
     */
    public JMenu buildMenu()
    {
        JMenu menu = new MenuAction.SubMenu("Add Selection To Tracker");
        menu.setIcon(addSmallIcon);
        for (TrackValueAction action : items) {
            menu.add(action);
        }
        return menu;
    }

    @Override
    protected boolean hasDefaultAction()
    {
        // Returning false means the menu offers only its items and no separate default action.
        return false;
    }

    @Override
    public void setEnabled(boolean newValue)
    {
        // Enabling or disabling the menu applies the same state to every tracker action it holds.
        super.setEnabled(newValue);
        for (TrackValueAction action : items) {
            action.setEnabled(newValue);
        }
    }
}
