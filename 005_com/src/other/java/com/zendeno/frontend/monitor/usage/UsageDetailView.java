/*
 * Context menu for the usage view that places its mark action and a spacer ahead of the inherited
 * items. The list view passed in must be a UsageView, since addMenuItems casts to it.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.table.bar.HeaderRenderer;
import com.zendeno.frontend.table.bar.ObjectListView;

public class UsageDetailView extends HeaderRenderer
{

	public UsageDetailView(ObjectListView listView)
	{
		super(listView);
	}

	@Override
	protected void addMenuItems(MenuBuilder b)
	{
		b.addAction(((UsageView) getView()).getMarkAction(), MenuBuilder.PRIORITY_LOW);
		b.addSpacer(MenuBuilder.PRIORITY_LOW);
		super.addMenuItems(b);
	}


}
