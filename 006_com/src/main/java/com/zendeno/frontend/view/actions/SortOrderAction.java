/*
 * Base for sort actions that remember a sort level and show an up or down arrow for the active
 * direction, or a spacer icon otherwise; subclasses supply actionPerformed.
 */
package com.zendeno.frontend.view.actions;

import com.zendeno.frontend.FrontendUtil;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class SortOrderAction extends AbstractAction {

	private static final Icon upIcon = FrontendUtil.loadImage("up_16.png");
	private static final Icon downIcon = FrontendUtil.loadImage("down_16.png");
	
	/**
	 * Only stored and handed out through getLevel; the action itself never reads it.
	 */
	private int level;
	
	public SortOrderAction(String name, int level) {
		this.level = level;
		putValue(NAME, name);
		putValue(SMALL_ICON, FrontendUtil.spacerIcon);
		putValue(SHORT_DESCRIPTION, name);
	}
	
	public int getLevel() {
		return level;
	}

	public void resetIcon() {
		putValue(SMALL_ICON, FrontendUtil.spacerIcon);
	}
	
	public void setAscending(boolean asc) {
		putValue(SMALL_ICON, asc ? upIcon : downIcon);
	}
	
}
