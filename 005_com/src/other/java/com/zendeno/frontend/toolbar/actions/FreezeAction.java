/*
 * Toolbar toggle that freezes and unfreezes a view's summary panel. Each state method sets the
 * flag and the name, toolbar text, icons and description for the next click, then refreshes the
 * summary panel. applyFreezeLimit lets callers apply the flag to a count. Unfreezing also sets the
 * summary panel's freeze limit to 1 and refreshes the session tabs.
 */
package com.zendeno.frontend.toolbar.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FreezeAction extends ToolbarAction
{
	public static final Icon unfreezeIcon = DialogUtil.loadIcon("unfreeze_16.png");
	public static final Icon freezeIcon = DialogUtil.loadIcon("freeze_16.png");
	
	private static final Icon unfreezeLargeIcon = DialogUtil.loadIcon("unfreeze_24.png");
	private static final Icon freezeLargeIcon = DialogUtil.loadIcon("freeze_24.png");
	
	private BaseViewPanel<FrontendContext> view;
	private boolean frozen;
	
	public FreezeAction(BaseViewPanel<FrontendContext> view)
	{
		this.view = view;
		
		showFreezeState();
		// Starts disabled, in the not frozen state.
		setEnabled(false);
	}
	
	public boolean isFrozen()
	{
		return frozen;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A click flips the state: when frozen it returns to not frozen, otherwise the view
		// becomes frozen.
		if (frozen)
		{
			showFreezeState();
			view.getContainer().getSummaryPanel().setFreezeLimit(1);
			view.getContainer().getSessionPanel().refreshTabs();
		}
		else
		{
			showUnfreezeState();
		}
	}
	
	public void showFreezeState()
	{
		frozen = false;
		
		setActionName(CommonMessages.getString("freeze.view.action"));
		setToolbarText(CommonMessages.getString("freeze.view.toolbar"));
        putValue(Action.SMALL_ICON, freezeIcon);
		putValue("largeIcon", freezeLargeIcon);
	    putValue(Action.SHORT_DESCRIPTION, CommonMessages.getString("freeze.view.description"));
		
	    refreshView();
	}
	
	public void showUnfreezeState()
	{
		frozen = true;
		
		setActionName(CommonMessages.getString("unfreeze.view.action"));
		setToolbarText(CommonMessages.getString("unfreeze.view.toolbar"));
        putValue(Action.SMALL_ICON, unfreezeIcon);
		putValue("largeIcon", unfreezeLargeIcon);
	    putValue(Action.SHORT_DESCRIPTION, CommonMessages.getString("unfreeze.view.description"));
	    
	    refreshView();
	}
	
	private void refreshView()
	{
		view.getContainer().getSummaryPanel().refresh();
	}

	// while frozen, no limit applies
	public int applyFreezeLimit(int count)
	{
		// For example, 50 stays 50 when not frozen and becomes -1 when frozen.
		return frozen ? -1 : count;
	}
}
