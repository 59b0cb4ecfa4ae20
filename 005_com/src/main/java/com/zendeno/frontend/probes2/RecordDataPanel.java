/*
 * Labeled button panel that places a caller-supplied action between the record-data prefix and
 * suffix messages.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.ToolbarAction;

public class RecordDataPanel extends com.zendeno.frontend.d.display.LabeledButtonPanel<com.zendeno.frontend.FrontendContext> {
	public RecordDataPanel(ProbePanel session, ToolbarAction action) {
		super(session, action,
				ProbeMessages.getString("press.record.data.prefix"), 
				ProbeMessages.getString("press.record.data.suffix"));
	}

}
