/*
 * History state titled "call tree" whose panel class is ThreadTreeHistoryItem.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.ui.tree.state.AbstractState;

public class SummaryState extends AbstractState<ThreadTreeHistoryItem>
{
	@Override
	public String getTitle()
	{
		return "call tree";
	}

	@Override
	protected Class<ThreadTreeHistoryItem> getPanelClass()
	{
		return ThreadTreeHistoryItem.class;
	}
}
