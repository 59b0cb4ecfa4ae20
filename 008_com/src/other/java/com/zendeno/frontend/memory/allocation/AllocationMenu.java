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

		p.addAction(view.getPrimaryAction(), MenuBuilder.PRIORITY_NORMAL + 40);

		liveOnlyItem = p.addAction(view.getLiveOnlyAction(), MenuBuilder.PRIORITY_NORMAL);			
		// The item is hidden when the view already shows live objects only.
		liveOnlyItem.setVisible(view.getLivenessMode() != LivenessMode.LIVE);

		// The separator goes after the item group.
		p.addSeparator(MenuBuilder.PRIORITY_NORMAL + 1);
		// The two panel items are added only for views that implement the listener.
		if (view instanceof HotSpotsViewListener)
		{
			final HotSpotsViewListener listener = (HotSpotsViewListener)view;
			p.addItem(listener.getPrimaryPanel(), MenuBuilder.PRIORITY_LOW + 20);
			p.addItem(listener.getSecondaryPanel(), MenuBuilder.PRIORITY_LOW + 20);
			p.addSeparator(MenuBuilder.PRIORITY_LOW + 20);
		}
		p.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
		p.addAction(view.getOptions().getMenuAction(), MenuBuilder.PRIORITY_BOTTOM);
	}
}
