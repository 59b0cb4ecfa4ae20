/*
 * Toolbar action that appears as an "Add To Tracker" menu, with one entry per
 * TrackProbeValueAction in the given list. Enabling or disabling the menu applies the same state
 * to every item action. The menu starts disabled.
 */
package com.zendeno.frontend.probe.actions;

import com.welneria.framework.gui.EnabledSyncAction;
import com.welneria.framework.gui.MenuToolbarAction;
import com.zendeno.frontend.FrontendUtil;

import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;

public class AddToTrackerMenu extends MenuToolbarAction {
	private static final Icon smallIcon = FrontendUtil.loadImage("add_to_tracker_16.png");
	private static final Icon largeIcon = FrontendUtil.loadImage("add_to_tracker_24.png");

	private List items;

	public AddToTrackerMenu(List items, String type) {
		// items must be set before buildMenu runs in the next line.
		this.items = items;
		init(buildMenu(), 0);
		putValue(NAME, "Add Selection To Tracker");
		putValue(SHORT_DESCRIPTION, "Add the selected " + type + " to the tracker");
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue("toolbarText", new String[] { "Add To", "Tracker" });
		setEnabled(false);
	}

	public List getItems() {
		return items;
	}

	public JMenu buildMenu() {
		JMenu menu = new EnabledSyncAction(this, "Add Selection To Tracker");
		menu.setIcon(smallIcon);

		for (Iterator it = items.iterator(); it.hasNext();) {
			// Every element of items must be a TrackProbeValueAction, otherwise the cast throws.
			TrackProbeValueAction action = (TrackProbeValueAction) it.next();
			menu.add(action);
		}
		return menu;
	}

	@Override
	protected boolean shouldCopyIcons() {
		return false;
	}

	/**
	 * Also called from the constructor, so the item actions start disabled together with the menu.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		for (Iterator it = items.iterator(); it.hasNext();) {
			TrackProbeValueAction action = (TrackProbeValueAction) it.next();
			action.setEnabled(enabled);
		}
	}
}
