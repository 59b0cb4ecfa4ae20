/*
 * Checkbox-style action that keeps its own toggle-button model; when fired, it passes the model's
 * selected state to CpuLoadPanel.setSignatureTooltips.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.views.cpu.callgraph.CpuLoadPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class SignatureTooltipsAction extends AbstractAction {

  private ButtonModel model;
  private CpuLoadPanel controller;

  public SignatureTooltipsAction(CpuLoadPanel controller) {
    this.controller = controller;
    // The on/off state lives in this model. A button must be built on getModel() so that a click
    // flips the state before actionPerformed reads it.
    model = new JToggleButton.ToggleButtonModel();
    putValue(Action.NAME, "Show Signature Tooltips");
    putValue(Action.SMALL_ICON, GuiHelper.emptyIcon);
  }

  public ButtonModel getModel() {
    return model;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    controller.setSignatureTooltips(model.isSelected());
  }
}
