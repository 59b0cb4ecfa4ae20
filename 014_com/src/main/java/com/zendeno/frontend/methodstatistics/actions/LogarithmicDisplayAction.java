/*
 * Switches a distribution graph between linear and logarithmic invocation counts. The action owns
 * a toggle button model that a button can share through getButtonModel, and each firing passes the
 * model's selected state to setDistribution.
 */
package com.zendeno.frontend.methodstatistics.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.methodstatistics.DistributionGraphView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class LogarithmicDisplayAction extends AbstractAction
{
  private DistributionGraphView controller;
  private ButtonModel buttonModel;

  public LogarithmicDisplayAction(DistributionGraphView controller)
  {
    this.controller = controller;
    // The action never changes this model itself; only a toggle button bound to it does.
    this.buttonModel = new JToggleButton.ToggleButtonModel();

    putValue("Name", "Logarithmic Display of Invocation Counts");
    putValue("SmallIcon", IconLoader.LOGARITHMIC_ICON);
  }

  public ButtonModel getButtonModel() {
    return this.buttonModel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The selected state is read at the time the action fires, so true asks for logarithmic
    // display.
    this.controller.setDistribution(this.buttonModel.isSelected());
  }
}
