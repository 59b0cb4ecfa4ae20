/*
 * Options panel for choosing how monitor usage statistics are grouped, with one radio button per
 * GroupBy value. createControls builds the radio group and relabels each button, and createContent
 * lays the buttons out in a single column. getGroupBy and setGroupBy read and write the selected
 * group, so createControls must have run first.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.request.GroupBy;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.frontend.monitors.MonitorMessages;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class UsageOptionsDialog extends TitledActionPanel
{
	private static final int AUTO_HEIGHT = -1;
	private static final int PREFERRED_WIDTH = 350;

	/**
	 * Created in createControls and null before then.
	 */
	private EnumRadioButtonGroup<GroupBy> groupSelector;

	public UsageOptionsDialog(FrontendContext frontend)
	{
		super(frontend, MonitorMessages.getMessage("monitor.usage.statistics.options.title"));
	}

	public GroupBy getGroupBy()
	{
		return groupSelector.getSelectedValue();
	}

	public void setGroupBy(GroupBy gb)
	{
		groupSelector.setSelectedValue(gb);
	}

	@Override
	protected int getPreferredHeight()
	{
		return AUTO_HEIGHT;
	}

	@Override
	protected int getPreferredWidth()
	{
		return PREFERRED_WIDTH;
	}

	@Override
	protected void createControls()
	{
		super.createControls();

		groupSelector = new EnumRadioButtonGroup<>(GroupBy.values());
		for (JRadioButton button : groupSelector.getButtons())
		{
			updateButtonText(button);
		}
	}

	private void updateButtonText(JRadioButton button)
	{
		String monitorTitle;
		// Under a JFR agent the monitors button gets a fixed text. Every other button keeps its
		// current text, trimmed, as the value inserted into the group-by message.
		if (getOwner().getConfig().getAgentType() == AgentType.JFR
				&& groupSelector.getValueFor(button) == GroupBy.MONITORS)
		{
			/* for JFR, the monitors grouping is labeled by address */
			monitorTitle = "Monitor addresses";
		}
		else
		{
			monitorTitle = button.getText();
		}

		// The title is HTML-escaped before it goes into the message.
		button.setText(MonitorMessages.getMessage("group.by.0.radio", new Object[] {ListUtil.escapeHtml(monitorTitle.trim())}));
	}

	@Override
	protected JComponent createContent()
	{
		JPanel contentPane = new JPanel(new MigLayout("insets 0, wrap", "[]"));
		groupSelector.addButtons(contentPane);
		return contentPane;
	}

	@Override
	protected String getTooltip()
	{
		return MonitorMessages.getMessage("select.monitor.usage.statistics.label");
	}
}
