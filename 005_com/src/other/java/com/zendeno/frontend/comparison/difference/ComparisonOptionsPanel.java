/*
 * Options step for difference comparisons: a thread status chooser, an aggregation level combo and
 * a radio group for the difference calculation. A label explains when average times are not
 * offered. initComponents builds the widgets, createPanel lays them out, configureComparison
 * copies the selections into ComparisonData, and checkProperties applies them from properties for
 * console runs. AbstractComparison calls setSamplingMode after the second snapshot loads, to force
 * total times. Subclasses adjust the panel through the hooks getDefaultThreadStatus,
 * addOptionRows, isAggregationShown and isDifferenceCalculationFixed.
 */
package com.zendeno.frontend.comparison.difference;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.compare.comparison.ComparisonOptionsBase;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.b.thread.ThreadStatusChooser;
import com.zendeno.frontend.d.b.thread.ThreadStatusLegend;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.settings3.ExportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparisonOptionsPanel extends ComparisonOptionsBase
{
	public static final String THREAD_STATUS_KEY = "threadStatus";
	public static final String DIFFERENCE_CALCULATION_KEY = "differenceCalculation";
	public static final String DIFFERENCE_CALCULATION_NAME = "differencecalculation";
	/**
	 * The option's value list is built from all DifferenceCalculation constants, so adding a
	 * constant also extends the console help.
	 */
	public static final CliOption DIFFERENCE_CALCULATION_OPTION = new CliOption(DIFFERENCE_CALCULATION_NAME,
		BasePanel.formatValues(DifferenceCalculation.values()),
		SnapshotMessages.getString("compare.difference.calculation.help.console"));

	private ThreadStatusChooser threadStatusField;
	private AggregationLevelComboBox aggregationField;
	private EnumRadioButtonGroup<DifferenceCalculation> differenceCalculationField;
	private JLabel notAvailableLabel;

	public ComparisonOptionsPanel(AbstractComparison comparison)
	{
		super(comparison);
	}

	protected AbstractComparison getParentComparison()
	{
		// The cast holds because the only constructor takes an AbstractComparison.
		return (AbstractComparison)super.getComparison();
	}

	@Override
	public void configureComparison(ComparisonData data)
	{
		CallTreeScope threadStatus = threadStatusField.getStatus();
		// The legend shows the chosen status next to the stored value.
		ThreadStatusLegend legend = new ThreadStatusLegend();
		legend.setStatus(threadStatus);

		// When thread status is hidden, the entry is still stored, with its value but a null
		// label. Aggregation below follows the same rule.
		data.addEntry(THREAD_STATUS_KEY,
			(isThreadStatusShown()? FrontendMessages.getMessage("thread.status.parameter.label") : null),
			threadStatus, legend);
		data.addValueEntry("aggregation", isAggregationShown() ? SnapshotMessages.getString("aggregation.parameter.label") : null,
			aggregationField.getSelectedLevel());
		data.addValueEntry(DIFFERENCE_CALCULATION_KEY, SnapshotMessages.getString("difference.calculation.parameter.label"),
			differenceCalculationField.getSelectedValue());
	}

	@Override
	public void addCliOptions(List<CliOption> options)
	{
		super.addCliOptions(options);

		// The thread status option is built around RUNNING.
		options.add(BasePanel.toCliOption(CallTreeScope.RUNNING));
		options.add(BasePanel.EXTRA_OPTION);
		options.add(DIFFERENCE_CALCULATION_OPTION);
	}

	@Override
	public boolean checkProperties(Properties properties, ExportFormat exportFormat)
	{
		if (!super.checkProperties(properties, exportFormat))
			return false;

		// A missing property yields null, which is still passed on; selectStatus decides whether
		// that is accepted.
		String status = properties.getProperty("threadstatus", null);
		if (!threadStatusField.selectStatus(status))
			return false;

		String levelName = properties.getProperty("aggregation", null);
		if (!aggregationField.selectLevel(levelName))
			return false;

		// A missing property becomes null, and fromKey maps null to TOTAL_TIMES. An unknown name
		// such as "median" yields null, prints an error and fails the check.
		String calculationName = properties.getProperty(DIFFERENCE_CALCULATION_NAME, null);
		DifferenceCalculation calculation = DifferenceCalculation.fromKey(calculationName);
		if (calculation == null)
		{
			System.err.println("Could not find difference calculation method with name \"" + calculationName + "\"");
			return false;
		}
		else
			differenceCalculationField.select(calculation);

		return true;
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();

		threadStatusField = new ThreadStatusChooser();
		// The default comes from an overridable hook, which gives RUNNING here.
		threadStatusField.setSelectedItem(getDefaultThreadStatus());
		aggregationField = new AggregationLevelComboBox(true);
		differenceCalculationField = new EnumRadioButtonGroup<DifferenceCalculation>(DifferenceCalculation.values());
		notAvailableLabel = new JLabel(SnapshotMessages.getString("not.available.for.sampling.label"));
		// Hidden until setSamplingMode(true) reveals it.
		notAvailableLabel.setVisible(false);
	}

	@Override
	public void refreshOptions()
	{
		threadStatusField.setVisible(isThreadStatusShown());
		// The chooser is reconfigured for the current incremental state before the base class
		// refreshes.
		threadStatusField.reconfigure(getWizard().isCurrentIncremental(), getDefaultThreadStatus());

		super.refreshOptions();
	}

	private boolean isThreadStatusShown()
	{
		// Hidden only when the wizard is incremental and the second selection is disabled. With
		// this package's AbstractComparison, isSecondSelectionDisabled is false, so the row stays
		// visible unless a subclass overrides it.
		return !getWizard().isCurrentIncremental() || !getParentComparison().isSecondSelectionDisabled();
	}

	protected CallTreeScope getDefaultThreadStatus()
	{
		return CallTreeScope.RUNNING;
	}

	@Override
	public JPanel createPanel()
	{
		// MigLayout hidemode 3 gives invisible components no space, so hiding the thread status
		// chooser or the not-available label collapses their cells.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]", "[]"));

		panel.add(new MessageLabel(description), "growx, spanx, wrap para");

		addOptionRows(panel);

		// Only the TOTAL_TIMES button gets the label column. The AVERAGE_TIMES button and the
		// not-available label use "skip" to line up in the second column beneath it.
		addLabeledOption(SnapshotMessages.getString("difference.calculation.parameter.label"),
			differenceCalculationField.getButton(DifferenceCalculation.TOTAL_TIMES), panel);
		panel.add(differenceCalculationField.getButton(DifferenceCalculation.AVERAGE_TIMES), "skip");
		panel.add(notAvailableLabel, "skip, gapleft " + ThemeColors.LEFT_GAP);

		return panel;
	}

	protected void addOptionRows(JPanel panel)
	{
		addLabeledOption(FrontendMessages.getMessage("thread.status.parameter.label"), threadStatusField, panel);
		// The thread status row is always added, and the aggregation row only when
		// isAggregationShown returns true.
		if (isAggregationShown())
			addLabeledOption(FrontendMessages.getMessage("aggregation.level.parameter.label"), aggregationField, panel);
	}

	protected boolean isAggregationShown()
	{
		return true;
	}

	/**
	 * b true means at least one snapshot was not recorded with instrumentation.
	 */
	public void setSamplingMode(final boolean b)
	{
		// When the calculation is fixed, a call changes nothing.
		if (!isDifferenceCalculationFixed())
		{
			SwingLafUtils.runAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					// In sampling mode the selection is forced to TOTAL_TIMES and both buttons are
					// disabled. With b false the buttons are enabled again and the label hidden,
					// but the earlier selection is kept.
					if (b)
						differenceCalculationField.select(DifferenceCalculation.TOTAL_TIMES);

					differenceCalculationField.setButtonsEnabled(!b);
					notAvailableLabel.setVisible(b);
				}
			});
		}
	}

	protected boolean isDifferenceCalculationFixed()
	{
		return false;
	}

	@Override
	protected ComparisonController getComparison()
	{
		// Narrows the base class accessor to the parent comparison through the same cast.
		return getParentComparison();
	}
}
