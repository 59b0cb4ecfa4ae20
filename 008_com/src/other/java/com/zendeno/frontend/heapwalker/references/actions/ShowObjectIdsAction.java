/*
 * Toggles whether object ids are shown. A toggle-button model holds the on/off state, and each run
 * copies that state into the reference menu, then posts a snapshot event and clears the shared
 * analysis cache.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.references.ReferenceMenu;
import com.zendeno.model.AnalysisCache;
import com.zendeno.model.SnapshotEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowObjectIdsAction extends AbstractAction
{
    private ReferenceMenu context;
    private ButtonModel model;

    public ShowObjectIdsAction(ReferenceMenu context)
    {
        this.context = context;
        // The model is exposed through getModel so a menu item or button can share it;
        // actionPerformed reads the state from it rather than from the event.
        model = new JToggleButton.ToggleButtonModel();
        putValue(Action.NAME, "Show Object IDs");
        putValue(Action.SMALL_ICON, GuiHelper.emptyIcon);
    }

    public ButtonModel getModel()
    {
        return model;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        boolean selected = model.isSelected();
        context.setAutoUpdate(selected);
        context.getHeapWalker().getHost().post(new SnapshotEvent(this, ""));
        AnalysisCache.getInstance().clear();
    }
}
