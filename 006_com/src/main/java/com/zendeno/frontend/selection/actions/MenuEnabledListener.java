/*
 * Keeps a UseClassObjectsAction's menu items in step when the action is disabled: it puts the
 * action back into class-object mode and rewrites the text of its menu items.
 */
package com.zendeno.frontend.selection.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.JMenuItem;

class MenuEnabledListener implements PropertyChangeListener
{
    final UseClassObjectsAction owner;

    MenuEnabledListener(UseClassObjectsAction owner)
    {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // when the action gets disabled, fall back to the class objects mode
        if (evt.getPropertyName().equals("enabled")
                && !owner.isEnabled())
        {
            owner.setUseInstances(false);
            // Menu item text is set apart from the action name, so each stored item must be
            // rewritten after the mode changes.
            for (Iterator iterator = owner.menuItems.iterator(); iterator.hasNext();)
            {
                JMenuItem item = (JMenuItem) iterator.next();
                owner.updateMenuItemText(item);
            }
        }
    }
}
