/*
 * Turns the display of object ids in a references view on or off. Each click reads the toggle
 * model's selected state and pushes it into the view. It then tells the heap walker that settings
 * changed and saves the configuration asynchronously.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SettingsChangeEvent;

import java.awt.event.ActionEvent;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowObjectIdsAction extends ToolbarAction
{
    private AbstractReferencesView context;
    private ButtonModel toggleModel;

    public ShowObjectIdsAction(AbstractReferencesView context)
    {
        this.context = context;
        // The model is exposed through getToggleModel so a button or menu item can share it. This
        // action only reads its state and never sets it.
        this.toggleModel = new JToggleButton.ToggleButtonModel();

        setName4(HeapWalkerMessages.getString("show.object.ids.action"));
        putValue(SMALL_ICON, Resources.EMPTY_ICON);
    }

    public ButtonModel getToggleModel()
    {
        return toggleModel;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // A Swing toggle button updates its model's selected state before it fires the action, so
        // the value read here is already the new one.
        boolean showObjectIds = toggleModel.isSelected();
        context.setShowObjectIds(showObjectIds);
        context.getSession().getHeapWalker().fireSettingsChanged(new SettingsChangeEvent(this, ""));
        // Saving happens after the change event, so listeners see the new setting before it is
        // written.
        ConfigManager.getInstance().saveAsync();
    }
}
