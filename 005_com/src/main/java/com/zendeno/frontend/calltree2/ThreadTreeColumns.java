/*
 * Builds the context menu for call tree nodes by adding, after the inherited entries, actions
 * taken from the CallTreeContext. Expand, collapse, find, hide and the analysis menu are always
 * added. Tracking, filter, root-change, source and export actions appear only when the context
 * reports support for them. Entries go into a low and a lowest priority group, each followed by a
 * spacer.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;

public class ThreadTreeColumns extends NodeContextMenu {
	public ThreadTreeColumns(CallTreeContext context) {
		super(context);
	}

	protected ThreadTreeColumns(AbstractCallTreeView view, boolean flag) {
		super(view, flag);
	}

	@Override
	protected void populate(MenuBuilder menu) {
		super.populate(menu);
		// getContext() must return a CallTreeContext here, or the cast throws ClassCastException.
		CallTreeContext owner = (CallTreeContext)this.getContext();
		menu.addAction(owner.getExpandAction(), MenuBuilder.PRIORITY_LOW);
		menu.addAction(owner.getCollapseAction(), MenuBuilder.PRIORITY_LOW);
		menu.addAction(owner.getFindAction(), MenuBuilder.PRIORITY_LOW);
		menu.addAction(owner.getHideAction(), MenuBuilder.PRIORITY_LOW);

		if(owner.isTrackingSupported()) {
			menu.addAction(owner.getTrackingAction(), MenuBuilder.PRIORITY_LOW);
		}

		menu.addSpacer(MenuBuilder.PRIORITY_LOW);

		if(owner.isFilteringSupported()) {
			menu.addAction(owner.getAddFilterAction(), MenuBuilder.PRIORITY_LOW);
			menu.addAction(owner.getRemoveFilterAction(), MenuBuilder.PRIORITY_LOW);
		}

		if(owner.isRootChangeSupported()) {
			menu.addAction(owner.getSetRootAction(), MenuBuilder.PRIORITY_LOW);
			menu.addAction(owner.getResetRootAction(), MenuBuilder.PRIORITY_LOW);
		}

		menu.addAction(owner.getAnalysisMenu().getAction(), MenuBuilder.PRIORITY_LOW);
		// The spacer priority is one above PRIORITY_LOW rather than PRIORITY_LOW itself, and the
		// same pattern is used for the lowest group below.
		menu.addSpacer(Integer.valueOf(MenuBuilder.PRIORITY_LOW.intValue() + 1));

		if(owner.isSourceSupported()) {
			menu.addAction(owner.getShowSourceAction(), MenuBuilder.PRIORITY_LOWEST);
		}

		if(owner.isExportSupported()) {
			menu.addAction(owner.getExportAction(), MenuBuilder.PRIORITY_LOWEST);
		}

		menu.addSpacer(Integer.valueOf(MenuBuilder.PRIORITY_LOWEST.intValue() + 1));
	}
}
