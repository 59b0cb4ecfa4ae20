/*
 * Wizard page on which the user ticks which measurements of a statistics metric go into a
 * comparison. createComponents builds the checkbox list and loads the metric for the parent
 * comparison's statistics type; setTelemetry fills the list with every measurement and pre-ticks
 * the one for the metric's own series. Subclasses turn the ticks into settings and command-line
 * options through the protected getters. Unless the page is limited, its validator rejects an
 * empty selection.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.MultiLineLabel;
import com.sylanex.ui.widgets.checklist.CheckBoxList;
import com.sylanex.ui.widgets.checklist.CheckBoxListItem;
import com.sylanex.ui.wizard.PageValidator;
import com.sylanex.ui.wizard.WizardFinisher;
import com.zendeno.core.statistics.Measurement;
import com.zendeno.core.statistics.StatisticsRegistry;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.cli.CliOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Component for configuring the selected measurements for the statistics
 * comparison.
 */
public abstract class AbstractMeasurementComparison extends ComparisonPage
{
	/**
	 * Component name given to the checkbox list.
	 */
	protected static final String MEASUREMENTS = "measurements";
	/**
	 * Read by createComponents for the statistics type, so it is assigned before init() runs.
	 */
	private AbstractStatisticsComparison context;
	private CheckBoxList measurementList;
	private JScrollPane scrollPane;
	private Metric telemetry;
	/**
	 * One item per measurement, ticked or not; the tick state lives in each item.
	 */
	private List<CheckBoxListItem<Measurement>> selectedMeasurements;
	private ArrayList<Measurement> allMeasurements;

	protected AbstractMeasurementComparison(AbstractStatisticsComparison parent, String className)
	{
		super(parent, className);
		this.context = parent;
		init();
	}

	public abstract void addSettings(ComparisonInfo info);

	public abstract void addOptions(List<CliOption> options);

	public abstract boolean applyOptions(Properties options);

	@Override
	public String getLabel()
	{
		return "Compared measurements";
	}

	@Override
	protected String getDescription()
	{
		return "Choose what measurements should be compared";
	}

	@Override
	protected PageValidator createValidator()
	{
		// Limited pages get no validator, so an empty selection is not rejected there.
		if (!isLimited())
		{
			return new PageValidator(getName())
			{
				@Override
				public boolean validate(WizardFinisher finisher)
				{
					boolean anySelected = !CheckBoxListItem.getSelectedObjects(selectedMeasurements).isEmpty();
					if (!anySelected)
					{
						showError("Please select at least one measurement.");
						setErrorComponent(measurementList);
						return false;
					}
					return true;
				}
			};
		}
		else
		{
			return null;
		}
	}

	protected ArrayList<Measurement> getMeasurementEntries()
	{
		return allMeasurements;
	}

	protected List<CheckBoxListItem<Measurement>> getMeasurementItems()
	{
		return selectedMeasurements;
	}

	protected Metric getTelemetry()
	{
		return telemetry;
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();

		measurementList = new CheckBoxList();
		measurementList.setName(MEASUREMENTS);
		scrollPane = new JScrollPane(measurementList);

		// measurementList is created first because setTelemetry fills it.
		setTelemetry(context.getStatisticsType().getMetric(StatisticsRegistry.getInstance()));
	}

	protected void setTelemetry(Metric telemetry)
	{
		this.telemetry = telemetry;
		// A copy of the map's values, so later reads by subclasses see the measurements present
		// when the metric was set.
		this.allMeasurements = new ArrayList<Measurement>(this.telemetry.getMeasurements().values());

		List<Measurement> selected = new ArrayList<Measurement>(1);
		// The metric's series id is used as a key into its own measurement map; that single
		// measurement is the one ticked by default.
		selected.add(this.telemetry.getMeasurements().get(this.telemetry.getSeries().getId()));
		this.selectedMeasurements = CheckBoxListItem.createItems(this.allMeasurements, selected, measurementList);

		// The same item list backs the visible checkboxes and the getters, so ticks made in the
		// GUI show up in getMeasurementItems.
		measurementList.setItems(selectedMeasurements);
	}

	@Override
	public JPanel createPanel()
	{
		final JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
		panel.add(new MultiLineLabel(
				"A telemetry can have several separate measurements. " +
				"Please select which measurements should be compared:"), "growx");
		panel.add(scrollPane, "grow");
		return panel;
	}
}
