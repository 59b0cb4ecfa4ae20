/*
 * Popup menu for a TimelineModel chart that takes the row view menu and adds an options check box
 * item and a spacer, both at medium priority. The model passed in is recovered by casting getView.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.chart.PopupChartPanel;

import javax.swing.JCheckBoxMenuItem;

public class RecordingMenuItem extends TimelineRowView
{
	private JCheckBoxMenuItem checkItem;
	
	public RecordingMenuItem(TimelineModel<?> model)
	{
		super(model);
	}
	
	protected TimelineModel<?> getTimelineModel()
	{
		return (TimelineModel<?>)super.getView();
	}
	
	@Override
	protected void buildMenu(MenuBuilder m)
	{
		super.buildMenu(m);
		
		// Each build creates a new check box item and replaces the stored one.
		checkItem = getTimelineModel().getOptions().createMenuItem();
		m.addItem(checkItem, MenuBuilder.PRIORITY_MEDIUM);
		m.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
	}
	
	@Override
	protected PopupChartPanel getView()
	{
		return getTimelineModel();
	}
}
