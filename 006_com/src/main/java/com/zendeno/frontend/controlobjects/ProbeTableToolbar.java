package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.probe.actions.AddToTrackerMenu;
import com.zendeno.frontend.memory.controls.ViewMouseHelper;

/**
 * Toolbar of the control objects table, built from the inherited entries plus high-priority
 * entries taken from the owning view.
 */
public class ProbeTableToolbar extends BaseTableView {
	private ControlObjectsView owner;

	public ProbeTableToolbar(ControlObjectsView owner) {
		super(owner);
		this.owner = owner;
		initialize();
	}

	@Override
	protected void populate(MenuBuilder builder) {
		super.populate(builder);
		
		// The tracker menu and the heap walker helper are added only when the view supplies them.
		// The summary panel entry and the closing separator are always added.
		AddToTrackerMenu addToTrackerMenu = owner.getEventCharts();
		if (addToTrackerMenu != null) {
			builder.addItem(addToTrackerMenu.buildMenu(), MenuBuilder.PRIORITY_HIGH);
		}
		
		ViewMouseHelper mouseHelper = owner.getHeapWalkerPanel();
		if (mouseHelper != null) {
			builder.addAction(mouseHelper, MenuBuilder.PRIORITY_HIGH);
		}

		builder.addAction(owner.getSummaryPanel(), MenuBuilder.PRIORITY_HIGH);
		builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
	}
}
