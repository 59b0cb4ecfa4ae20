/*
 * Adds a graph-type radio group to the telemetry settings dialog. Every view lookup returns the
 * StatisticsView from the parent's telemetry lookup, so the graph type, grid lines and time-axis
 * fields all edit one object. Loading goes through the parent first and then sets the graph type;
 * applying stores the graph type before the parent's changes.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.GraphType;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.session.view.TimeAxisView;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class GraphTelemetrySettings extends TelemetrySettings
{
	private RadioButtonGroup graphTypeCombo;
	
	public GraphTelemetrySettings(FrontendFrame frontend, TelemetryType viewSettings)
	{
		super(frontend, viewSettings);
	}
	
	protected StatisticsView getGraphSettings()
	{
		// Must call super.createTimeAxisPanel: this class overrides createTimeAxisPanel to return
		// getGraphSettings, so an unqualified call would recurse without end. The cast fails with
		// ClassCastException if the session's graph view for this telemetry type is not a
		// StatisticsView.
		return (StatisticsView) super.createTimeAxisPanel();
	}
	
	@Override
	protected void loadFromModel()
	{
		super.loadFromModel();
		graphTypeCombo.setSelected(getGraphSettings().getGraphType());
	}
	
	@Override
	protected boolean applyChanges()
	{
		getGraphSettings().setGraphType((GraphType) graphTypeCombo.getSelected());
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
		super.addExtraRows(panel, c);
		// The parent has already placed the grid-lines row; advancing gridy puts Graph Type
		// directly below it.
		c.gridy++;
		panel.add(createSection("Graph Type", graphTypeCombo), c);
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
