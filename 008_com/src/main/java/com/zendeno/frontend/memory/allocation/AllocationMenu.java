package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.calltree.ThreadTreeStateWriter;
import com.zendeno.frontend.views.memory.HotSpotsViewListener;

import javax.swing.JMenuItem;

/**
 * "Context-aware" menu for the hot spots view.
 */
public class AllocationMenu extends ThreadTreeStateWriter
{
	/**
	 * Only set by writeFields, so setMenuItemVisible must not be called before the menu is built.
	 */
	private JMenuItem liveOnlyItem;

	/**
	 * Creates the context menu.
	 * @param v the hot spots view pane.
	 */
	public AllocationMenu(AbstractHotSpotsView v)
	{
		super(v);
	}

	/**
	 * Selectively displays or hides the "live objects only" menu item.
	 * @param enable true if the item should be displayed.
	 */
	public void setMenuItemVisible(boolean enable)
	{
		liveOnlyItem.setVisible(enable);
	}

	// Overridden methods
	@Override protected void writeFields(MenuBuilder p)
	{
		super.writeFields(p);

		final AbstractHotSpotsView view = (AbstractHotSpotsView)getOwner();

		p.addItem(view.getPrimaryAction(), MenuBuilder.ACTIONS);

		liveOnlyItem = p.addItem(view.getLiveOnlyAction(), MenuBuilder.ITEM_GROUP);			
		// The item is hidden when the view already shows live objects only.
		liveOnlyItem.setVisible(view.getLivenessMode() != LivenessMode.LIVE);

		// The separator goes after the item group.
		p.addSeparator(MenuBuilder.ITEM_GROUP + 1);
		// The two panel items are added only for views that implement the listener.
		if (view instanceof HotSpotsViewListener)
		{
			final HotSpotsViewListener listener = (HotSpotsViewListener)view;
			p.addItem(listener.getPrimaryPanel(), MenuBuilder.EXTRA);
			p.addItem(listener.getSecondaryPanel(), MenuBuilder.EXTRA);
			p.addSeparator(MenuBuilder.EXTRA);
		}
		p.addSeparator(MenuBuilder.FOOTER);
		p.addItem(view.getOptions().getMenuAction(), MenuBuilder.FOOTER);
	}
}
