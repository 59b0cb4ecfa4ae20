/*
 * Dominator context menu that adds the view's unreferenced-objects toggle after the base view
 * items.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class DominatorMenu extends DominatorPopupBase
{
	public DominatorMenu(AbstractDominatorView view)
	{
		super(view);		
	}

	@Override
	protected void addMenuSections(MenuBuilder builder)
	{
		super.addMenuSections(builder);
	}

	@Override
	protected void addViewItems(MenuBuilder builder, ReferencesView view)
	{
		super.addViewItems(builder, view);
		
		// The cast holds while getView returns the view given to the constructor, which only
		// accepts an AbstractDominatorView.
		builder.addAction(((AbstractDominatorView)view).collectSelectedNodes(), MenuBuilder.PRIORITY_NORMAL);
	}
}
