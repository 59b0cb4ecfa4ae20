/*
 * Abstract dialog that ties four controls to one TimeViewSettings model supplied by the subclass.
 * createComponents builds the call-tree checkboxes, a time-scale radio group, a threshold panel
 * and a percentage-base radio group. layoutComponents adds them to the content panel, leaving out
 * the time scale or the threshold when the subclass hooks return false. onShow copies the model
 * into the controls and shouldShow writes them back, so both need createComponents to have run
 * first. A threshold change that alters the tree structure sets the flag inherited from
 * ConfigurableViewPanel.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.display.units.PercentageBase;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

public abstract class BaseSettingsPanel extends ConfigurableViewPanel {
  private CallTreeSettings callTreeOptions;
  private EnumRadioButtonGroup<TimeScale> timeScaleSelector;
  private ThresholdPanel thresholdPanel;
  private EnumRadioButtonGroup<PercentageBase> percentageSelector;

  protected BaseSettingsPanel(FrontendContext f) {
    super(f);
    setScrollable(false);
  }

  @Override
  public ViewSettings getSettings() {
    return getTimeViewSettings();
  }

  @Override
  protected void onShow() {
    TimeViewSettings callTree = getTimeViewSettings();
    callTreeOptions.loadSettings();
    timeScaleSelector.setSelectedValue((TimeScale) callTree.getTimeScale());
    thresholdPanel.loadValues();
    percentageSelector.setSelectedValue(callTree.getPercentageBase());
  }

  @Override
  protected boolean shouldShow() {
    // Values are written in control order. If the threshold text does not parse, the call-tree
    // options and the time scale are already saved, the percentage base is not, and false is
    // returned.
    TimeViewSettings callTree = getTimeViewSettings();
    callTreeOptions.saveSettings();
    callTree.setTimeScale(timeScaleSelector.getSelectedValue());
    switch (thresholdPanel.applyValues()) {
      case ERROR:
        return false;
      // There is no break, but this is the last case, so control continues to the percentage base
      // step; a plain OK result also reaches that step.
      case OK_TREE_STRUCTURE_AFFECTED:
        setVisibleFlag(true);
    }
    callTree.setPercentageBase(percentageSelector.getSelectedValue());
    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // Suppliers are passed instead of values, so the child panels look up the current settings and
    // session config each time they load or save.
    callTreeOptions = new CallTreeSettings(this::getTimeViewSettings, getFrontend()::getSessionConf, isTimeShown(), isSelfTimeShown());
    timeScaleSelector = new EnumRadioButtonGroup<>(TimeScale.values());
    thresholdPanel = new ThresholdPanel(this::getTimeViewSettings);
    percentageSelector = new EnumRadioButtonGroup<>(PercentageBase.values());
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    JPanel content = getContentPanel();
    content.add(callTreeOptions);
    if (isTimeShown()) {
      content.add(ComponentFactory.createHorizontalFieldPanel(FrontendMessages.getMessage("time.scale.title"), timeScaleSelector));
    }
    if (isThresholdShown()) {
      content.add(thresholdPanel);
    }
    content.add(ComponentFactory.createHorizontalFieldPanel(FrontendMessages.getMessage("percentage.calculation.title"), percentageSelector));
  }

  protected abstract TimeViewSettings getTimeViewSettings();

  protected abstract boolean isSelfTimeShown();

  protected abstract boolean isThresholdShown();

  /**
   * Defaults to true. An override returning false drops the time-scale row here and the time and
   * average checkboxes in CallTreeSettings.
   */
  protected boolean isTimeShown() {
    return true;
  }
}
