package com.zendeno.frontend.eventcalc;

import com.welneria.framework.gui.nodes.Node2;

/**
 * Node that updateViews refreshes directly during refreshes from scratch.
 */
public interface RefreshableView extends Node2
{
	public void refreshView();
}
