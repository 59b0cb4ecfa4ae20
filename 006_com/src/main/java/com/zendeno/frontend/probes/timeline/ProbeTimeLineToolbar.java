/*
 * Popup host for the time line that offers the view's show-selected and show-events actions, both
 * at normal priority.
 */
package com.zendeno.frontend.probes.timeline;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.chart.bars.AbstractPopupHost;

public class ProbeTimeLineToolbar extends AbstractPopupHost
{
	private ProbeTimeLineView view;

	public ProbeTimeLineToolbar(ProbeTimeLineView view)
	{
		super(view);
		this.view = view;
		// initialize runs after the view field is set because populate reads it.
		initialize();
	}

	/**
	 * Reads the actions through the view's getters, which return null until the view's onInit has
	 * created them.
	 */
	@Override
	protected void populate(MenuBuilder builder)
	{
		builder.addAction(view.getShowSelectedAction(), MenuBuilder.PRIORITY_NORMAL);
		builder.addAction(view.getShowEventsAction(), MenuBuilder.PRIORITY_NORMAL);
	}
}
