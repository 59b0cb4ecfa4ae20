/*
 * A settings panel of checkboxes for call tree display options: time, self time, invocation count
 * and average time, added to what the base options panel already provides. The constructor stores
 * its flags before building the UI, because layoutComponents reads them to decide which checkboxes
 * are added. loadSettings copies values from the CallTreeOptions supplier into the checkboxes, and
 * saveSettings writes them back. The current Session's recording settings decide whether the
 * invocation count can be edited at all.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.ComponentUtils;
import com.zendeno.session.Session;
import com.zendeno.core.config.CallTreeOptions;
import com.zendeno.frontend.FrontendMessages;

import java.util.function.Supplier;

import javax.swing.JCheckBox;

public class CallTreeOptionsPanel extends CallTreeOptionsBase<CallTreeOptions>
{
	/**
	 * Shown as the tooltip of the average-times checkbox, which is only added when times are
	 * shown.
	 */
	public static final String AVERAGE_TIME_TOOLTIP = FrontendMessages.getText(
			"call.tree.average.time",
			"If selected, the total time divided by the number of invocations is shown in square brackets for each node. "
			+ "This value is not displayed if the invocation count is 0, for example if an "
			+ "invocation has not completed yet or if sampling is chosen as the method call recording type.");

	/**
	 * Read on every load and save, so the sampling-mode check always uses the session the supplier
	 * currently returns.
	 */
	private Supplier<Session> settingsSupplier;

	private final boolean showTimes;
	private final boolean showSelfTime;

	private JCheckBox timeCheckBox;
	private JCheckBox selfTimeCheckBox;
	private JCheckBox invocationCountCheckBox;
	private JCheckBox averageTimesCheckBox;

	public CallTreeOptionsPanel(Supplier<CallTreeOptions> optionsSupplier,
								Supplier<Session> settingsSupplier,
								boolean showTimes, boolean showSelfTime)
	{
		// buildUi must run after the flag fields are assigned, since layoutComponents depends on
		// showTimes and showSelfTime.
		super(optionsSupplier, false);
		this.settingsSupplier = settingsSupplier;
		this.showTimes = showTimes;
		this.showSelfTime = showSelfTime;
		buildUi();
	}

	@Override
	protected String getDescription()
	{
		return FrontendMessages.getText("cpu.call.tree.percentage.bar",
				"If selected, a percentage bar will be displayed in the tree. " +
						"Its length is proportional to the time spent in this node " +
						"including all descendant nodes and its light-red part indicates the percentage of " +
		"the self time in the current node.");
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();
		// All four checkboxes are created whatever the flags say, so loadSettings and saveSettings
		// can use them without null checks even when they are not laid out.
		timeCheckBox = new JCheckBox(FrontendMessages.getMessage("show.time.checkbox"));
		selfTimeCheckBox = new JCheckBox(FrontendMessages.getMessage("show.self.time.checkbox"));
		invocationCountCheckBox = new JCheckBox(FrontendMessages.getMessage("show.invocation.count.checkbox"));
		averageTimesCheckBox = new JCheckBox(FrontendMessages.getMessage("show.average.times.in.brackets.checkbox"));
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		// A checkbox that is not added keeps its loaded value, so saving writes the stored option
		// back unchanged.
		if (showTimes)
		{
			add(timeCheckBox);
		}
		if (showSelfTime)
		{
			add(selfTimeCheckBox);
		}
		add(invocationCountCheckBox);
		if (showTimes)
		{
			ComponentUtils.addWithTooltip(averageTimesCheckBox, this, AVERAGE_TIME_TOOLTIP);
		}
	}

	@Override
	public void loadSettings()
	{
		super.loadSettings();
		CallTreeOptions options = getOptions();
		timeCheckBox.setSelected(options.isShowTime());
		selfTimeCheckBox.setSelected(options.isShowSelfTime());
		// invocation counts are not available in sampling mode
		if (getSettings().getRecordingSettings().isSamplingMode())
		{
			invocationCountCheckBox.setSelected(false);
			invocationCountCheckBox.setEnabled(false);
		}
		else
		{
			invocationCountCheckBox.setSelected(options.isShowInvocationCount());
		}
		averageTimesCheckBox.setSelected(options.isShowAverageTimes());
	}

	@Override
	public void saveSettings()
	{
		super.saveSettings();
		CallTreeOptions options = getOptions();
		options.setShowTime(timeCheckBox.isSelected());
		options.setShowSelfTime(selfTimeCheckBox.isSelected());
		// In sampling mode the disabled checkbox is always unchecked, so it is not saved; this
		// keeps the user's earlier choice for non-sampling sessions.
		if (!getSettings().getRecordingSettings().isSamplingMode())
		{
			options.setShowInvocationCount(invocationCountCheckBox.isSelected());
		}
		options.setShowAverageTimes(averageTimesCheckBox.isSelected());
	}

	private Session getSettings()
	{
		return settingsSupplier.get();
	}

}
