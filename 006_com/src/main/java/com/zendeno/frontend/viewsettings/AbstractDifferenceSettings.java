/*
 * Edits a TrackingView's size scale, difference-column sort order and absolute-sort flag, plus
 * whatever MeasurePanel loads and saves, in a single dialog page with the tab strip hidden.
 * createButtons builds the controls and layoutContent places them. loadFromModel copies the view's
 * values into them, and applyChanges writes them back. Subclasses supply only the window title.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.OrderMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.TrackingView;
import com.zendeno.session.view.ViewBase;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class AbstractDifferenceSettings extends ViewSettingsDialogBase
{
	/**
	 * The radio groups are built from the enum values, so getSelected always returns one of those
	 * constants and the casts in applyChanges hold.
	 */
	private RadioButtonGroup sizeScaleCombo;
	private JCheckBox sortAbsoluteBox;
	private RadioButtonGroup differenceSortCombo;
	private MeasurePanel optionsPanel;
	
	protected AbstractDifferenceSettings(FrontendFrame frontend)
	{
		super(frontend);
		setTabsShown(false);
		// Every control field is set only in createButtons, so that must run before loadFromModel
		// or applyChanges touch them.
		buildDialog();
	}
	
	public TrackingView getSettings()
	{
		// Resolved afresh on each call through the host frame's session rather than cached, so
		// loading and applying both act on whatever TrackingView the session holds at that moment.
		return ((FrontendFrame) getSettingsHost()).getSession2().getTrackingView();
	}

	protected abstract String getTitleText();
	
	@Override
	protected void loadFromModel()
	{
		TrackingView settings = getSettings();
		sizeScaleCombo.setSelected(settings.getSizeScale());
		differenceSortCombo.setSelected(settings.getDifferenceOrder());
		// Only ABSOLUTE ticks the box; every other order mode shows it unticked.
		sortAbsoluteBox.setSelected(settings.getOrderMode() == OrderMode.ABSOLUTE);
		optionsPanel.loadSettings(settings);
	}
	
	@Override
	protected boolean applyChanges()
	{
		TrackingView settings = getSettings();
		settings.setSizeScale((MemoryUnit) sizeScaleCombo.getSelected());
		settings.setDifferenceOrder((DifferenceDisplayType)differenceSortCombo.getSelected());
		// The box holds one bit, so any mode other than ABSOLUTE is saved back as NORMAL.
		settings.setOrderMode(sortAbsoluteBox.isSelected()? OrderMode.ABSOLUTE : OrderMode.NORMAL);
		optionsPanel.saveSettings(settings);
		// Always reports success; nothing here rejects input.
		return true;
	}
	
	@Override
	protected void createButtons()
	{
		super.createButtons();
		sizeScaleCombo = new RadioButtonGroup(MemoryUnit.values());
		optionsPanel = new MeasurePanel();
		sortAbsoluteBox = new JCheckBox("Sort by absolute values");
		differenceSortCombo = new RadioButtonGroup(DifferenceDisplayType.values());
	}

	@Override
	protected void layoutContent()
	{
		super.layoutContent();
		setTitle(getTitleText());
		JPanel p = getSinglePanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;

		p.add(createSection("Size Scale", sizeScaleCombo), c);
		c.gridy++;
		p.add(optionsPanel, c);
		c.gridy++;
		p.add(createSortPanel(), c);

		c.gridy++;
		// The empty filler row takes all spare height (weighty 1, fill BOTH), which keeps the
		// three sections packed at the top instead of spread down the dialog.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		p.add(new JPanel(), c);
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
		return getSettings();
	}
}
