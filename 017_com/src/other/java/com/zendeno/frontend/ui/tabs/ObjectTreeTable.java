/*
 * A tree table for an `AbstractObjectTab` that adds the tab's object filter to the row highlight
 * style. Both constructors call `initialize` after the superclass is built.
 */
package com.zendeno.frontend.ui.tabs;

import com.zendeno.frontend.framework.view.data.filter.ObjectFilter;
import com.zendeno.frontend.framework.view.tree.TreeTable;
import com.toolkit.gui.util.components.HighlightSet;

public class ObjectTreeTable extends TreeTable
{
	public ObjectTreeTable(AbstractObjectTab objectTab)
	{
		super(objectTab);
		initialize();
	}

	public ObjectTreeTable(AbstractObjectTab objectTab, boolean parentsMode)
	{
		super(objectTab, parentsMode);
		initialize();
	}

	protected void addStyle(HighlightSet style)
	{
		super.addStyle(style);
		ObjectFilter filter = ((AbstractObjectTab) getTab()).getFilter();
		if (filter != null)
		{
			// The old filter highlight is removed before the new one is added, so only the current
			// filter is highlighted. If there is no filter, any existing filter highlight is left
			// untouched.
			style.clear(HighlightSet.FILTER);
			style.add(filter, HighlightSet.FILTER);
		}
	}
}
