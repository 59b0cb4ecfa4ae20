/*
 * Offers the three object scopes (live, garbage-collected, all) as radio items in one button
 * group, with live checked first. Choosing an item makes its action fire a viewMode property
 * change on the menu, carrying the previous and the new scope, to the owner registered in the
 * constructor. selectMode lets other code check an item without firing that event. bindEnabled
 * makes the menu follow the enabled property of a given MenuAction.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.MenuAction;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class LivenessModeMenu extends JMenu {
    public static final String VIEW_MODE_PROPERTY = "viewMode";
    private static final String ENABLED_PROPERTY = "enabled";

    private static final Icon LIVE_ICON_16 = FrontendUtil.loadIcon("gcmode_live_16.png");
    private static final Icon LIVE_ICON_24 = FrontendUtil.loadIcon("gcmode_live_24.png");
    
    private static final Icon GCED_ICON_16 = FrontendUtil.loadIcon("gcmode_gced_16.png");
    private static final Icon GCED_ICON_24 = FrontendUtil.loadIcon("gcmode_gced_24.png"); 
    
    private static final Icon ALL_ICON_16 = FrontendUtil.loadIcon("gcmode_all_16.png");
    private static final Icon ALL_ICON_24 = FrontendUtil.loadIcon("gcmode_all_24.png");
    
    /**
     * Last scope stored by an item or by selectMode; it becomes the old value of the next viewMode
     * event.
     */
    private ObjectScope mode = ObjectScope.LIVE;
    private boolean initialized = false;
    private ButtonGroup modeGroup;

    public LivenessModeMenu(MenuAction table, PropertyChangeListener owner) {
        // Set before buildItems so the items are built as radio buttons inside modeGroup.
        initialized = true;
        buildItems();
        
        addPropertyChangeListener(owner);
        bindEnabled(table);
    }

    /**
     * Returns the text of the checked radio item, which is the capitalized scope label, or an
     * empty string when no item is checked.
     */
    public String getSelectedModeName() {
        Enumeration enumeration = modeGroup.getElements();
        while (enumeration.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) enumeration.nextElement();
            if (item.isSelected())
                return item.getText();
        }
        
        return "";
    }

    /**
     * Stores the scope, checks the matching item and returns its position among the popup's
     * components, or -1 when none matches. With the build order below, ObjectScope.ALL gives 2.
     * setSelected fires no action event, so no viewMode change is sent from here.
     */
    public int selectMode(ObjectScope livenessMode) {
        mode = livenessMode;
        int count = getPopupMenu().getComponentCount();
        for (int i = 0; i < count; i++) {
            JMenuItem component = (JMenuItem) getPopupMenu().getComponent(i);
            if (((LivenessModeAction) component.getAction()).mode == livenessMode) {
                component.setSelected(true);
                return i;
            }
        }
        return -1;
    }

    public void bindEnabled(MenuAction table) {
        if (table == null)
            return;
        // Only the enabled property is mirrored; its new value is cast to Boolean.
        table.addPropertyChangeListener(event -> {
            if (event.getPropertyName().equals(ENABLED_PROPERTY))
                setEnabled((Boolean) event.getNewValue());
        });
    }

    private void buildItems() {
        setText("Change Liveness Mode");
        
        // The array order fixes the indices selectMode returns: LIVE 0, GCED 1, ALL 2.
        LivenessModeAction[] actions = new LivenessModeAction[] {
            new LivenessModeAction(ObjectScope.LIVE, LIVE_ICON_16, LIVE_ICON_24, new String[] { "Live", "Objects"}),
            new LivenessModeAction(ObjectScope.GCED, GCED_ICON_16, GCED_ICON_24, new String[] { "GCed", "Objects"}),
            new LivenessModeAction(ObjectScope.ALL, ALL_ICON_16, ALL_ICON_24, new String[] { "All", "Objects"})
        };
        
        if (initialized)
            modeGroup = new ButtonGroup();
        for (int i = 0; i < actions.length; i++) {
            if (initialized) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(actions[i]);
                add(item);
                modeGroup.add(item);
                // Checking the first item matches the initial LIVE value of mode.
                if (i == 0 && initialized)
                    item.setSelected(true);
            } else {
                add(new JMenuItem(actions[i]));
            }
        }
    }

    private class LivenessModeAction extends ToolbarAction {
        private ObjectScope mode;

        private LivenessModeAction(ObjectScope scope, Icon small, Icon large, String[] toolbarText) {
            // The scope's label, with each word capitalized, becomes the item text that
            // getSelectedModeName later returns.
            putValue(Action.NAME, StringUtils.capitalizeWords(scope.getLabel()));
            putValue(Action.SMALL_ICON, small);
            putValue("largeIcon", large);
            putValue("toolbarText", toolbarText);
            mode = scope;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // the change is announced by the menu, not by this action
            LivenessModeMenu.this.firePropertyChange(VIEW_MODE_PROPERTY, LivenessModeMenu.this.mode, mode);
            // The old value is read before the field is replaced. Component.firePropertyChange
            // drops changes whose old and new values are equal and non-null, so picking the scope
            // that is already active sends nothing.
            LivenessModeMenu.this.mode = mode;
        }
    }
}
