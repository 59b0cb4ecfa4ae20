/*
 * Toggles a chart between scale-to-fit and a fixed scale through the container's item context. The
 * constructor sets no name or icon, so updateState must be called before the action is shown and
 * again after each toggle to relabel it, because actionPerformed does not call it.
 */
package com.zendeno.frontend.chartactions;

import com.zendeno.frontend.view.common.chart.ChartContainer;
import com.zendeno.frontend.view.common.chart.ItemContext;
import com.zendeno.frontend.GuiHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class ScaleToFitAction extends AbstractAction
{
	private static final Icon fitIcon = GuiHelper.loadIcon("zoom_fit_horizontal_16.png");
	private static final Icon continueIcon = GuiHelper.loadIcon("zoom_continue_16.png");

	private ChartContainer container;

	public ScaleToFitAction(ChartContainer container)
	{
		this.container = container;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The context is fetched on each call rather than stored, so a context replaced on the
		// container is still picked up.
		ItemContext itemContext = container.getItemContext();
		itemContext.setScaleToFit(!itemContext.isScaleToFit());
		itemContext.applyScale();
	}

	public void updateState()
	{
		ItemContext itemContext = container.getItemContext();

		// The label offers the opposite of the current mode: while scale-to-fit is on, it offers
		// to continue at a fixed scale.
		if (itemContext.isScaleToFit())
		{
			putValue(Action.SMALL_ICON, continueIcon);
			putValue(Action.NAME, "Continue at Fixed Scale");
			putValue(Action.SHORT_DESCRIPTION, "Continue at fixed scale");
		}
		else
		{
			putValue(Action.SMALL_ICON, fitIcon);
			putValue(Action.NAME, "Scale To Fit Window");
			putValue(Action.SHORT_DESCRIPTION, "Scale to fit window");
		}

		// With zero items there is nothing to scale, so the action is disabled.
		setEnabled(itemContext.getItemCount() > 0);

		itemContext.refreshView();
	}
}
