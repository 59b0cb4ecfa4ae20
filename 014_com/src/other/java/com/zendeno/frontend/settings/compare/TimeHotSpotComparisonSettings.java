/*
 * Fills the hot-spot comparison dialog's scale slot with a time scale group and the "Time
 * Differences" title, and subclasses supply the TimeScaleSettings object through getTimeSettings.
 * Both getHotspotsSettings and getSettings return that same object, so the scale and the hot-spot
 * options are stored together.
 */
package com.zendeno.frontend.settings.compare;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.HotspotsBaseSettings;
import com.zendeno.view.config.difference.TimeScaleSettings;
import com.zendeno.view.config.option.TimeUnit2;

import javax.swing.JPanel;

public abstract class TimeHotSpotComparisonSettings extends HotSpotComparisonSettings {

	private RadioButtonGroup<TimeUnit2> timeScale;

	protected TimeHotSpotComparisonSettings(AnalysisHost owner) {
		super(owner);
	}

  public abstract TimeScaleSettings getTimeSettings();

  @Override
  protected String getDifferencesTitle() {
    return "Time Differences";
  }

	@Override
	protected void loadFromConfig() {
		super.loadFromConfig();
		// Reads the scale after the superclass load. Saving writes the scale first and then runs
		// the superclass save, whose result is returned.
		timeScale.setSelectedItem(getTimeSettings().getScale());
	}

	@Override
	protected boolean saveToConfig() {
		getTimeSettings().setScale(timeScale.getSelectedItem());
		return super.saveToConfig();
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		timeScale = new RadioButtonGroup<TimeUnit2>(TimeUnit2.values());
	}

	@Override
	protected JPanel createScalePanel() {
		// Depends on timeScale having been created in createComponents.
		return createHorizontalPanel("Time Scale", timeScale);
	}

  @Override
  public HotspotsBaseSettings getHotspotsSettings() {
    return getTimeSettings();
  }

  @Override
  public ViewSettingsBase getSettings() {
    return getTimeSettings();
  }
}
