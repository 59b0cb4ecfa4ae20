/*
 * Settings panel for the RMI probe. It has check boxes for recording client and server calls, plus
 * an optional call-splitting mode chosen with radio buttons. Enabling is chained: the split check
 * box follows the server box, and the radio buttons follow the split box through the group's
 * adjuster. The config stores splitting as one integer: 0 when it is off, otherwise the id of a
 * CallSplitMode.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.Labeled;
import com.zendeno.agent.probe.jdbc.RmiProbeConfig;
import com.zendeno.settings.ProbeType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RmiProbeSettings extends ProbeSettingsPanel
{

	/**
	 * Split modes carrying the integer ids stored in RmiProbeConfig. No mode uses id 0, which
	 * commit writes to mean no splitting.
	 */
	private enum CallSplitMode implements Labeled
	{
		IP("By IP address", 1, null),
		IP_AND_PORT("By IP address and port", 2,
				"Use this option if you have multiple clients on a single remote machine and you want to separately " +
						"see those calls in the call tree.");

		private String label;
		private int id;
		private String description;

		/**
		 * Searches values() in order and returns null for an id that has no mode, such as 0.
		 */
		public static CallSplitMode fromId(int id)
		{
			for (CallSplitMode mode : values())
				if (mode.getId() == id)
					return mode;
			return null;
		}

		private CallSplitMode(String label, int id, String description)
		{
			this.label = label;
			this.id = id;
			this.description = description;
		}

		/**
		 * getLabel returns the description, which is null for IP. toString returns the short
		 * label.
		 */
		@Override
		public String getLabel()
		{
			return description;
		}

		public int getId()
		{
			return id;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	private JCheckBox recordRmiClientsCheckBox;
	private JCheckBox recordRmiServerCheckBox;
	private JCheckBox splitCallsCheckBox;
	private RadioButtonGroup<CallSplitMode> splitModeGroup;

	public RmiProbeSettings(ProbeType probeType, ProbeTablePanel probesPage)
	{
		super(probeType, probesPage);
	}

	@Override
	protected void createRenderer()
	{
		super.createRenderer();
		recordRmiClientsCheckBox = register(new JCheckBox("Record RMI client calls"));
		recordRmiServerCheckBox = register(new JCheckBox("Record RMI server calls"));
		splitCallsCheckBox = register(new JCheckBox("Call splitting in the call tree:"));
		splitModeGroup = new RadioButtonGroup<>(CallSplitMode.values());
		// bindToSplitCalls is passed as the group's adjuster, tying the buttons' enabled state to
		// splitCallsCheckBox.
		splitModeGroup.setAdjuster(this::bindToSplitCalls);
		for (JRadioButton b : splitModeGroup.getButtons())
			register(b);
	}

	@Override
	protected JComponent isSkinEnabled()
	{
		JPanel panel = (JPanel) super.isSkinEnabled();
		panel.add(bindEnabled(recordRmiClientsCheckBox), "newline 0, spanx, gapleft " + Dimens.INDENT);
		panel.add(bindEnabled(recordRmiServerCheckBox), "newline 0, spanx, gapleft " + Dimens.INDENT);
		// Indented twice so that it sits under the server box whose enabled state it follows.
		panel.add(bindToServerCalls(splitCallsCheckBox), "newline 0, gapleft " + 2 * Dimens.INDENT);
		splitModeGroup.addAllTo(panel, null, "newline, skip|");
		return panel;
	}

    private <C extends JComponent> C bindToServerCalls(C component)
    {
        return SwingLafUtils.bindEnabled(component, recordRmiServerCheckBox);
    }

    private <C extends JComponent> C bindToSplitCalls(C component)
    {
        return SwingLafUtils.bindEnabled(component, splitCallsCheckBox);
    }

    @Override
	protected void buildContent()
	{
		super.buildContent();
		RmiProbeConfig settings = getSettings();
		recordRmiClientsCheckBox.setSelected(settings.isRecordClient());
		recordRmiServerCheckBox.setSelected(settings.isRecordServer());
		// For example, a stored split of 2 gives IP_AND_PORT and a checked box. A stored 0 gives
		// null, an unchecked box and IP preselected, so the radio group always has a selection.
		CallSplitMode m = CallSplitMode.fromId(settings.getSplit());
		splitCallsCheckBox.setSelected(m != null);
		splitModeGroup.selectKey(m != null ? m : CallSplitMode.IP);
	}

	@Override
	public void commit()
	{
		super.commit();
		RmiProbeConfig settings = getSettings();
		getProbeConf().trackChange(recordRmiClientsCheckBox.isSelected(),
				settings.isRecordClient());
		getProbeConf().trackChange(recordRmiServerCheckBox.isSelected(),
				settings.isRecordServer());
		settings.setRecordClient(recordRmiClientsCheckBox.isSelected());
		settings.setRecordServer(recordRmiServerCheckBox.isSelected());
		// When the box is unchecked, 0 is stored whichever radio button is selected.
		if (splitCallsCheckBox.isSelected())
			settings.setSplit(splitModeGroup.getSelectedKey().getId());
		 else
			settings.setSplit(0);
	}

	private RmiProbeConfig getSettings()
	{
		return (RmiProbeConfig) getProbeType().getConfig();
	}

}
