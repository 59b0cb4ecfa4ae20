/*
 * Concrete measurement step for telemetry comparisons that stores the checked series under the
 * feed line parameter and maps a comma separated measurements option to series by key.
 * applySettings unchecks every item and then checks each parsed series, so the option value
 * replaces the current selection. An unknown name makes it return false before anything is
 * unchecked, leaving the selection unchanged.
 */
package com.zendeno.frontend.comparison3;

import com.welneria.framework.gui.checkboxtree.SelectableItem;
import com.zendeno.cli.CliOption;
import com.zendeno.core.telemetry.MetricSeries;
import com.zendeno.core.metrics.Series;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.ParameterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Wizard page for selecting the measurements that should be shown in the comparison graph.
 */
public class ComparedMeasurementsPage extends MeasurementSelectionPage {

	private static final String CLASS_NAME = ComparedMeasurementsPage.class.getName();
	public static final String FEED_LINE_TYPES_KEY = "feedLineTypes";
	
	public ComparedMeasurementsPage(ComparisonPage owner) {
		super(owner, CLASS_NAME);
	}

	@Override
	public void addToComparisonInfo(ComparisonInfo info) {
		info.getParameters().put(FEED_LINE_TYPES_KEY, new ParameterValue(null, getSelectedMeasurements()));
	}

	@Override
	public void addCliOptions(List<CliOption> options) {
		// The option's default value lists every available series key joined by commas, e.g.
		// 'a,b'. The help text names only the primary series, which is what parseMeasurements uses
		// when the option is absent.
		StringBuilder defaultValue = new StringBuilder();
		for (MetricSeries test : getMeasurements()) {
			if (defaultValue.length() > 0) {
				defaultValue.append(',');
			}
			defaultValue.append(test.getSeries().getKey());
		}

		options.add(
				new CliOption(MEASUREMENTS_NAME, defaultValue.toString(),
					"Measurements that are shown in the comparison graph. " +
					"Concatenate multiple values with commas. " +
					"The default value is '" +
					getComparisonData().getPrimarySeries().getKey() + "'."));
	}

	@Override
	public boolean applySettings(Properties props) {
		// A missing option yields a list holding just the primary series.
		List<Series> measurements = parseMeasurements(props.getProperty(MEASUREMENTS_NAME, null));
		if (measurements == null) {
			return false;
		}

		for(SelectableItem si: getSelectableMeasurements()){
			si.setChecked(false, false);
		}

		for (Series s : measurements) {
			selectMeasurement(s);
		}
		return true;
	}

	private void selectMeasurement(Series s) {
		for(SelectableItem<MetricSeries> si: getSelectableMeasurements()){
			// Compares by identity, which matches because findMeasurement returns the Series
			// objects taken from these same measurements.
			if(si.getValue().getSeries() == s){
				si.setChecked(true, false);
				break;
			}
		}
	}

	private List<Series> parseMeasurements(String str) {
		List<Series> measurements = new ArrayList<Series>();
		if (str == null) {
			measurements.add(getComparisonData().getPrimarySeries());
		} else {
			// Names are matched exactly as split, without trimming, against each series key.
			String[] names = str.split(",");
			for (String name : names) {
				Series measurement = findMeasurement(name);
				if (measurement == null) {
					System.out.println("Could not find measurement with name \"" + name + "\"");
					return null;
				}
				measurements.add(measurement);
			}
		}
		return measurements;
	}

	private Series findMeasurement(String name) {
		for (MetricSeries s : getMeasurements()) {
			Series s2 = s.getSeries();
			if (s2.getKey().equals(name)) {
				return s2;
			}
		}
		return null;
	}
	
	private List<Series> getSelectedMeasurements() {
		// Unwraps each checked MetricSeries to its Series for the parameter value.
		List<MetricSeries> measurements = SelectableItem.getSelectedValues(getSelectableMeasurements());
		List<Series> series = new ArrayList<Series>(measurements.size());
		for (MetricSeries m : measurements) {
			series.add(m.getSeries());
		}
		return series;
	}
	
}
