/*
 * Method-list editor for the ignored-methods view: its reset action clears the session's ignored
 * methods and reloads the view, and deleting follows the view's editing permission.
 */
package com.zendeno.frontend.filtering;

import com.zendeno.frontend.methodselect.SimpleExceptionalPanel;

import java.awt.Component;

public class AutoTuningToggle extends SimpleExceptionalPanel
{
	public AutoTuningToggle(final IgnoredMethodsView ignoredMethodsView, Component table)
	{
		super(ignoredMethodsView, table, true, false, () ->
		{
			ignoredMethodsView.getOwner().getSessionConf().resetIgnoredMethods();
			ignoredMethodsView.onActivate();
		});
	}

	@Override
	public boolean isDeleteEnabled()
	{
		return ((IgnoredMethodsView) getView()).isEditingAllowed();
	}
}
