/*
 * Table layout for hot-spot views whose layout menu appends the view's drill-down and details
 * actions after the inherited items.
 */
package com.zendeno.frontend.hotspot;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.window.common.table.TableLayout;

public class HotSpotLayout extends TableLayout {
	private HotSpotTableView view;

	public HotSpotLayout(HotSpotTableView view) {
		this(view, true);
	}

	/**
	 * Passing false skips init(), so a subclass can call init() itself once its own fields are
	 * set.
	 */
	protected HotSpotLayout(HotSpotTableView view, boolean init) {
		super(view);
		this.view = view;
		if (init) {
			init();
		}
	}

	@Override
	protected void populateLayoutMenu(MenuBuilder menu) {
		super.populateLayoutMenu(menu);
		menu.addAction(view.getDrillDownAction(), MenuBuilder.DEFAULT_GROUP);
		menu.addAction(view.getDetailsAction(), MenuBuilder.DEFAULT_GROUP);
		menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
	}
}
