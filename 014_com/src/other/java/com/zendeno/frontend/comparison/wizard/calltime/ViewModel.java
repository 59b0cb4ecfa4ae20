/*
 * Provides the wizard step for call-time comparison settings: thread status, aggregation level,
 * and whether differences use total or average call times. The widget fields stay null until
 * initComponents runs, and storeSettings, applyProperties and createPanel all read them.
 * storeSettings writes the three choices into ComparisonInfo parameters, and applyProperties sets
 * them from CLI properties. setDifferenceMode lets the owning comparison lock the calculation to
 * total times.
 */
package com.zendeno.frontend.comparison.wizard.calltime;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.batch.context.BatchContext;
import com.zendeno.cli.CliOption;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.comparison.info.ComparisonInfo;
import com.zendeno.frontend.comparison.info.ParameterValue;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ViewParametersStep;
import com.zendeno.frontend.widgets.AggregationSelector;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.selector.threads.ThreadStatusChooser;
import com.zendeno.frontend.selector.threads.ThreadStatusColorRenderer;

import java.awt.Color;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ViewModel extends ViewParametersStep {
	public static final String THREAD_STATUS_KEY = "threadStatus";
	public static final String USE_AVERAGE_TIMES_KEY = "useAverageTimes";
	public static final String DIFFERENCE_CALCULATION_KEY = "differencecalculation";
	
	public static final CliOption DIFFERENCE_CALCULATION_OPTION = new CliOption(
			DIFFERENCE_CALCULATION_KEY,
			ExportableView.joinPipeSeparated(CallTimeMode.values()),
			"Selects the difference calculation method for call times. "
			+ "The default value is total times.");
	
	private ThreadStatusChooser threadStatusBox;
	private AggregationSelector aggregationBox;
	private RadioButtonGroup<CallTimeMode> differenceBox;
	private JLabel samplingNoteLabel;
	
	public ViewModel(AbstractComparison comparison) {
		super(comparison);
	}
	
	@Override
	public void storeSettings(ComparisonInfo targetInfo) {
		final ThreadStatus2 status = threadStatusBox.getStatus();
		// A renderer with a black foreground is set up for the chosen status and stored with it as
		// the parameter's renderer.
		ThreadStatusColorRenderer renderer = new ThreadStatusColorRenderer(null, Color.BLACK);
		renderer.applyStatus(status);
		targetInfo.getParameters().put(THREAD_STATUS_KEY, new ParameterValue("Thread status",
				status,
				renderer));
		
		// When aggregation is hidden, the parameter gets a null label, but the aggregation value
		// is still stored.
		targetInfo.getParameters().put("aggregationLevel", new ParameterValue(showAggregation() ? "Aggregation" : null,
				aggregationBox.getAggregation()));
		
		// Stored under the average-times key, but the value is the selected CallTimeMode rather
		// than a boolean.
		targetInfo.getParameters().put(
				USE_AVERAGE_TIMES_KEY,
				new ParameterValue("Difference calculation",
						differenceBox.getSelected()));
	}
	
	@Override
	public void addCliOptions(List<CliOption> targetList) {
		super.addCliOptions(targetList);
		
		targetList.add(ExportableView.threadStatusOption(ThreadStatus2.RUNNING));
		targetList.add(ExportableView.aggregationMethodsOption);
		targetList.add(DIFFERENCE_CALCULATION_OPTION);
	}
	
	@Override
	public boolean applyProperties(Properties cliParams, BatchContext context) {
		if (!super.applyProperties(cliParams, context)) {
			return false;
		}
		
		String threadStatusStr = cliParams.getProperty("threadstatus", null);
		// Each selector receives the raw property, which is null when the option is absent; a
		// rejection stops the remaining options from being applied.
		if (!threadStatusBox.selectByName(threadStatusStr)) {
			return false;
		}
		
		String aggregationStr = cliParams.getProperty("aggregation", null);
		if (!aggregationBox.selectByName(aggregationStr)) {
			return false;
		}
		
		String differenceStr = cliParams.getProperty(DIFFERENCE_CALCULATION_KEY, null);
		// A missing option maps to TOTAL_TIMES, so only an unknown key fails here.
		CallTimeMode timeMode = CallTimeMode.fromKey(differenceStr);
		if (timeMode == null) {
			System.err.println("Could not find difference calculation method with name \"" + differenceStr + "\"");
			return false;
		}
		differenceBox.select(timeMode);
		
		return true;
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		
		this.threadStatusBox = new ThreadStatusChooser();
		// Starts on the status from getDefaultStatus, which is RUNNING unless a subclass overrides
		// it.
		threadStatusBox.setSelectedItem(getDefaultStatus());
		this.aggregationBox = new AggregationSelector(true);
		this.differenceBox = new RadioButtonGroup<CallTimeMode>(CallTimeMode.values());
		this.samplingNoteLabel = new JLabel("[not available if sampling is used]");
	}
	
	protected ThreadStatus2 getDefaultStatus() {
		return ThreadStatus2.RUNNING;
	}

	@Override
	public JPanel createPanel() {
		// hidemode 3 removes hidden components from the layout, so the sampling note takes no
		// space when it is hidden.
		JPanel rv = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]", "[]"));
		rv.add(new PlainTextArea("Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n"), "growx, spanx");
		addSelectors(rv);
		// The total-times button sits on the labelled row. The average-times button and the note
		// go on the following rows and skip the label column, with no gap before the second
		// button.
		addParameter("Difference calculation",
				differenceBox.labelOf(CallTimeMode.TOTAL_TIMES),
				rv);
		rv.add(differenceBox.labelOf(CallTimeMode.AVERAGE_TIMES),
				"skip, newline 0");
		// Indented by the radio-button width so the note sits under the button text.
		rv.add(samplingNoteLabel,
				"skip, gapleft " + Dimens.RADIO_BUTTON_WIDTH);
		return rv;
	}
	
	protected void addSelectors(JPanel rv) {
		addParameter("Thread status", threadStatusBox, rv);
		if (showAggregation()) {
			addParameter("Aggregation level", aggregationBox, rv);
		}
	}
	
	/**
	 * Subclasses return false to drop the aggregation row from the panel and give its parameter a
	 * null label.
	 */
	protected boolean showAggregation() {
		return true;
	}
	
	/**
	 * When differenceAllowed is true, the mode is forced to total times, the buttons are disabled
	 * and the sampling note is shown; false re-enables the buttons and hides the note. The change
	 * runs on the Swing event thread because it touches components.
	 */
	public void setDifferenceMode(final boolean differenceAllowed) {
		SwingLafUtils.runOnEdt(new Runnable() {
			
			@Override
			public void run() {
				if (differenceAllowed) {
					differenceBox.select(CallTimeMode.TOTAL_TIMES);
				}
				
				differenceBox.setButtonsEnabled(!differenceAllowed);
				samplingNoteLabel.setVisible(differenceAllowed);
			}
		});
	}
}
