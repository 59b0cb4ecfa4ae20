/*
 * Abstract base for hot spot comparison settings dialogs that show time differences, adding a
 * radio group for the time unit used to scale them. Subclasses supply the comparison through
 * getTimeDifferenceModel. The scale is loaded from that model, written back to it before the
 * superclass applies its changes, and shown as the dialog's scale panel.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;
import com.zendeno.chart.options.TimeUnit2;

import javax.swing.JPanel;

public abstract class TimeDifferenceSettings extends HotSpotComparisonSettingsBase
{
  private RadioButtonGroup scaleBox;

  protected TimeDifferenceSettings(SnapshotComparisonFrame owner)
  {
    super(owner);
  }

  /**
   * Every model access in this class goes through this hook, so it must return the comparison
   * whose scale the dialog edits.
   */
  public abstract HotSpotComparison getTimeDifferenceModel();

  @Override
  protected String getMeasureLabel()
  {
    return "Time Differences";
  }

  @Override
  protected void loadFromModel()
  {
    super.loadFromModel();
    scaleBox.setSelectedValue(getTimeDifferenceModel().getScale());
  }

  @Override
  protected boolean applyChanges()
  {
    // The cast is valid because the group is built from TimeUnit2.values().
    getTimeDifferenceModel().setScale((TimeUnit2) scaleBox.getSelectedValue());
    return super.applyChanges();
  }

  @Override
  protected void createButtons()
  {
    super.createButtons();
    // Offers every TimeUnit2 constant, so any scale stored in the model can be selected in
    // loadFromModel.
    scaleBox = new RadioButtonGroup(TimeUnit2.values());
  }

  @Override
  protected JPanel createScalePanel()
  {
    return createSection("Time Scale", scaleBox);
  }

  @Override
  public HotSpotComparison getModel()
  {
    return getTimeDifferenceModel();
  }

  @Override
  public ViewBase onShown()
  {
    return getTimeDifferenceModel();
  }
}
