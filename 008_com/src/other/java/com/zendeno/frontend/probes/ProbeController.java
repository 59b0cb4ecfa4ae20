/*
 * Empty-state card for a probe with no recorded data; its message surrounds the given toolbar
 * action, which starts recording.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.welneria.framework.gui.ToolbarAction;

public class ProbeController extends EmptyPanel<MainWindow> {

	public ProbeController(ProbeListPanel host, ToolbarAction selectNextAction) {
		super(host, selectNextAction, "No data has been recorded for this probe. Press", "to start recording data");
	}
}
