/*
 * Base for the per-action editor panels: adds a 32-pixel left indent and typed access to the
 * owning ActionsMenu and, through its page and wizard, to the trigger being edited.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.A.A.B.hierarchy.AbstractTableController;
import com.A.A.B.hierarchy.ChildEditor;
import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.Trigger;

public class BaseActionPanel extends ChildEditor<Action2>
{
	public BaseActionPanel(ActionsMenu controller)
	{
		super(controller);
	}
	
	protected int getLeftPadding()
	{
		return 32;
	}

	protected Trigger getTriggerContext()
	{
		return getHost().getContext().getWizard().getTrigger();
	}

	/**
	 * The constructor accepts only an ActionsMenu, so this cast holds.
	 */
	protected ActionsMenu getHost()
	{
		return (ActionsMenu)super.getController();
	}

	protected AbstractTableController getController()
	{
		return getHost();
	}
}
