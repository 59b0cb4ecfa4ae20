/*
 * Extends the thread tree state writer so the menu it fills also gets the probe view's
 * add-to-tracker component, placed at normal priority plus 40, with the following order set one
 * higher.
 */
package com.zendeno.frontend.probehotspots;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.probe.tracker.actions.AddSelectionToTrackerMenu;
import com.zendeno.frontend.views.generic.threadtree.ThreadTreeStateWriter;

public class HotSpotsTreeConfig extends ThreadTreeStateWriter {

	public HotSpotsTreeConfig(ProbeHotSpotsView hotSpotsView) {
		super(hotSpotsView);
	}

	@Override
	protected void writeFields(MenuBuilder menuBuilder) {
		super.writeFields(menuBuilder);
		AddSelectionToTrackerMenu recordingAction = ((ProbeHotSpotsView) getView()).getRecordingAction();
		// The action only exists when the probe can track hot spots, so other menus stay
		// unchanged.
		if (recordingAction != null) {
			menuBuilder.addComponent(recordingAction.getComponent(), MenuBuilder.PRIORITY_NORMAL + 40);
			menuBuilder.setOrder(MenuBuilder.PRIORITY_NORMAL + 40 + 1);
		}
	}

}
