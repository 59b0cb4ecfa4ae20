/*
 * Telemetry comparison page that adds a probe selection step and a telemetry group step, then
 * compares the chosen measurements of the chosen group across snapshots. The first snapshot
 * processed fills the probe choosers and keeps its probe collection, and each later snapshot
 * narrows the choosers to its own probes. getTelemetryGroups turns the selected probe into its
 * telemetry groups, which the group and measurement steps read. The two panels exist only after
 * createViews, so every method that uses them needs createViews to have run first.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.cli.CliOption;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.impl.TelemetryComparisonResult;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison3.ComparisonPage;
import com.zendeno.frontend.comparison3.MeasurementSelectionPage;
import com.zendeno.settings.ProbeType;
import com.zendeno.export.ExportFormat;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Telemetry comparison
 */
public class TelemetryComparison extends ComparisonPage
{
  private ProbeSelectionPanel probePanel;
  private TelemetryIndexPanel telemetryPanel;
  /**
   * Probes of the first snapshot, searched by key to find a custom probe's meta data; null until
   * snapshot 0 has been processed.
   */
  private Collection<Probe3> probes;

  public TelemetryComparison(ProbeComparison wizard)
  {
    super(wizard, ComparisonType.PROBE_TELEMETRY);
  }

  @Override
  public String description()
  {
    return "Compares selected telemetry values of a selected probe between two or more snapshots. This works for all probes "
      + "that publish telemetries.";
  }

  @Override
  public void onFinish()
  {
    super.onFinish();
    // Passing null lists empties the custom chooser, shows its not-analyzed text and marks the
    // snapshots as not all analyzed.
    probePanel.setProbes(null, null);
  }

  @Override
  public void processSnapshot(int snapshotIndex, SnapshotData snapshotData) throws SnapshotException
  {
    super.processSnapshot(snapshotIndex, snapshotData);
    List<Probe3> customProbes = getCustomProbes(snapshotData, false);
    List<ProbeType> builtInProbes = getBuiltInProbes(snapshotData);
    // Snapshot 0 sets the full lists and later snapshots only remove entries, so the choosers end
    // up with the probes found in every snapshot. For example, A,B followed by B,C leaves B.
    if (snapshotIndex == 0)
    {
      probes = snapshotData.getProbes();
      probePanel.setProbes(customProbes, builtInProbes);
    }
    else
    {
      probePanel.removeProbes(customProbes, getBuiltInProbes(snapshotData));
    }
  }

  @Override
  protected void addOptions(List<CliOption> options)
  {
    super.addOptions(options);
    probePanel.addCliOptions(options);
    telemetryPanel.addCliOptions(options);
  }

  @Override
  public boolean applyOptions(Properties properties, ExportFormat format)
  {
    // The checks short-circuit: a failing base parse skips both panels, and a failing probe option
    // skips the group option.
    return super.applyOptions(properties, format)
      && probePanel.applyOptions(properties)
      && telemetryPanel.applyOptions(properties);
  }

  @Override
  public boolean needsAnalysis()
  {
    return true;
  }

  @Override
  protected void addParameters(ComparisonInfo comparison)
  {
    super.addParameters(comparison);
    probePanel.addParameters(comparison);
    telemetryPanel.addParameters(comparison);
  }

  @Override
  protected void createViews(List<ComparisonWizardStep> steps)
  {
    super.createViews(steps);
    // Created here after the base steps rather than in the constructor, so the probe step is added
    // ahead of the group step.
    probePanel = new ProbeSelectionPanel(this);
    telemetryPanel = new TelemetryIndexPanel(this);
    steps.add(probePanel);
    steps.add(telemetryPanel);
  }

  /**
   * Returns the telemetry groups of the selected probe. A custom probe is looked up among the probes of the first
   * snapshot.
   * @return the list of telemetry groups, or null if a custom probe is selected and the first snapshot was not processed.
   */
  public List<TelemetryGroup> getTelemetryGroups()
  {
    MetaDataImpl metaData = null;
    ProbeType builtInProbe = probePanel.getBuiltInProbe();
    // A selected built-in probe takes precedence. Otherwise the custom probe's key is searched in
    // the first snapshot's probes, and if several probes share the key the last one wins.
    if (builtInProbe != null)
    {
      metaData = builtInProbe.getMetaData2();
    }
    else if (probes != null)
    {
      String probeKey = probePanel.getCustomProbeName();
      for (Probe3 probe : probes)
      {
        if (probe.getKey().equals(probeKey))
        {
          metaData = probe;
        }
      }
    }
    else
    {
      // If the first snapshot hasn't been processed there is nothing to search, so callers get
      // null.
      return null;
    }
    return telemetriesOf(metaData);
  }

  public List<TelemetryGroup> getSelectedTelemetryGroups()
  {
    return telemetryPanel.getVisibleGroups();
  }

  private List<TelemetryGroup> telemetriesOf(MetaDataImpl metaData)
  {
    return metaData.getTelemetries();
  }

  @Override
  protected MeasurementSelectionPage createMeasurementPage()
  {
    return new TelemetryMeasurementSelector(this);
  }

  @Override
  protected Comparison createResult(ComparisonInfo info)
  {
    return new TelemetryComparisonResult(info, getComparisonContext());
  }

  @Override
  public int getFlags()
  {
    return 2 | super.getFlags();
  }
}
