/*
 * Toggle action for signature tooltips that owns a toggle-button model, so every button given that
 * model shares one selected state. When fired, it passes the model's current selected flag to the
 * controller's setGraphEnabled.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.callgraph.CallGraphController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowSignatureTooltipsAction extends AbstractAction {
    private CallGraphController graph;
    private ButtonModel model;

    public ShowSignatureTooltipsAction(CallGraphController graph) {
        this.graph = graph;
        // The model is created once per action and exposed through getModel. A button must be
        // given it with setModel, as the view menu does, because a button built from this action
        // alone keeps its own default model.
        model = new JToggleButton.ToggleButtonModel();
        putValue(NAME, "Show Signature Tooltips");
        putValue(SMALL_ICON, FrontendApplication.spacerIcon16);
    }

    public ButtonModel getModel() {
        return model;
    }

    public void actionPerformed(ActionEvent e) {
        graph.setGraphEnabled(model.isSelected());
    }
}
