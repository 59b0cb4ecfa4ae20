/*
 * Shows an event's type as a colored enum cell whose values come from the probe's event metadata;
 * the descriptor is kept so each value can be mapped to an event icon.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.k.h.hotspot.EventTable;

import javax.swing.Icon;

/**
 * 
 * Column to display an enum value derived from an event property.
 */
public class EventTypeColumn extends ColoredEnumColumn {

	
	private ProbeDescriptor context;

	/**
	 * Constructor
	 */
	public EventTypeColumn(ProbeDescriptor descriptor, EventTable<?, ?> events) {
		super(ProbeMessages.getString("event.type.column"), descriptor.getProbeInfo().getEventMetaData(), events);
		this.context = descriptor;
	}

	@Override
	protected Icon createIcon(Integer integer) {
		// Shifts the value down by 10 before the icon lookup, so a value of 12 asks the descriptor
		// for icon 2; a null value would fail on unboxing.
		return context.getEventIcon(integer.intValue() - 10);
	}
}
