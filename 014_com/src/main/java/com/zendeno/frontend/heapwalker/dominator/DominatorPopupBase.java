/*
 * Base context menu for reference views. It refreshes the view's action states just before the
 * popup opens. It then fills the menu with the referenced-objects action, any subclass view items,
 * the reference-holders action and a trailing separator.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.calltree.ContextMenu;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DominatorPopupBase extends ContextMenu
{
	public DominatorPopupBase(ReferencesView view)
	{
		super(view);
		
		addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Runs before the menu appears, so enabled states match the view's state when the
				// menu opens.
				view.updateActionStates();
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
	}

	protected ReferencesView getView()
	{
		// Casts the view given to the constructor; getCallTreeView below returns this and reaches
		// the base method through super, so the two do not recurse.
		return(ReferencesView) super.getCallTreeView();
	}

	@Override
	protected void populateMenu(MenuBuilder builder)
	{
		super.populateMenu(builder);
		
		addMenuSections(builder);

		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}

	protected void addMenuSections(MenuBuilder builder)
	{
		ReferencesView view = getView();
		addViewItems(builder, view);
		
		builder.addAction(view.getHoldersAction(), MenuBuilder.PRIORITY_NORMAL);
	}

	protected void addViewItems(MenuBuilder builder, ReferencesView view)
	{
		builder.addAction(view.getReferencedAction(), MenuBuilder.PRIORITY_NORMAL);
	}
	
	@Override
	protected CallTreeViewBase getCallTreeView()
	{
		return getView();
	}
}
