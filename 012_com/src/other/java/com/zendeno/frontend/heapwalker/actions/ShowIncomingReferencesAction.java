/*
 * Action that only sets its name, tooltip and icons and passes the flags true, false to
 * ScrollPreviousAction, the reverse of the outgoing-references action. Its icons are static, so
 * they load once and are shared.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.actions.ScrollPreviousAction;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowIncomingReferencesAction extends ScrollPreviousAction
{
	private static final Icon largeIcon = FrontendUtil.loadImage("element_previous_24.png");
	private static final Icon smallIcon = FrontendUtil.loadImage("element_previous_16.png");

	public ShowIncomingReferencesAction()
	{
		super(true, false);

		putValue(Action.NAME, "Show Incoming References");
		putValue(Action.SMALL_ICON, smallIcon);
		// As in the other actions, this key is a plain string rather than a standard Action
		// constant.
		putValue("largeIcon", largeIcon);
		putValue(Action.SHORT_DESCRIPTION, "Show all objects referencing the the " +
			"currently selected object.");
	}
}
