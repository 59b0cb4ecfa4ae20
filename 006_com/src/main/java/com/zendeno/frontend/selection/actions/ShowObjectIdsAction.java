/*
 * Toggle action that turns object-id display on the owning reference view on or off. On each
 * action it reads the toggle model, applies the state to the owner, pushes a snapshot update to
 * the view, and saves the configuration defaults.
 */
package com.zendeno.frontend.selection.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ItemEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowObjectIdsAction extends AbstractAction
{
    private AbstractReferenceView owner;
    private ButtonModel model;

    public ShowObjectIdsAction(AbstractReferenceView owner)
    {
        this.owner = owner;
        // The action owns its toggle model so a button or menu item can share it through getModel.
        model = new JToggleButton.ToggleButtonModel();
        putValue(NAME, "Show Object IDs");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    public ButtonModel getModel()
    {
        return model;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The model holds the on/off state; this action reads it but never flips it.
        boolean objectIds = model.isSelected();
        owner.setActive(objectIds);
        owner.getContext().getView().applySnapshotUpdate(new ItemEvent(this, ""));
        ConfigStore.getInstance().saveDefault();
    }
}
