/*
 * Edits the allocations monitor's hot spot options on one page with the tab strip hidden: size
 * scale, node description flags, percentage mode and difference-column sorting. createButtons
 * builds the controls, and layoutContent stacks them top to bottom. loadFromModel fills them from
 * the MonitorTrackView, and applyChanges writes them back to the same object and always succeeds.
 * It targets the same session view as the allocations monitor settings but touches no cumulate
 * flag, so that value is left as it is.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.OrderMode;
import com.zendeno.chart.options.PathMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.MonitorTrackView;
import com.zendeno.session.view.ViewBase;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class AllocationHotSpotsSettings extends ViewSettingsDialogBase
{
	private JCheckBox showPercentageBox;
	private JCheckBox showSignatureBox;
	private JCheckBox fullyQualifiedBox;
	private RadioButtonGroup percentageCombo;
	private RadioButtonGroup sizeScaleCombo;
	private JCheckBox sortAbsoluteBox;
	private RadioButtonGroup differenceSortCombo;

	/**
	 * Handed to the dialog base as the help key.
	 */
	private static final String settingsKey = "zendeno.views.memory.allocationHotspots.settings";
	
	public AllocationHotSpotsSettings(FrontendFrame frontend)
	{
		super(frontend);
		setTabsShown(false);
		buildDialog();
	}

	@Override
	protected String getHelpKey()
	{
		return settingsKey;
	}
	
	public MonitorTrackView getAllocationSettings()
	{
		// Looked up through the host frame on each call, so load, apply and onShown all see the
		// session's current allocations monitor.
		return ((FrontendFrame) getSettingsHost()).getSession2().getAllocationsMonitor();
	}
	
	@Override
	protected boolean applyChanges()
	{
		MonitorTrackView viewBase = getAllocationSettings();
		viewBase.setShowPercentage(showPercentageBox.isSelected());
		viewBase.setFullyQualified(fullyQualifiedBox.isSelected());
		viewBase.setShowSignature(showSignatureBox.isSelected());
		// These casts hold because each radio group is built from the matching enum's values in
		// createButtons.
		viewBase.setPercentageMode((PathMode) percentageCombo.getSelected());
		viewBase.setDifferenceOrder((DifferenceDisplayType) differenceSortCombo.getSelected());
		// The checkbox stores a single bit: ticked means ABSOLUTE, unticked NORMAL. Any other
		// order mode read in loadFromModel comes back as NORMAL after an apply.
		viewBase.setOrderMode(sortAbsoluteBox.isSelected() ? OrderMode.ABSOLUTE : OrderMode.NORMAL);
		viewBase.setSizeScale((MemoryUnit) sizeScaleCombo.getSelected());

		return true;
	}

	@Override
	protected void loadFromModel()
	{
		MonitorTrackView viewBase = getAllocationSettings();
		showPercentageBox.setSelected(viewBase.isShowPercentage());
		fullyQualifiedBox.setSelected(viewBase.isFullyQualified());
		showSignatureBox.setSelected(viewBase.isShowSignature());
		percentageCombo.setSelected(viewBase.getPercentageMode());
		differenceSortCombo.setSelected(viewBase.getDifferenceOrder());
		// Only ABSOLUTE ticks the box; every other mode leaves it clear.
		sortAbsoluteBox.setSelected(viewBase.getOrderMode() == OrderMode.ABSOLUTE);
		sizeScaleCombo.setSelected(viewBase.getSizeScale());
	}

	@Override
	protected void createButtons()
	{
		// The base builds its own buttons first; the fields here stay null until this runs, so
		// loadFromModel and applyChanges depend on it having been called.
		super.createButtons();
		showPercentageBox = new JCheckBox("Show percentage bar");
		fullyQualifiedBox = new JCheckBox("Always show fully qualified names");
		showSignatureBox = new JCheckBox("Always show signature");
		percentageCombo = new RadioButtonGroup(PathMode.values());
		sizeScaleCombo = new RadioButtonGroup(MemoryUnit.values());
		sortAbsoluteBox = new JCheckBox("Sort by absolute values");
		differenceSortCombo = new RadioButtonGroup(DifferenceDisplayType.values());
	}

	@Override
	protected void layoutContent()
	{
		super.layoutContent();
		setTitle("Allocation Hot Spots View Settings");
		JPanel p = getSinglePanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;

		p.add(createSection("Size Scale", sizeScaleCombo), c);
		c.gridy++;
		p.add(createNodePanel(), c);
		c.gridy++;
		p.add(createSection("Percentage Calculation", percentageCombo), c);
		c.gridy++;
		p.add(createSortPanel(), c);

		// Adding weighty 1 to a trailing empty panel takes the spare height, which keeps the four
		// sections together at the top of the dialog.
		c.gridy++;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		p.add(new JPanel(), c);
	}

	private JPanel createNodePanel()
	{
		JPanel p = createTabPanel("Node Description");
		p.add(showPercentageBox);
		p.add(fullyQualifiedBox);
		p.add(showSignatureBox);
		return p;
	}
	
	private JPanel createSortPanel()
	{
		JPanel p = createBoxPanel("Sorting of Difference Column", BoxLayout.Y_AXIS);
		differenceSortCombo.addAllTo(p);
		p.add(Box.createVerticalStrut(5));
		p.add(sortAbsoluteBox);
		return p;
	}
	
	@Override
	public ViewBase onShown()
	{
		return getAllocationSettings();
	}
}
