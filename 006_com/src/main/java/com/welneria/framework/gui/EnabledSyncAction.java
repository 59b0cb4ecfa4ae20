/*
 * Action built on KeyBindings under the given name whose enabled state follows a MenuToolbarAction
 * through a listener registered at construction.
 */
package com.welneria.framework.gui;

public class EnabledSyncAction extends KeyBindings {

    final MenuToolbarAction menuAction;

    public EnabledSyncAction(MenuToolbarAction menuAction, String name) {
        super(name);
        this.menuAction = menuAction;

        // Only later changes are mirrored; the menu action's current enabled state is not copied
        // here.
        menuAction.addPropertyChangeListener(new EnabledPropertyListener(this, menuAction));

    }
}
