/*
 * Forwards every action event from the object-type box to the owning view's updateValueOptions, so
 * the value choices follow the selected object type.
 */
package com.zendeno.frontend.probe.tracking;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TrackingTypeListener implements ActionListener {
	final TrackingInfoView owner;

	TrackingTypeListener(TrackingInfoView owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.updateValueOptions();
	}

}
