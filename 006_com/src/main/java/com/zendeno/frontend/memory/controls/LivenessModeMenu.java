/*
 * Menu that lets the user pick a liveness mode, with one item each for LIVE, GCED and ALL, in that
 * order. Each item uses a LivenessModeItemAction. When the user picks an item, the action fires
 * VIEW_MODE_PROPERTY to the listener passed to the constructor and stores the mode in the shared
 * mode field. setMode selects an item from code, and bindToButton mirrors a toolbar button's
 * enabled state onto the menu.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.MenuToolbarAction;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.FrontendUtil;

import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * A menu for switching between garbage collector modes for the recorded
 * objects view.
 */

public class LivenessModeMenu extends JMenu {

    /**
     * Name of the property change that carries the old and new LivenessMode. RecordedObjectsView
     * dispatches on this name.
     */
    public static final String VIEW_MODE_PROPERTY = "viewMode";

    private static final String ENABLED_PROPERTY = "enabled";
    private static final Icon LIVE_ICON_16 = FrontendUtil.loadImage("gcmode_live_16.png"),
            LIVE_ICON_24 = FrontendUtil.loadImage("gcmode_live_24.png"),
            GCED_ICON_16 = FrontendUtil.loadImage("gcmode_gced_16.png"),
            GCED_ICON_24 = FrontendUtil.loadImage("gcmode_gced_24.png"),
            ALL_ICON_16 = FrontendUtil.loadImage("gcmode_all_16.png"),
            ALL_ICON_24 = FrontendUtil.loadImage("gcmode_all_24.png");

    /**
     * Shared with LivenessModeItemAction, which reads this field as the old value and then
     * overwrites it. It starts at LIVE to match the first item, which is preselected.
     */
    LivenessMode mode = LivenessMode.LIVE;
    /**
     * Chooses what buildItems creates: radio items in one ButtonGroup, or plain menu items.
     */
    private boolean initializing = false;
    private ButtonGroup modeGroup;

    public LivenessModeMenu(MenuToolbarAction button, PropertyChangeListener listener) {
        // Must be set before buildItems. Otherwise modeGroup stays null, plain items are built,
        // and getSelectedModeName fails on the null group.
        initializing = true;
        buildItems();
        // The listener is added after the items are built. Building the items fires no mode
        // change, so the listener sees only later selections.
        addPropertyChangeListener(listener);
        // A null button is allowed; RecordedObjectsView passes null for the menu inside its
        // toolbar button.
        bindToButton(button);
    }

    /**
     * Returns the text of the selected radio item, such as the capitalized label of GCED. It
     * returns an empty string if no item in the group is selected.
     */
    public String getSelectedModeName() {
        Enumeration e = modeGroup.getElements();
        while (e.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.nextElement();
            if (item.isSelected()) {
                return item.getText();
            }
        }
        return "";
    }

    /**
     * Switch the menu to a different mode and select the matching item.
     *
     * @param mode the new liveness mode
     * @return the index of the selected item, or -1 if no item matches
     */
    public int setMode(LivenessMode mode) {
        // The mode is stored even when no item matches, in which case the method returns -1.
        this.mode = mode;
        // Every popup component is expected to be a JMenuItem backed by a LivenessModeItemAction.
        // A separator or any other component would make the casts fail. Because of the build
        // order, setMode(GCED) returns 1 and setMode(ALL) returns 2.
        for (int i = 0, length = getPopupMenu().getComponentCount(); i < length; i++) {
            JMenuItem component = (JMenuItem) getPopupMenu().getComponent(i);
            LivenessModeItemAction action = (LivenessModeItemAction) component.getAction();
            if (action.mode == mode) {
                // Selecting a radio item in the group deselects the others. It fires no action
                // event, so setMode does not lead to another VIEW_MODE_PROPERTY event.
                component.setSelected(true);
                return i;
            }
        }
        return -1;
    }

    public void bindToButton(MenuToolbarAction button) {
        // Without a button, the menu's enabled state is left to its owner.
        if (button == null) return;
        button.addPropertyChangeListener(new LivenessModeListener(this));
    }

    /**
     * Notifies the listeners of this menu that the liveness mode has changed.
     */
    void fireModeChange(LivenessMode oldMode, LivenessMode newMode) {
        // Listeners added with addPropertyChangeListener receive this. Nothing is delivered when
        // the old and new modes are the same non-null value, so picking the current mode again
        // notifies no one.
        firePropertyChange(VIEW_MODE_PROPERTY, oldMode, newMode);
    }

    private void buildItems() {
        setText("Change Liveness Mode");
        LivenessModeItemAction[] actions = {
                new LivenessModeItemAction(this, LivenessMode.LIVE, LIVE_ICON_16, LIVE_ICON_24, new String[]{"Live", "Objects"}),
                new LivenessModeItemAction(this, LivenessMode.GCED, GCED_ICON_16, GCED_ICON_24, new String[]{"GCed", "Objects"}),
                new LivenessModeItemAction(this, LivenessMode.ALL, ALL_ICON_16, ALL_ICON_24, new String[]{"All", "Objects"})
        };

        // The group makes the three radio items mutually exclusive.
        if (initializing) modeGroup = new ButtonGroup();
        for (int i = 0; i < actions.length; i++) {
            if (initializing) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(actions[i]);
                add(item);
                modeGroup.add(item);
                // LIVE is preselected so the menu agrees with the initial value of mode.
                if (i == 0 && initializing) {
                    item.setSelected(true);
                }
            } else {
                // Plain items belong to no group and show no selection, so getSelectedModeName
                // cannot be used on this path.
                add(new JMenuItem(actions[i]));
            }
        }
    }
}
