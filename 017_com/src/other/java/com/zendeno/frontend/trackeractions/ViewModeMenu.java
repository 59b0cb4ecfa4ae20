/*
 * Menu of radio items for choosing a liveness mode (LIVE, GCED, ALL). Each item's action fires a
 * viewMode property change from the previous mode to its own, then stores it, so the listener
 * passed to the constructor learns of each choice the user makes. selectViewMode sets the mode
 * from code and selects the matching item without firing any event. The menu's enabled state can
 * follow the enabled property of an action group.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.ActionGroup;
import com.commons.base.swing.BasicAction;
import com.zendeno.core.comm.model.LivenessMode;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class ViewModeMenu extends JMenu {
    public static final String VIEW_MODE_PROPERTY = "viewMode";
    private static final String ENABLED_PROPERTY = "enabled";

    private static final Icon liveIcon = FrontendApplication.loadIcon("gcmode_live_16.png");
    private static final Icon liveLargeIcon = FrontendApplication.loadIcon("gcmode_live_24.png");
    private static final Icon gcedIcon = FrontendApplication.loadIcon("gcmode_gced_16.png");
    private static final Icon gcedLargeIcon = FrontendApplication.loadIcon("gcmode_gced_24.png");
    private static final Icon allIcon = FrontendApplication.loadIcon("gcmode_all_16.png");
    private static final Icon allLargeIcon = FrontendApplication.loadIcon("gcmode_all_24.png");

    /**
     * Last chosen or selected mode, used as the old value of the property change. It starts at
     * LIVE to match the item that is selected first.
     */
    private LivenessMode viewMode = LivenessMode.LIVE;
    private boolean initialized = false;

    public ViewModeMenu(ActionGroup container, PropertyChangeListener changeListener) {
        // Must be set before buildItems, which creates the button group and the radio items only
        // when this flag is true.
        initialized = true;
        this.buildItems();
        this.addPropertyChangeListener(changeListener);
        this.bindEnabled(container);
    }

    /**
     * Returns the text of the selected radio item, or an empty string when none is selected.
     */
    public String getSelectedText() {
        Enumeration itemEnum = modeGroup.getElements();

        while(itemEnum.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) itemEnum.nextElement();

            if (item.isSelected()) {
                return item.getText();
            }
        }

        return "";
    }

    /**
     * Returns the index of the item whose action has the given mode, or -1 when none matches;
     * viewMode is stored in either case. Selecting a grouped item deselects the others, and no
     * property change is fired. Every popup component is cast to a menu item carrying a
     * ViewModeAction, so the menu must hold only the items added by buildItems.
     */
    public int selectViewMode(LivenessMode viewMode) {
        this.viewMode = viewMode;
        int itemCount = this.getPopupMenu().getComponentCount();

        for (int i = 0; i < itemCount; i++) {
            JMenuItem item = (JMenuItem) getPopupMenu().getComponent(i);
            ViewModeAction viewModeAction = (ViewModeAction) item.getAction();
            if (viewModeAction.mode == viewMode) {
                item.setSelected(true);
                return i;
            }
        }

        return -1;
    }

    /**
     * A null container leaves the enabled state unmanaged. Otherwise each "enabled" change on the
     * group is copied to this menu, and the listener is never removed.
     */
    public void bindEnabled(ActionGroup container) {
        if (container == null) {
            return;
        }
        container.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(ENABLED_PROPERTY)) {
                    setEnabled((Boolean) evt.getNewValue());
                }
            }
        });
    }

    private ButtonGroup modeGroup;

    private void buildItems() {
        this.setText("Change Liveness Mode");

        // Array order fixes both the item order and the indexes selectViewMode returns, with LIVE
        // at 0.
        ViewModeAction[] actions = {
                new ViewModeAction(LivenessMode.LIVE, liveIcon, liveLargeIcon, new String[] {"Live", "Objects"}),
                new ViewModeAction(LivenessMode.GCED, gcedIcon, gcedLargeIcon, new String[] {"GCed", "Objects"}),
                new ViewModeAction(LivenessMode.ALL, allIcon, allLargeIcon, new String[] {"All", "Objects"}),
        };

        if (initialized) {
            modeGroup = new ButtonGroup();
        }

        for (int i=0; i<actions.length; i++) {
            if (initialized) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(actions[i]);
                add(item);
                modeGroup.add(item);

                // The first item, LIVE, starts selected to match the initial value of viewMode.
                if (i == 0 && initialized) {
                    item.setSelected(true);
                }
            } else {
                add(new JMenuItem(actions[i]));
            }
        }

    }

    private class ViewModeAction extends BasicAction {
        private LivenessMode mode;

        private ViewModeAction(LivenessMode mode, Icon smallIcon, Icon largeIcon,
                               String[] toolbarText)
        {
            putValue(NAME, com.commons.base.text.TextUtils.toDisplayText(mode.getDisplayName()));
            putValue(SMALL_ICON, smallIcon);
            putValue("largeIcon", largeIcon);
            putValue("toolbarText", toolbarText);

            this.mode = mode;
        }

        /**
         * Fires before storing the new mode, so listeners receive the previous mode as the old
         * value. The change is not delivered when old and new are equal, for example when LIVE is
         * chosen again.
         */
        public void actionPerformed(ActionEvent e) {
            ViewModeMenu.this.firePropertyChange(VIEW_MODE_PROPERTY, viewMode, mode);
            viewMode = mode;
        }
    }
}
