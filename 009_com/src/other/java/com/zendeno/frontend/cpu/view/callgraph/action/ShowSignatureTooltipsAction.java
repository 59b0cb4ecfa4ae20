/*
 * Defines a toggle action whose on or off state lives in its own toggle button model. Each time it
 * fires, it passes that model's selected state to the call graph view. A button must use
 * getToggleModel for clicks to change the state that is sent.
 */
package com.zendeno.frontend.cpu.view.callgraph.action;

import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowSignatureTooltipsAction extends AbstractAction
{
    private CallGraphView owner;
    private ButtonModel toggleModel;

    public ShowSignatureTooltipsAction(CallGraphView owner)
    {
        this.owner = owner;
        toggleModel = new JToggleButton.ToggleButtonModel();

        putValue(NAME, CpuMessages.getString("show.signature.tooltips.action")); 
        putValue(SMALL_ICON, Resources.SIGNATURE_TOOLTIPS_ICON);
    }

    public ButtonModel getToggleModel()
    {
        return toggleModel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The selection is read when the action fires. A model that no button shares stays
        // unselected, so false would be sent.
        owner.setSignatureTooltipsShown(toggleModel.isSelected());
    }
}
