/*
 * Toggle action that passes the selected state of its own button model to setDataVisible on the
 * call-graph view. getButtonModel exposes that model so a toggle button can share it with the
 * action.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowSignatureTooltipsAction extends AbstractAction {

    private CallGraphView graph;
    /**
     * The action owns this model; a button shares it through getButtonModel, so the state read
     * here is the button's.
     */
    private ButtonModel buttonModel;

    public ShowSignatureTooltipsAction(CallGraphView graph) {
        this.graph = graph;
        buttonModel = new JToggleButton.ToggleButtonModel();

        putValue(Action.NAME, CpuMessages.getString("show.signature.tooltips.action"));
        putValue(Action.SMALL_ICON, Dialogs.tooltipIcon);
    }

    public ButtonModel getButtonModel() {
        return buttonModel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reads the selection when the action fires, so the view follows the button's state after
        // the click.
        graph.setDataVisible(buttonModel.isSelected());
    }

}
