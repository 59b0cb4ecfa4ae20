/*
 * A titled section that shows its owning ProbeEventsView as its body, built from the owner's
 * shared LayoutSizes and the trigger host's filter and match modes; it is always enabled.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.frontend.ui.shared.sections.SectionPanelBase;

import javax.swing.JComponent;

class EventPhasePanel extends SectionPanelBase {
	final ProbeEventsView owner;

	EventPhasePanel(ProbeEventsView owner, String title) {
		super(title, owner.eventOptions, owner.getHost().getFilterMode(), owner.getHost().getMatchMode(), owner.getHost());
		this.owner = owner;
		register(this);
	}

	protected boolean isSectionEnabled() {
		return true;
	}

	protected JComponent createBody() {
		return owner;
	}
}
