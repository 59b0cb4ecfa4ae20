/*
 * Supplies the filter source for the events table: a fixed internal name, a localized label, and a
 * query factory. Each typed pattern and its options become an AnyOfFilter built against the owning
 * view.
 */
package com.zendeno.frontend.eventcalc;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.ui.panels.table.filter.FilterProvider;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.table.filter2.AnyOfFilter;
import com.zendeno.frontend.probes2.ProbeMessages;

import org.openjdk.jmc.common.item.IItem;

public class EventsTableProvider extends FilterProvider<IItem>
{

	public EventsTableProvider(EventsView view)
	{
		super(view);
	}


	@Override
	public String getName()
	{
		return "jfr_events";
	}


	@Override
	public String getLabel()
	{
		return ProbeMessages.getString("events.show.label");
	}


	@Override
	public AbstractPatternFilter<IItem> createQuery(String pattern, FilterOptions options)
	{
		return new AnyOfFilter(getView(), pattern, options);
	}

}
