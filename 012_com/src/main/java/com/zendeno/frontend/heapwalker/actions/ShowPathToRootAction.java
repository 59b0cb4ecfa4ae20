/*
 * Action that only sets its name, tooltip and small and large icons; it defines no
 * actionPerformed, so its behaviour comes from CursorWaitAction. The icons are static, so they
 * load once and every instance shares them.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.actions.CursorWaitAction;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowPathToRootAction extends CursorWaitAction
{
	private static final Icon largeIcon = FrontendUtil.loadImage("path_to_root_24.png");
	private static final Icon smallIcon = FrontendUtil.loadImage("path_to_root_16.png");

	public ShowPathToRootAction()
	{
		putValue(Action.NAME, "Show Paths To GC Root");
		putValue(Action.SHORT_DESCRIPTION, "Show a path to garbage collector roots for the " +
			"selected object.");
		putValue(Action.SMALL_ICON, smallIcon);
		// Stored under the plain key "largeIcon" rather than a standard Action constant, so only
		// code reading that key finds it.
		putValue("largeIcon", largeIcon);
	}
}
