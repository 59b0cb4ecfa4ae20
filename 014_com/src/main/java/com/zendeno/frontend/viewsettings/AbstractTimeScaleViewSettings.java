/*
 * Base dialog for views whose only common option is a TimeUnit2 time scale. Subclasses supply the
 * TimeScaleSettings through getConf, and getSettings returns the same object. createButtons
 * creates the radio group, buildLayout adds it, and loadFromConfig and saveToConfig move the value
 * between the group and getConf.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.TimeScaleSettings;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.TimeUnit2;

public abstract class AbstractTimeScaleViewSettings extends NoticeComponent<SessionFrame> {
  private RadioButtonGroup<TimeUnit2> timeScaleSelector;

  public AbstractTimeScaleViewSettings(SessionFrame frame) {
    super(frame);
    // Extra buttons are turned off before setupDialog builds the dialog.
    setShowExtraButtons(false);
    setupDialog();
  }

  public abstract TimeScaleSettings getConf();

  protected void loadFromConfig() {
    timeScaleSelector.setSelectedValue(getConf().getTimeScale());
  }

  protected boolean saveToConfig() {
    getConf().setTimeScale(timeScaleSelector.getSelectedValue());
    // Saving cannot fail here. Subclasses can chain further checks onto this result.
    return true;
  }

  protected void createButtons() {
    super.createButtons();
    timeScaleSelector = new RadioButtonGroup<TimeUnit2>(TimeUnit2.values());
  }

  protected void buildLayout() {
    super.buildLayout();
    getMainPanel().add(createHorizontalPanel("Time Scale", timeScaleSelector), "growx");
  }

  public ViewSettingsBase getSettings() {
    return getConf();
  }
}
