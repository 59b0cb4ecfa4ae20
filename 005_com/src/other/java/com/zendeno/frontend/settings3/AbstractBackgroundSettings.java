/*
 * Abstract axis settings dialog that adds a background type radio group. Its BackgroundSettings
 * model comes from the subclass and also serves as the timeline and general view settings. onShow
 * loads the superclass values before selecting the stored background. shouldShow saves the
 * background before returning the superclass result.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.views.options.BackgroundType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

public abstract class AbstractBackgroundSettings extends AxisSettingsPanel<FrontendContext> {
  private EnumRadioButtonGroup<BackgroundType> backgroundSelector;

  protected AbstractBackgroundSettings(FrontendContext f) {
    super(f);
  }

  public abstract BackgroundSettings getBackgroundSettings();

  @Override
  protected void onShow() {
    super.onShow();
    BackgroundSettings backgroundModel = getBackgroundSettings();
    backgroundSelector.setSelectedValue(backgroundModel.getBackground());
  }

  @Override
  protected boolean shouldShow() {
    BackgroundSettings backgroundModel = getBackgroundSettings();
    // Stored before the superclass check, so the model takes the new background even if
    // super.shouldShow returns false.
    backgroundModel.setBackground(backgroundSelector.getSelectedValue());
    return super.shouldShow();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    backgroundSelector = new EnumRadioButtonGroup<>(BackgroundType.values());
  }

  @Override
  protected void addExtraSettings(JPanel content) {
    // This override does not call super.addExtraSettings, unlike the one in VmTelemetrySettings,
    // so the background row is the only thing it adds.
    content.add(ComponentFactory.createHorizontalFieldPanel(FrontendMessages.getMessage("background.title"), backgroundSelector));
  }

  @Override
  public TimelineViewSettings getTimelineSettings() {
    return getBackgroundSettings();
  }

  @Override
  public ViewSettings getSettings() {
    return getBackgroundSettings();
  }
}
