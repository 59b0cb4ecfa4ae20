/*
 * Toolbar action for adding to a list editor panel. Its name comes from the item label, its
 * tooltip from the panel's add description, and its accelerator from the shared add key. Firing it
 * calls triggerAdd, which opens the add menu or adds directly.
 */
package com.welneria.framework.gui.list.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.list.ListEditorPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public
class AddAction
extends PanelAction<ListEditorPanel>
{
    public static final KeyStroke addKey =
        KeyBindings.ADD_KEY;

    public AddAction(ListEditorPanel panel, String itemLabel) {
        super(panel);
        putValue(Action.NAME, "Add " + itemLabel);
        // getAddDescription is called during the panel's own construction, so an override must not
        // need subclass fields.
        putValue(Action.SHORT_DESCRIPTION, panel.getAddDescription());
        putValue(Action.SMALL_ICON, IconLoader.addIcon);
        putValue(Action.ACCELERATOR_KEY, addKey);
    }

    public
    void actionPerformed(ActionEvent e) {
        getPanel().triggerAdd();
    }
}
