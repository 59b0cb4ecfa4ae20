/*
 * Counterpart to the incoming-references action: it passes the flags false, true to
 * ScrollPreviousAction and sets its own name, tooltip and static icons, which are loaded once per
 * class.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.actions.ScrollPreviousAction;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowOutgoingReferencesAction extends ScrollPreviousAction
{
	private static final Icon largeIcon = FrontendUtil.loadImage("element_next_24.png");
	private static final Icon smallIcon = FrontendUtil.loadImage("element_next_16.png");

	public ShowOutgoingReferencesAction()
	{
		super(false, true);

		putValue(Action.NAME, "Show Outgoing References");
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(Action.SHORT_DESCRIPTION, "Show all objects referenced by the currently " +
			"selected object.");
	}
}
