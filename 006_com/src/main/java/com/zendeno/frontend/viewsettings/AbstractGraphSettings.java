/*
 * Adds a graph-type radio group to the time-axis view settings dialog. Every lookup goes through
 * getGraphSettings, because both createTimeAxisPanel and getSettings return it. As a result, the
 * grid lines, the inherited time-axis options and the graph type are all read from and written to
 * the same StatisticsView. The subclass only has to say which StatisticsView that is.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.GraphType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.session.view.TimeAxisView;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public abstract class AbstractGraphSettings extends AbstractViewSettings
{
	private RadioButtonGroup graphTypeCombo;
	
	protected AbstractGraphSettings(FrontendFrame frontend)
	{
		super(frontend);
		// AbstractViewSettings does not build the dialog itself, so each concrete chain must call
		// buildDialog once, here.
		buildDialog();
	}
	
	protected abstract StatisticsView getGraphSettings();
	
	@Override
	protected void loadFromModel()
	{
		super.loadFromModel();
		// Runs after super.loadFromModel, so the inherited controls are filled first and the graph
		// type last.
		graphTypeCombo.setSelected(getGraphSettings().getGraphType());
	}
	
	@Override
	protected boolean applyChanges()
	{
		getGraphSettings().setGraphType((GraphType) graphTypeCombo.getSelected());
		// The graph type is stored before the parent's changes, and the parent's result decides
		// whether the apply succeeded.
		return super.applyChanges();
	}

	@Override
	protected void createButtons()
	{
		super.createButtons();
		graphTypeCombo = new RadioButtonGroup(GraphType.values());
	}

	@Override
	protected void addExtraRows(JPanel panel, GridBagConstraints c)
	{
		// The parent adds the grid-lines row first; advancing gridy puts the graph type one row
		// below it.
		super.addExtraRows(panel, c);
		c.gridy++;
		panel.add(createSection("Graph Type (where applicable)", graphTypeCombo), c);
	}
	
	@Override
	protected GraphView createTimeAxisPanel()
	{
		return getGraphSettings();
	}
	
	@Override
	protected TimeAxisView getSettings()
	{
		return getGraphSettings();
	}	
}
