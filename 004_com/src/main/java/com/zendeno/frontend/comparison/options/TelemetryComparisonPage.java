/*
 * Wizard page for one telemetry type that builds a telemetry parameter editor from the wizard's
 * snapshots and that type, and offers a measurement sub-page. It declares the telemetry snapshot
 * feature as required and supplies no help key.
 */
package com.zendeno.frontend.comparison.options;

import com.zendeno.core.config.SnapshotFeature;
import com.zendeno.core.data.telemetry.TelemetryType;
import com.zendeno.frontend.comparison.parameters.ParameterEditor;
import com.zendeno.frontend.comparison.parameters.ParameterWriter;
import com.zendeno.frontend.comparison.parameters.editors.TelemetryParameterEditor;

import java.util.EnumSet;

public class TelemetryComparisonPage
    extends ComparisonPageBase {

  public TelemetryComparisonPage(TelemetryComparisonWizard wizard, TelemetryType type) {
    super(wizard, type);
  }

  @Override
  protected ParameterEditor createParameterEditor(ParameterWriter writer) {
    return new TelemetryParameterEditor(writer, getSnapshots(), getTelemetryType());
  }

  @Override
  public String getHelpKey() {
    return null;
  }

  @Override
  protected MeasurementPageBase createMeasurementPage() {
    return new MeasurementComparisonPage(this);
  }

  @Override
  protected boolean isMeasurementSupported() {
    // Object statistics never get a measurement choice, even when the base class would allow one;
    // the other telemetry types follow the base rule unchanged.
    return super.isMeasurementSupported() && getTelemetryType() != TelemetryType.OBJECT_STATISTICS;
  }

  @Override
  public EnumSet<SnapshotFeature> getRequiredFeatures() {
    return SnapshotFeature.TELEMETRY.asSet();
  }
}
