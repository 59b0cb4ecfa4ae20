/*
 * Shows one removable tag per filter the container holds, labelled with the filter's tag
 * description and named after its column title; each tag's action removes its filter from the
 * container.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.gui.ActionTagLabel;
import com.zendeno.frontend.panels.ModeInfoPanel;
import com.zendeno.frontend.filter.Filter;

import java.util.List;

public class ActiveFilterBar<T> extends ModeInfoPanel
{

	private FilterContainer<?, T, ?, ?> container;

	public ActiveFilterBar(FilterContainer<?, T, ?, ?> container)
	{
		super(false);
		this.container = container;
		setOpaque(false);
		setVisible(false);
	}

	public void refreshTags()
	{
		List<Filter<T>> filters = container.getFilters();
		removeAll();
		for (Filter<T> filter : filters)
		{
			ActionTagLabel actionTagLabel = new ActionTagLabel(filter.getDescriptionForTagLabel(), e -> container.removeFilter(filter));
			actionTagLabel.setName(filter.columnTitle());
			add(actionTagLabel);
		}
		// Hidden while no filters exist, so the bar takes no room.
		setVisible(!filters.isEmpty());
		validate();
		repaint();
	}
}
