/*
 * Swing action that owns its own toggle button model and exposes it through getModel. When
 * performed, it reads the model's selected state and pushes that one value both to the owning
 * references view's highlighting and to the session settings' object-ID flag.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.heapwalker.classes.ReferencesView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ObjectIdsToggleAction extends AbstractAction
{
	private ReferencesView owner;
	/**
	 * Buttons bound to this action should share this model, since actionPerformed reads the
	 * selected state from it rather than from the event source.
	 */
	private ButtonModel model;

	public ObjectIdsToggleAction(ReferencesView owner)
	{
		this.owner = owner;

		model = new JToggleButton.ToggleButtonModel();

		putValue(Action.NAME, "Show Object IDs");
		putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
	}

	public ButtonModel getModel()
	{
		return model;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.setHighlighted(model.isSelected());
		owner.getWindow().getPanel().getMain().getSession().getSettings().setObjectIdsShown(model.isSelected());
	}
}
