/*
 * Wizard for comparing telemetry across snapshots: a snapshot selection step followed by one
 * comparison page each for object, class and thread statistics, with a fixed description text.
 */
package com.zendeno.frontend.comparison.options;

import com.zendeno.core.data.telemetry.TelemetryType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.comparison.model.ComparisonOwner;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.WizardStep;

import java.util.ArrayList;
import java.util.List;

public class TelemetryComparisonWizard
    extends ComparisonWizard {

  public TelemetryComparisonWizard(CompareIcons icons, ComparisonOwner owner) {
    super(FrontendMessages.getMessage("telemetry.comparison.wizard.title"),
        FrontendMessages.getMessage("choose.telemetry.comparison.label"), icons, owner);
  }

  @Override
  protected List<WizardStep> createSteps() {
    ArrayList<WizardStep> result = new ArrayList<WizardStep>();
    // Snapshot selection comes first in the list, ahead of the three telemetry pages, each built
    // with its own TelemetryType; of these, only the object statistics page offers no measurement
    // sub-page.
    result.add(new SnapshotSelectPage(this));
    result.add(new TelemetryComparisonPage(this, TelemetryType.OBJECT_STATISTICS));
    result.add(new TelemetryComparisonPage(this, TelemetryType.CLASS_STATISTICS));
    result.add(new TelemetryComparisonPage(this, TelemetryType.THREAD_STATISTICS));
    return result;
  }

  @Override
  protected String getDescription() {
    return FrontendMessages.getText("comparison.choose.snapshots.telemetries",
        "All comparisons are between multiple snapshots and compare certain values of the selected telemetry type.");
  }
}
