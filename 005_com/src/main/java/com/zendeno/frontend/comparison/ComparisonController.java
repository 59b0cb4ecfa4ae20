/*
 * Runs one kind of snapshot comparison: a subclass supplies the wizard steps, the chart view and
 * the per-snapshot processing, while this base class builds the comparison data, opens snapshot
 * files and reports progress to the wizard's overlay. The wizard calls initialize, which builds
 * the step list once and gathers the command-line options from a view that is not kept.
 * createComparisonView fills a ComparisonData, lets the subclass configure it, builds the view on
 * the Swing thread and hands that view to initializeType as the target. analyzeSnapshot opens one
 * file, passes it to a target ComparisonType at a given index and closes it afterwards.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.NativeLibraries;
import com.welneria.framework.wizard.ProgressPanel;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.cli.CliOption;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.base.recording.RecordingInfo;
import com.zendeno.core.engine.HeaderCodec;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.comparison.ComparisonType;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.Probe2;
import com.zendeno.settings3.ExportFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * The comparison controller is responsible for the UI as well as the calculations performed with
 * a comparison.
 */
public abstract class ComparisonController implements ProgressListener, ComparisonType
{
  /**
   * Owning wizard; it supplies the progress overlay, the sidebar frame and the compare action used
   * below.
   */
  private ComparisonWizard wizard;
  /**
   * Null until ensureSteps runs; it is then filled once by populateSteps and reused.
   */
  private List<ComparisonStep> steps;
  /**
   * Null until initialize runs.
   */
  private List<CliOption> comparisonTypes;

  protected ComparisonController( ComparisonWizard wizard )
  {
    this.wizard = wizard;
  }

  /** Returns the comparison name. */
  public abstract String getComparisonName();

  public abstract String getHeaderText();

  public abstract String getSubtitle();

  public abstract boolean isReady();

  public abstract boolean acceptFiles( List<File> files );

  protected abstract void populateSteps( List<ComparisonStep> steps );

  /**
   * Receives either this controller (from analyze) or a freshly built chart view (from
   * createComparisonView) as the target that snapshots are processed into.
   */
  protected abstract void initializeType( ComparisonType cmp ) throws SnapshotException;

  protected abstract void configureComparison( ComparisonData data );

  protected abstract AbstractComparisonView createChartView( ComparisonData data );

  /**
   * Also becomes the read-only flag of the data in createComparisonView.
   */
  public abstract boolean isIncremental();

  public void initialize()
  {
    // The list is created before addComparisonTypes fills it, and the steps are ensured first.
    comparisonTypes = new LinkedList();
    ensureSteps();
    addComparisonTypes(comparisonTypes);
  }

  public ComparisonWizard getWizard()
  {
    return wizard;
  }

  protected void addComparisonTypes( List<CliOption> comparisonTypes )
  {
    // A view over empty data is built only to ask its content view for options and is then
    // dropped.
    AbstractComparisonView comparisonView = createChartView(new ComparisonData());
    comparisonTypes.addAll(comparisonView.getContentView().createOptions());
  }

  public boolean checkProperties( Properties props, ExportFormat format )
  {
    // derived classes can implement this
    return true;
  }

  public void disposeSteps()
  {
    // Ensuring first lets this work even if initialize has not run.
    ensureSteps();
    for (ComparisonStep step : steps)
      step.onActivate();
  }

  public List<CliOption> getComparisonTypes()
  {
    return comparisonTypes;
  }

  public List<ComparisonStep> getSteps()
  {
    ensureSteps();
    return steps;
  }

  private void ensureSteps()
  {
    // Only the first call populates, so populateSteps runs at most once per controller.
    if (steps == null)
    {
      steps = new LinkedList();
      populateSteps(steps);
    }
  }

  //-----------------------------------------------------
  //  Implementation of ComparisonType
  //-----------------------------------------------------

  @Override
  public void init()
  {
    NativeLibraries.loadNativeLibs();
  }

  /**
   * Left empty because this controller, when used as its own target in analyze, collects nothing
   * per snapshot.
   */
  @Override
  public void processSnapshot( int pos, Snapshot snapshot ) throws SnapshotException
  {
  }

  @Override
  public void finish() throws SnapshotException
  {
  }

  @Override
  public boolean isReading()
  {
    // Makes setSnapshotLabel show the reading label when this controller is the target.
    return true;
  }

  @Override
  public int getFlags()
  {
    // Adds no trace flags; analyzeSnapshot passes the target's flags into TraceOptions.
    return 0;
  }

  public void analyze() throws SnapshotException
  {
    // Runs the subclass processing with this controller as the target, so no view is created.
    initializeType(this);
  }

  public AbstractComparisonView createComparisonView() throws SnapshotException
  {
    ComparisonData data = new ComparisonData();
    // The frame's current comparison count is the argument of the title message, so each new
    // comparison is numbered after the existing ones.
    int index = getFrame().getComparisonCount();
    data.setName(SnapshotMessages.getString("comparison.0.title", index));
    data.setIcon(getWizard().showOverlay().getIcon());
    data.setDescription(getComparisonName());
    data.setReadOnly(isIncremental());

    // Runs after the defaults are set, so the subclass sees and can change them.
    configureComparison(data);

    // callOnEdt returns the view built on the Swing thread; initializeType then runs on the
    // calling thread.
    AbstractComparisonView comparisonView =
        SwingUtils.callOnEdt(() -> createChartView(data));
    initializeType(comparisonView);
    return comparisonView;
  }

  public void reopenStep( String stepName )
  {
    // Every step with an equal name is reopened; unknown names are ignored.
    for (ComparisonStep step : steps)
      if (step.getName().equals(stepName))
        step.reopen();
  }

  public void onDispose()
  {
  }

  protected void setSnapshotLabel( ProgressPanel progressPanel,
                                  SnapshotFile snapshotFile, ComparisonType target )
  {
    String fileName = snapshotFile.getFile().getName();
    // Reading label for targets whose isReading is true, such as this controller; analyzing label
    // otherwise.
    progressPanel.append(target.isReading() ?
        SnapshotMessages.getString("reading.snapshot.0.label", fileName) :
        SnapshotMessages.getString("analyzing.snapshot.0.label", fileName));
    progressPanel.appendLine("");
    progressPanel.setSpinning(true);
  }

  protected ComparisonFrame getFrame()
  {
    // The frame is the settings object the wizard received in its constructor.
    return getWizard().createSidebar();
  }

  @Override
  public void progressAvailable( ProgressInfo e )
  {
    // The overlay update is posted to run later on the Swing side, so progress can be reported
    // from any thread.
    SwingUtils.runLater(() ->
    {
      ProgressPanel overlay = wizard.getOverlay();
      overlay.setProgress(e.getProgress());
      overlay.appendLine(e.getMessage().getText());
    });
  }

  protected void checkSnapshotSupported( SnapshotFile snapshotFile ) throws SnapshotException
  {
    File file = snapshotFile.getFile();
    AgentType agentType = AgentType.detect(file);
    // ZendeNo snapshots are always accepted and JFR ones too; other formats fail unless
    // supportsHprof is overridden.
    if (!supportsHprof() && agentType != AgentType.ZENDENO)
    {
      if (agentType != AgentType.JFR)
      {
        throw new SnapshotException(SnapshotMessages.getString("comparison.no.hprof.supported.alert"));
      }
    }
  }

  /**
   * Returning true lets checkSnapshotSupported accept every detected format.
   */
  protected boolean supportsHprof()
  {
    return false;
  }

  protected HeaderCodec createOptions()
  {
    // Header codec placed in the TraceOptions of each snapshot opened by analyzeSnapshot.
    return new HeaderCodec().withOption(false);
  }

  /**
   * Get the types that can be compared for a snapshot. If no probe information is available,
   * all types are returned.
   * @param mainSnapshot The snapshot whose recorded types to query
   * @return a list with available types
   */
  protected List<Probe2> getAvailableTypes( Snapshot mainSnapshot )
  {
    RecordingInfo.RecordedState telemetryInfo = mainSnapshot.getTelemetryInfo();
    if (!telemetryInfo.isAvailable() || !telemetryInfo.hasAnyProbe())
      return Arrays.asList(Probe2.values());

    List<Probe2> available = new ArrayList();
    Probe2[] allTypes = Probe2.values();
    for (Probe2 type : allTypes)
    {
      // A probe type counts only if the snapshot has a state for its key and that state is
      // recorded; a type with no state entry is left out.
      RecordingInfo.ProbeRecordedState probeState = telemetryInfo.getProbeState(type.getKey());
      if (probeState != null && probeState.isRecorded())
        available.add(type);
    }
    return available;
  }

  /**
   * Get a list of all probe configs in the snapshot that are not one of the built-in ones.
   * @param snapshot The snapshot whose probes to query.
   * @param payload Only return payload probes when this is specified.
   */
  protected List<FrontendProbeMetaData> getUnassignedProbes( Snapshot snapshot, boolean payload )
  {
    Collection<FrontendProbeMetaData> probes = snapshot.getProbes();
    List<FrontendProbeMetaData> unassignedProbes = new ArrayList();
    for (FrontendProbeMetaData config : probes)
      if (Probe2.findByKey(config.getKey()) == null && (!payload || config.isPayload()))
        unassignedProbes.add(config);

    return unassignedProbes;
  }

  protected void analyzeSnapshot( SnapshotFile snapshotFile, int index, ComparisonType comparison )
      throws SnapshotException
  {
    ProgressPanel progressPanel = getWizard().getOverlay();
    // The label is shown before the format check, so a rejected file is named in the overlay when
    // the exception is thrown.
    setSnapshotLabel(progressPanel, snapshotFile, comparison);
    checkSnapshotSupported(snapshotFile);
    // Flags and event types come from the target, so each view decides what is loaded.
    TraceOptions traceOptions = new TraceOptions(comparison.getFlags(), createOptions(),
        comparison.getApplicableTypes());
    // This controller, a ProgressListener, is the last argument; its progressAvailable forwards
    // progress to the overlay.
    Snapshot snapshot = Snapshot.open(snapshotFile.getFile(), traceOptions, false,
        ObfuscatorType.NONE, null, ConfigManager.getInstance().getLicenseSettings().getJvmArgs(),
        this);

    try
    {
      comparison.processSnapshot(index, snapshot);
    }
    finally
    {
      // Runs even when processSnapshot throws, so the snapshot is always closed.
      snapshot.close();
    }
  }
}
