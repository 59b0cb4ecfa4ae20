/*
 * Base time chart for a TimelineModel that adds a record button, built from the model's chart
 * menu, to the toolbar. It registers with the aggregation model on construction and unregisters in
 * removeListeners. Controller, settings holder and popup view lookups all return the same model.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.AggregationListener;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.chart.TimeChart;

import javax.swing.Box;
import javax.swing.JButton;

public abstract class RecordingPanel extends TimeChart<FrontendContext>
{
	private JButton recordButton;
	
	public RecordingPanel(TimelineModel<?> model)
	{
		super(model);
		
		getAggregationModel().addListener((AggregationListener)this);
	}

	public TimelineModel<?> getModel()
	{
		return (TimelineModel<?>)super.getController();
	}
	
	protected JButton getRecordButton()
	{
		return recordButton;
	}
	
	@Override
	protected void createComponents()
	{
		super.createComponents();

		// Built in createComponents, so getRecordButton returns null until that has run.
		recordButton = createButton(getModel().getChartMenu());
	}
	
	@Override
	public void removeListeners()
	{
		super.removeListeners();
		
		getAggregationModel().removeListener(this);
	}
	
	@Override
	public void addControls(Box toolbar)
	{
		toolbar.add(getLogButton());
		toolbar.add(Box.createHorizontalStrut(5), toolbar);
		
		super.addControls(toolbar);

		// Record and clear buttons are added only for recordable charts, after a 5-pixel gap.
		if (isRecordable())
		{
			toolbar.add(Box.createHorizontalStrut(5));
			addComponent(getRecordButton(), toolbar);
			addComponent(getClearButton(), toolbar);
		}
	}
	
	@Override
	protected void addClearButton(Box toolbar)
	{
		// The record button is placed directly before the clear button wherever the superclass
		// adds the clear button.
		toolbar.add(getRecordButton());
		super.addClearButton(toolbar);
	}
	
	@Override
	public HistogramController getController()
	{
		return getModel();
	}
	
	@Override
	public ChartSettingsHolder getChartSettingsHolder()
	{
		return getModel();
	}
	
	@Override
	public PopupChartPanel getView()
	{
		return getModel();
	}
}
