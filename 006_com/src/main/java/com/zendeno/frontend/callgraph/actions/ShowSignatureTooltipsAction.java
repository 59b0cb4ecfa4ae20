/*
 * Toggle action whose selected state lives in its own ToggleButtonModel. Each time it fires, it
 * copies that state to the graph panel's setRecordingEnabled.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.callgraph.CallGraphView2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowSignatureTooltipsAction extends AbstractAction {
    private CallGraphView2 graphPanel;

    private ButtonModel toggleModel;

    public ShowSignatureTooltipsAction(CallGraphView2 graphPanel) {
        this.graphPanel = graphPanel;
        // Controls must share this model through getToggleModel, since actionPerformed reads the
        // selection from it and not from the event source.
        toggleModel = new JToggleButton.ToggleButtonModel();
        putValue(NAME, "Show Signature Tooltips");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    public ButtonModel getToggleModel() {
        return toggleModel;
    }

    public void actionPerformed(ActionEvent event) {
        // A Swing toggle button changes its model before firing, so this call reads the new state.
        graphPanel.setRecordingEnabled(toggleModel.isSelected());
    }
}
