/*
 * Menu action that turns signature tooltips in the call graph on or off. It owns a toggle button
 * model that a checkbox-style item can share, and each trigger passes that model's selected state
 * to the view.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.cpu.graph.GraphView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowSignatureTooltipsAction extends AbstractAction {
    private ButtonModel toggleModel;
    private GraphView view;

    public ShowSignatureTooltipsAction(GraphView graphView) {
        view = graphView;
        // The action keeps its own toggle model because the selected state has to live in the
        // model the menu item uses, where actionPerformed then reads it.
        toggleModel = new JToggleButton.ToggleButtonModel();
        putValue("Name", "Show Signature Tooltips");
        putValue("SmallIcon", FrontendApplication.BLANK_ICON);
    }

    public ButtonModel getToggleModel() {
        return toggleModel;
    }

    public void actionPerformed(ActionEvent actionevent) {
        // The model is read when the action fires, so the view gets the state the toggle already
        // has after the click.
        view.setSignatureTooltips(toggleModel.isSelected());
    }

}
