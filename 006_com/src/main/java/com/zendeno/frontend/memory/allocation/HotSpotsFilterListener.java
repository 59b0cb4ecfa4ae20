/*
 * Refreshes the hot spots view when the filtered-classes combo box fires, after setting a
 * predefined cursor on the session component; the result arrives later through onResponse.
 */
package com.zendeno.frontend.memory.allocation;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HotSpotsFilterListener implements ActionListener
{
	final AllocationHotSpotsView owner;

	HotSpotsFilterListener(final AllocationHotSpotsView owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.getSession().setCursor(Cursor.getPredefinedCursor(3));
		owner.refreshContent(false, false, false);
	}
}
