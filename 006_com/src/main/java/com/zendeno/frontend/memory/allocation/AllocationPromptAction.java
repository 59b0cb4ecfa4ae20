/*
 * A card panel joining two view panels; it selects the owning view's content view before the
 * superclass handles showing, and reports auto-close as disabled.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.i.a.table.LayoutPanel;

class AllocationPromptAction extends LayoutPanel
{
	final AllocationView owner;

	AllocationPromptAction(final AllocationView owner, BaseViewPanel panel1, BaseViewPanel panel2)
	{
		super(panel1, panel2);
		this.owner = owner;
	}

	@Override
	protected void onShown()
	{
		// The content view is selected before the superclass handles the showing.
		owner.contentView.onSelected();
		super.onShown();
	}

	protected boolean isAutoCloseEnabled()
	{
		return false;
	}
}
