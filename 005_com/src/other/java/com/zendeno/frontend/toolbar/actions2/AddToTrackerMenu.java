/*
 * Toolbar menu that groups AddToTrackerAction items under one localized entry with icons and a
 * tooltip naming the selected object. It keeps the item list, builds a JMenu from it whenever
 * createMenu is called and passes every enable or disable on to all items. It starts disabled.
 */
package com.zendeno.frontend.toolbar.actions2;

import com.welneria.framework.gui.ToolbarMenuAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * Menu for adding a type to the tracker
 */
public class AddToTrackerMenu extends ToolbarMenuAction {

    /**
     * The icons are loaded once per class and shared by all instances.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon( "add_to_tracker_16.png" );
    private static final Icon largeIcon = DialogUtil.loadIcon( "add_to_tracker_24.png" );

    private List<AddToTrackerAction> items;

    public AddToTrackerMenu( List<AddToTrackerAction> items, String selectedName ) {
        this.items = items;
        // createMenu reads items, so items must be assigned before this call.
        addMenu( createMenu(), 0 );

        setName4( ProbeMessages.getString( "add.to.tracker.action" ));
        putValue( Action.SHORT_DESCRIPTION, ProbeMessages.getString( "add.selected.0.to.tracker.description", new Object[]{ selectedName }));

        putValue( SMALL_ICON, smallIcon );
        putValue( "largeIcon", largeIcon );

        setToolbarText( ProbeMessages.getString( "add.to.tracker.toolbar" ));

        // Disabling here also disables every item through the override of setEnabled.
        setEnabled( false );
    }

    public List<AddToTrackerAction> getItems() {
        return items;
    }

    /**
     * Creates the menu holding the tracker actions.
     * @return the menu
     */
    public JMenu createMenu() {
        // Each call builds a new menu around the same action objects, so a submenu taken by
        // EventToolbar stays in step with this menu's enabled state.
        JMenu menu = new Menu( ProbeMessages.getString( "add.to.tracker.action" ));
        menu.setIcon( smallIcon );
        for( AddToTrackerAction item : items ) {
            menu.add( item );
        }
        return menu;
    }

    @Override
    protected boolean isSplitButton() {
        return false;
    }

    @Override
    public void setEnabled( boolean enabled ) {
        // Every item gets the menu's state, so no item can run while the menu is disabled; with an
        // empty list only the menu changes.
        super.setEnabled( enabled );
        for( AddToTrackerAction item : items ) {
            item.setEnabled( enabled );
        }
    }

}
