package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.views.MemoryView;

/**
 * Panel whose detail view shows the allocation hot spots.
 */
public class ClassPanel extends HotSpotsPanel
{
	/**
	 * Creates the panel.
	 *
	 * @param view the memory view.
	 */
	public ClassPanel(MemoryView view)
	{
		super(view);
	}

	/**
	 * The detail view shows allocation hot spots for the main window.
	 */
	@Override protected AbstractHotSpotsView createDetailView()
	{
		return new AllocationHotSpotsView(getMainWindow(), this);
	}
}
