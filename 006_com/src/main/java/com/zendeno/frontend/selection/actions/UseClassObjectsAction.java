/*
 * Toolbar action that runs one of the owner's two selection actions, picked by a mode flag:
 * outgoing in class-object mode, incoming in instances mode. It runs under the owner's session
 * lock, then sets the current view model as pending on the session. The action name and menu item
 * text follow the mode, and a MenuEnabledListener sets the mode back to class objects when the
 * action is disabled.
 */
package com.zendeno.frontend.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.platform.WeakHashSet;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

public class UseClassObjectsAction extends ToolbarAction
{
    private AbstractReferenceView owner;
    private boolean useInstances;
    /**
     * Package-visible so MenuEnabledListener can rewrite each created menu item.
     */
    WeakHashSet menuItems = new WeakHashSet();

    public UseClassObjectsAction(AbstractReferenceView owner)
    {
        this.owner = owner;
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        // Sets the first name, since NAME is only ever set by setUseInstances.
        setUseInstances(false);

        addPropertyChangeListener(new MenuEnabledListener(this));
    }

    public void actionPerformed(ActionEvent e)
    {
        // Holding the session lock keeps the delegate's request and the pending view model
        // together against other code that locks the same session.
        synchronized (owner.getSession())
        {
            // A new event with this action as source is passed on in place of the incoming one.
            ActionEvent incomingAction = new ActionEvent(this, 0, null);
            getActiveAction().actionPerformed(incomingAction);

            owner.getSession().setPendingAction(owner.getContext().getView().getCurrentViewModel());
        }

    }

    private SelectionAction getActiveAction()
    {
        if (useInstances)
        {
            return owner.getIncomingAction();
        }
        else
        {
            return owner.getOutgoingAction();
        }
    }

    public void setUseInstances(boolean b)
    {
        this.useInstances = b;
        // Only the action name changes here; menu item text is rewritten on its own by
        // updateMenuItemText.
        if (b)
        {
            putValue(NAME, "Use Instances of Selected java.lang.Class Objects");
        }
        else
        {
            putValue(NAME, "Use Selected java.lang.Class Objects");
        }
    }


    public JMenuItem createMenuEntry()
    {
        // JMenuItem(Action) takes the action's name and icon, so the text and icon are overridden
        // right after.
        JMenuItem mi = new JMenuItem(this);
        updateMenuItemText(mi);
        mi.setIcon(null);

        menuItems.add(mi);
        return mi;
    }

    void updateMenuItemText(JMenuItem item)
    {
        item.setText(useInstances ? "Instances of Selected java.lang.Class Objects"
                                  : "Selected java.lang.Class Objects");
    }
}
