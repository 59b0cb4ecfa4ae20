/*
 * Card panel that pairs the telemetries view, as main panel, with one group's TelemetryView, as
 * detail; refresh defers entirely to the superclass.
 */
package com.zendeno.frontend.probes.telemetry;

import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.i.a.table.LayoutPanel;

class NestedTelemetryView extends LayoutPanel {
  final ProbeTelemetriesView owner;

  NestedTelemetryView(ProbeTelemetriesView owner, BaseViewPanel main, BaseViewPanel detail) {
    super(main, detail);
    this.owner = owner;
  }

  @Override
  public void refresh() {
    super.refresh();
  }

}
