/*
 * Concrete measurement page that stores the ticked measurements' series under "feedLineTypes" and
 * maps a "measurements" command-line option to ticks. The option value is a comma-separated list
 * of series keys; each name is resolved against every measurement of the metric, and the resolved
 * series are ticked by identity. A missing option stands for the metric's own series, and any
 * unknown name makes applyOptions fail.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.statistics.Measurement;
import com.zendeno.core.statistics.telemetry.Series;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.cli.CliOption;
import com.sylanex.ui.widgets.checklist.CheckBoxListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Component for configuring the selected measurements for the statistics
 * comparison.
 */
public class MeasurementComparison extends AbstractMeasurementComparison
{
	private static final String CLASS_NAME = MeasurementComparison.class.getName();
	public static final String FEED_LINE_TYPES = "feedLineTypes";

	public MeasurementComparison(AbstractStatisticsComparison parent)
	{
		super(parent, CLASS_NAME);
	}

	@Override
	public void addSettings(ComparisonInfo info)
	{
		// The entry holds series objects, not measurements, in the order of the ticked items.
		info.getEntries().put(FEED_LINE_TYPES, new ComparisonEntry(null, getSelectedMeasurements()));
	}

	@Override
	public void addOptions(List<CliOption> options)
	{
		// Lists every valid key for the option help; keys a, b and c give "a,b,c".
		StringBuilder names = new StringBuilder();
		Iterable<Measurement> entries = getMeasurementEntries();
		for (Measurement entry : entries)
		{
			if (names.length() > 0)
				names.append(',');
			names.append(entry.getSeries().getKey());
		}

		options.add(new CliOption("measurements", names.toString(),
				"Measurements that are shown in the comparison graph. Concatenate multiple values with commas. " +
				"The default value is '" + getTelemetry().getSeries().getKey() + "'."));
	}

	@Override
	public boolean applyOptions(Properties options)
	{
		// An absent property arrives as null, which parseMeasurements turns into the default
		// series.
		List<?> measurements = parseMeasurements(options.getProperty("measurements", null));
		if (measurements == null)
			return false;

		// Items are only ticked here, never unticked, so ticks already present stay.
		for (Iterator<?> i = measurements.iterator(); i.hasNext();)
		{
			Series series = (Series) i.next();
			selectMeasurement(series);
		}
		return true;
	}

	private void selectMeasurement(Series series)
	{
		for (CheckBoxListItem<Measurement> item : getMeasurementItems())
		{
			Measurement entry = (Measurement) item.getObject();
			// Identity comparison holds because findMeasurement returns series taken from the same
			// measurements the items wrap.
			if (entry.getSeries() == series)
			{
				item.setSelected(true, false);
				return;
			}
		}
	}

	private List<Series> parseMeasurements(String measurementNames)
	{
		List<Series> measurements = new ArrayList<Series>();
		if (measurementNames == null)
		{
			measurements.add(getTelemetry().getSeries());
			return measurements;
		}
		// Names are not trimmed, so "a, b" looks up " b" and fails unless a key has that leading
		// space.
		String[] names = measurementNames.split(",");
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			Series series = findMeasurement(name);
			if (series == null)
			{
				// One unknown name prints a message and returns null, so none of the requested
				// names are applied.
				System.out.println("Could not find measurement with name \"" + name + "\"");
				return null;
			}
			measurements.add(series);
		}
		return measurements;
	}

	private Series findMeasurement(String name)
	{
		Iterable<Measurement> entries = getMeasurementEntries();
		for (Measurement entry : entries)
		{
			Series series = entry.getSeries();
			if (series.getKey().equals(name))
			{
				return series;
			}
		}
		return null;
	}

	private List<Series> getSelectedMeasurements()
	{
		List<?> items = CheckBoxListItem.getSelectedObjects(getMeasurementItems());
		// Pre-sized to the number of ticked items.
		List<Series> entries =  new ArrayList<Series>(items.size());
		for (Iterator<?> i = items.iterator(); i.hasNext();)
		{
			Measurement entry = (Measurement) i.next();
			entries.add(entry.getSeries());
		}
		return entries;
	}

}
