/*
 * Adds a snapshot symbol choice to the shared AbstractSettingsPanel for the telemetry comparison
 * view and marks the view as a comparison. The chart, time-based and snapshot getters all return
 * the one object from the ProfilerConfig singleton's telemetry comparison settings. The superclass
 * options and the symbol are therefore stored together.
 */
package com.zendeno.frontend.settings.compare;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.viewsettings.AbstractSettingsPanel;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.SnapshotSymbolSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.MarkerShape;

import javax.swing.JPanel;

public class TelemetryComparisonSettings extends AbstractSettingsPanel<AnalysisHost> {

  private RadioButtonGroup<MarkerShape> snapshotSymbol;

  public TelemetryComparisonSettings(AnalysisHost owner) {
      super(owner);
      initialize();
  }

	@Override
	protected void loadFromConfig() {
		super.loadFromConfig();
		snapshotSymbol.setSelectedItem(getSnapshotSettings().getSnapshotSymbol());
	}

	@Override
	protected boolean saveToConfig() {
		// The symbol is written before the superclass save runs, and whatever the superclass
		// returns becomes the result.
		getSnapshotSettings().setSnapshotSymbol(snapshotSymbol.getSelectedItem());
		return super.saveToConfig();
	}

	protected SnapshotSymbolSettings getSnapshotSettings() {
		return ProfilerConfig.getInstance().getOptions().getTelemetryComparisonSettings();
	}

	@Override
	protected String getViewName() {
		return "Telemetry comparison";
	}

	@Override
	protected boolean isComparison() {
		return true;
	}

  @Override
  protected void createComponents() {
      super.createComponents();
	  snapshotSymbol = new RadioButtonGroup<MarkerShape>(MarkerShape.values());
  }

	@Override
	protected void addOptions(JPanel panel) {
		super.addOptions(panel);
		// The symbol panel is appended after the options the superclass adds.
		panel.add(createHorizontalPanel("Symbol for Snapshot Points", snapshotSymbol));
	}

	@Override
	protected ChartSettings getChartSettings() {
		return getSnapshotSettings();
	}

	@Override
	protected TimeBasedViewSettings getTimeBasedSettings() {
		return getSnapshotSettings();
	}

}
