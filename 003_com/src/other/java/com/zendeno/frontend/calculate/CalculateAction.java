/*
 * Exposes an ActionModel as a Swing action: the constructor applies the shared calculate icon and
 * copies the model's name, tooltip and toolbar text, and performing the action simply calls the
 * model's execute.
 */
package com.zendeno.frontend.calculate;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.windows.views.export.ActionModel;

import java.awt.event.ActionEvent;

public class CalculateAction extends BaseAction
{
	private static final ActionIcon icon=Dialogs.getActionIcon("calculate.svg");

	private ActionModel model;

	public CalculateAction(ActionModel model)
	{
		this.model=model;
		icon.applyTo(this);
		refresh();
	}

	/**
	 * Rereads all three texts from the model; call it again after they change, since nothing here
	 * tracks the model.
	 */
	public void refresh()
	{
		setActionName(model.getActionName());
		putValue(SHORT_DESCRIPTION, model.getActionDescription());
		setToolbarText(model.getToolbarText());
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		model.execute();
	}
}
