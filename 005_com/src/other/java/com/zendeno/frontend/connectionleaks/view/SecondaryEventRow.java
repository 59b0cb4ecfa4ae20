/*
 * Marks probe-child rows under an event row with the type "secondaryEvent"; all other behaviour
 * comes from EventRow.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.data.ProbeChild;

public class SecondaryEventRow extends EventRow {

	public SecondaryEventRow(ProbeChild child, AbstractLeaksTable leaksTable) {
		super(child, leaksTable);
	}

	@Override
	public String getType() {
		return "secondaryEvent";
	}
}
