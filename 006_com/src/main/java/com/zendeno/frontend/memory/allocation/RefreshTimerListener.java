/*
 * Runs when the refresh timer fires and, while holding the content view's lock, shows the wait
 * card only if recording is still set.
 */
package com.zendeno.frontend.memory.allocation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshTimerListener implements ActionListener
{
	final AllocationView owner;

	RefreshTimerListener(final AllocationView owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		synchronized (owner.contentView)
		{
			if (owner.recording)
				owner.showCard("wait");
		}
	}
}
