/*
 * Action that turns signature tooltips in the graph view on or off from the state of its own
 * toggle button model. That model has to be installed on the button that fires this action, or
 * actionPerformed reads a selection that never changes.
 */
package com.zendeno.frontend.j.b.c.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.graph.MethodGraphView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class SignatureTooltipsAction extends AbstractAction {
    private MethodGraphView graphView;
    private ButtonModel buttonModel;

    public SignatureTooltipsAction(MethodGraphView graphView) {
        this.graphView = graphView;
        // The model is created once here and handed out by getButtonModel, so every button using
        // it shares one selected state.
        buttonModel = new JToggleButton.ToggleButtonModel();
        putValue(NAME, FrontendMessages.getMessage("show.signature.tooltips.action"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    public ButtonModel getButtonModel() {
        return buttonModel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // When the model belongs to the toggle button that fired, the button has already flipped
        // it, so the selection is passed on as is.
        graphView.setShowSignatureTooltips(buttonModel.isSelected());
    }
}
