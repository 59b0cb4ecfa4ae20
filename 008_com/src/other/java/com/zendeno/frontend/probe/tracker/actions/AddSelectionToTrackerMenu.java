/*
 * Menu action that groups a list of AddToTrackerAction items under one submenu, with its own name,
 * tooltip, icons and two-line toolbar text. Enabling or disabling the menu passes the same state
 * to every contained action, and the menu and its actions start out disabled.
 */
package com.zendeno.frontend.probe.tracker.actions;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.frontend.GuiHelper;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

public class AddSelectionToTrackerMenu extends MenuAction {
    private static final Icon SMALL_ICON = GuiHelper.loadIcon("add_to_tracker_16.png");
    private static final Icon LARGE_ICON = GuiHelper.loadIcon("add_to_tracker_24.png");

    private List<AddToTrackerAction> actions;

    public AddSelectionToTrackerMenu(List<AddToTrackerAction> actions, String name) {
        // The list must be stored before createMenu and setEnabled below run, because both iterate
        // over it.
        this.actions = actions;
        setSubElements(createMenu(), 0);
        putValue(Action.NAME, "Add Selection To Tracker");
        putValue(Action.SHORT_DESCRIPTION, "Add the selected " + name + " to the tracker");
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", new String[] {"Add To", "Tracker"});
        setEnabled(false);
    }

    /**
     * Returns the actions shown in the menu.
     *
     * @return the actions for the tracked values
     */
    public List<AddToTrackerAction> getTrackedValues() {
        // Returns the same list that was passed to the constructor, not a copy.
        return actions;
    }

    public JMenu createMenu() {
        JMenu menu = new MenuAction.SubMenu("Add Selection To Tracker");
        menu.setIcon(SMALL_ICON);
        for (AddToTrackerAction action : actions)
            menu.add(action);
        return menu;
    }

    @Override
    protected boolean isAutoEnabled() {
        return false;
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        for (AddToTrackerAction action : actions)
            action.setEnabled(flag);
    }
}
