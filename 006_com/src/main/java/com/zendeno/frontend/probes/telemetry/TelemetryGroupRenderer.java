package com.zendeno.frontend.probes.telemetry;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.welneria.framework.gui.hyperlink.HyperlinkListCellRenderer;

import javax.swing.JList;

/**
 * Renders each combo entry as just its feature id; the value must be a TelemetryDescriptor.
 */
class TelemetryGroupRenderer extends HyperlinkListCellRenderer {

  @Override
  protected void customizeBuilder(StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelection, boolean cellHasFocus) {
    TelemetryDescriptor group = (TelemetryDescriptor)value;
    builder.add(group.getId());
  }
}
