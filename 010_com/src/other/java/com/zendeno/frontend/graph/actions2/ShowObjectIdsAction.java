/*
 * Toolbar action that toggles whether the graph view shows object ids. The toggle state lives in
 * its own button model, which a toggle button can share through getToggleModel. On each run the
 * state is pushed to the host. The graph model then fires an update so the graph reflects the
 * change, and the global settings are stored.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.common.GlobalSettings;
import com.zendeno.common.UpdateEvent;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;

import java.awt.event.ActionEvent;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

/**
 * Action that allows to toggle the display of object ids.
 */
@SuppressWarnings("serial")
public class ShowObjectIdsAction extends ToolbarAction
{
    private GraphView host;
    private ButtonModel toggleModel;

    public ShowObjectIdsAction(GraphView host)
    {
        this.host = host;
        toggleModel = new JToggleButton.ToggleButtonModel();
        setActionName(HeapWalkerMessages.getString("show.object.ids.action"));
    }

    public ButtonModel getToggleModel()
    {
        return toggleModel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        boolean flag = toggleModel.isSelected();
        host.setShowObjectIds(flag);
        host.getGraphComponent().getModel().fireUpdate(new UpdateEvent(this, ""));
        GlobalSettings.getInstance().store();
    }
}
