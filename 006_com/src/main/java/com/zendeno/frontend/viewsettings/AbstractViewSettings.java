/*
 * Adds a grid-lines radio group (TickMarks) for the vertical axis to the time-axis settings dialog
 * and titles the window from getTitleName. The view to edit comes from createTimeAxisPanel, which
 * is called again on every load and apply rather than cached. getSettings returns the same object,
 * so the parent's time-axis options and the grid lines land on one GraphView.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.chart.options.TickMarks;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.TimeAxisView;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public abstract class AbstractViewSettings extends AbstractTimeAxisSettings
{
	private RadioButtonGroup gridLinesCombo;

	protected AbstractViewSettings(BaseFrame frame)
	{
		super(frame);
	}

	protected abstract GraphView createTimeAxisPanel();
	
	protected abstract String getTitleName();
	
	@Override
	protected void loadFromModel()
	{
		super.loadFromModel();
		GraphView timeAxisPanel = createTimeAxisPanel();
		// Loaded after the parent's fields, from a freshly fetched view.
		gridLinesCombo.setSelected(timeAxisPanel.getTickMarks());
	}

	@Override
	protected boolean applyChanges()
	{
		createTimeAxisPanel().setTickMarks((TickMarks) gridLinesCombo.getSelected());
		return super.applyChanges();
	}
	
	@Override
	protected void createButtons()
	{
		super.createButtons();
		gridLinesCombo = new RadioButtonGroup(TickMarks.values());
	}

	@Override
	protected void layoutContent()
	{
		super.layoutContent();
		setTitle(StringUtils.capitalizeWords(getTitleName()) + " View Settings");
	}
	
	@Override
	protected void addExtraRows(JPanel panel, GridBagConstraints c)
	{
		// Does not call super; it advances gridy past whatever row the caller last filled and puts
		// the grid-lines section there. Subclasses call super first and then add their own rows
		// beneath it.
		c.gridy++;
		panel.add(createSection("Grid Lines for Vertical Axis", gridLinesCombo), c);
	}
	
	@Override
	protected TimeAxisView getSettings()
	{
		return createTimeAxisPanel();
	}	
}
