/*
 * Table cell renderer that shows a telemetry entry's name, followed by its kind in brackets in
 * gray.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.renderers.ButtonPanelBase;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.backend.telemetry.TelemetryEntry;

import javax.swing.JTable;

public class TelemetryNameRenderer extends ButtonPanelBase {

	@Override
	protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		StyledLabelBuilder builder = new StyledLabelBuilder();
		// Values that are not a TelemetryEntry add nothing to the builder.
		if (value instanceof TelemetryEntry) {
			TelemetryEntry entry = (TelemetryEntry) value;
			builder.add(entry.getName());
			builder.add(" [" + entry.getKind() + "]", UiConstants.grayColor);
		}
		// Old style ranges are cleared before the new text is applied, so styling from a previous
		// cell does not carry over.
		clearStyleRanges();
		builder.configure(this);
	}

}
