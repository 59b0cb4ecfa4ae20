/*
 * Shared base for the probe hot spot and call tree pages. It adds one probe selection step, a
 * probe view model and the probe command-line option. Probe lists reach the selection step as
 * snapshots are added or removed. createViews creates the step, so it must run before any other
 * override here that uses the step.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.cli.CliOption;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison.wizard.view.ComparisonView;
import com.zendeno.frontend.comparison.wizard.view.ViewModel;
import com.zendeno.export.ExportFormat;

import java.util.List;
import java.util.Properties;

/**
 * Base class for the probe hot spot and probe call tree comparisons.
 */
public abstract class ProbeComparisonBase extends ComparisonView
{
  private ProbeSelectionPanel probeSelector;

  public ProbeComparisonBase(ProbeComparison owner)
  {
    super(owner);
  }

  @Override
  public boolean isSingleProbe()
  {
    // Returns true to mark that these comparisons work on a single probe.
    return true;
  }

  @Override
  protected ViewModel createViewModel()
  {
    return new ProbeViewModel(this);
  }

  @Override
  protected void createViews(List<ComparisonWizardStep> steps)
  {
    super.createViews(steps);
    probeSelector = new ProbeSelectionPanel(this);
    steps.add(probeSelector);
  }

  @Override
  protected void addParameters(ComparisonInfo comparison)
  {
    // Unlike TelemetryComparison, the probe parameters are added before the base's parameters.
    probeSelector.addParameters(comparison);
    super.addParameters(comparison);
  }

  @Override
  protected void addOptions(List<CliOption> options)
  {
    super.addOptions(options);
    probeSelector.addCliOptions(options);
  }

  @Override
  public boolean applyOptions(Properties settings, ExportFormat exportFormat)
  {
    // The probe options are applied only when the base options succeed.
    return super.applyOptions(settings, exportFormat) && probeSelector.applyOptions(settings);
  }

  @Override
  protected void onSnapshotAdded(SnapshotData snapshotData)
  {
    super.onSnapshotAdded(snapshotData);
    // Each added snapshot resets the choosers to that snapshot's probes, keeping the earlier
    // selection if it is still listed.
    probeSelector.setProbes(getCustomProbes(snapshotData, true), getBuiltInProbes(snapshotData));
  }

  @Override
  protected void onSnapshotRemoved(SnapshotData snapshotData)
  {
    super.onSnapshotRemoved(snapshotData);
    // Removal narrows the choosers to entries that also appear in the removed snapshot's lists.
    probeSelector.removeProbes(getCustomProbes(snapshotData, true), getBuiltInProbes(snapshotData));
  }
}
