/*
 * Filter bar for the thread history panel. Its filter types are the ThreadFilter values, changing
 * the type refreshes the owning panel, and focus goes to the panel's bar view.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.HistoryComboBoxModel;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.ui.FilterPanel;

import javax.swing.JComponent;

public class ThreadUsagesView extends FilterPanel
{
	private ThreadHistoryView owner;

	public ThreadUsagesView( ThreadHistoryView owner )
	{
		super( owner );
		this.owner = owner;
	}

	protected ThreadFilter[] getFilterTypes()
	{
		return ThreadFilter.values();
	}

	@Override
	public String getItemName()
	{
		return "usages";
	}

	@Override
	protected JComponent getFocusTarget()
	{
		return owner.getBarView();
	}

	@Override
	protected void onTypeChanged()
	{
		owner.refresh();
	}

	@Override
	protected HistoryComboBoxModel getFilterModel()
	{
		// The combo box history is obtained from HistoryComboBoxModel by the key "threadHistory".
		return HistoryComboBoxModel.getInstance( "threadHistory" );
	}

	@Override
	protected FilterItem[] getTypes()
	{
		return getFilterTypes();
	}
}
