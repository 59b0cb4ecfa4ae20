/*
 * Wizard step where the user picks the probe to compare, either a built-in or a custom one,
 * through two radio buttons that are each bound to a chooser. Owning pages send probe lists for
 * each snapshot through setProbes and removeProbes. These update the choosers on the event thread
 * and make a source available only while its chooser has entries. Switching to custom probes
 * before all snapshots are analyzed asks for confirmation and then queues an analysis task.
 * addParameters writes the chosen probe, or the probe given by the probeid option, into the
 * comparison's parameters.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.cli.CliOption;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views2.ProbeManager;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.ParameterValue;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.AnalyzeSnapshotsStep;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.views.probe.selection.BuiltInProbeChooser;
import com.zendeno.settings.ProbeType;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard step that selects either a built-in probe or a custom probe.
 */
public class ProbeSelectionPanel extends ComparisonWizardStep
{
  /**
   * The two probe sources, one radio button each; toString returns the label.
   */
  private enum ProbeSource
  {
    BUILT_IN("Built-in probes"),
    CUSTOM("Custom probes");

    private String label;

    private ProbeSource(String label)
    {
      this.label = label;
    }

    @Override
    public String toString()
    {
      return label;
    }
  }

  private static final String CLASS_NAME = ProbeSelectionPanel.class.getName();

  /**
   * Keys under which addParameters stores the probe's display name, its meta data key and its
   * payload id.
   */
  public static final String PROBE_KEY = "probe";
  public static final String META_DATA_KEY = "probeMetaData";
  public static final String PAYLOAD_ID_KEY = "payloadId";

  private RadioButtonGroup<ProbeSource> sourceButtons;
  private BuiltInProbeChooser builtInChooser;
  private CustomProbeChooser customChooser;
  /**
   * Set to true only when setProbes receives a non-null custom list. While it is false, choosing
   * custom probes leads to the confirmation dialog and the analysis.
   */
  private boolean allSnapshotsAnalyzed = false;
  /**
   * The last accepted source button; it is selected again when the user cancels the confirmation.
   */
  private JRadioButton selectedButton;
  /**
   * Probe id from the probeid option. When it is set, addParameters uses it instead of the
   * choosers.
   */
  private String probeId;

  public ProbeSelectionPanel(AbstractComparison wizard)
  {
    super(wizard, CLASS_NAME);
    init();
  }

  public boolean isCustomSelected()
  {
    return sourceButtons.isSelected(ProbeSource.CUSTOM);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // Only source-button events are handled here; all other events, such as those from the custom
    // chooser, go to the base step.
    if (sourceButtons.contains(source))
    {
      if (sourceButtons.getValueOf(source) == ProbeSource.CUSTOM)
      {
        if (!allSnapshotsAnalyzed)
        {
          // On cancel, selecting the previous button again undoes the click, and selectedButton
          // keeps its old value.
          if (!IconLoader.showConfirmDialog(this, "Confirm analyze all snapshots",
          "All snapshots have to be analyzed in order to determine the available probes.\n\nDo you wish to proceed?",
          ProceedOption.PROCEED, ProceedOption.CANCEL, 3).isProceed())
          {
            selectedButton.setSelected(true);
            return;
          }
          analyzeAllSnapshots();
        }
      }
      // Also reached after the user agrees, so the custom button becomes the remembered choice.
      selectedButton = (JRadioButton) source;
    }
    else
    {
      super.actionPerformed(e);
    }
  }

  private void analyzeAllSnapshots()
  {
    ComparisonWizard wizard = getComparisonWizard();
    wizard.addTask(new AnalyzeSnapshotsStep(this));
    // Once the queued tasks finish, the custom button is enabled only if the analysis filled the
    // custom chooser; the change is posted to the event thread.
    wizard.runAfterTasks(() -> EventQueue.invokeLater(() -> sourceButtons.getButton(ProbeSource.CUSTOM).setEnabled(customChooser.getItemCount() > 0)));
  }

  @Override
  protected NamedStep createStep()
  {
    return new NamedStep(getName())
    {
      @Override
      public boolean validate(WizardPanel panel)
      {
        // In headless mode this check is skipped, so the step passes even when both choosers are
        // empty.
        if (!FrontendApplication.getInstance().isHeadless() && builtInChooser.getItemCount() == 0 && customChooser.getItemCount() == 0)
        {
          showError("No recorded probes could be found in the selected snapshots.");
          return false;
        }
        return true;
      }
    };
  }

  /**
   * Returns null unless the built-in source is selected; TelemetryComparison relies on that null
   * to look up the custom probe instead.
   */
  public ProbeType getBuiltInProbe()
  {
    if (sourceButtons.isSelected(ProbeSource.BUILT_IN))
    {
      return builtInChooser.getSelectedValue();
    }
    return null;
  }

  /**
   * Returns the probe's key, not its display name, and null while the built-in source is selected.
   */
  public String getCustomProbeName()
  {
    if (sourceButtons.isSelected(ProbeSource.CUSTOM))
    {
      return customChooser.getSelectedValue().getKey();
    }
    return null;
  }

  public void addParameters(ComparisonInfo comparison)
  {
    String probeName = null;
    String metaDataKey = null;
    int payloadId = 0;
    // The probeid option takes precedence. Only the meta data key is derived from it, so no Probe
    // parameter is stored and the payload id stays 0.
    if (probeId != null)
    {
      metaDataKey = Probe3.getMetaDataForKey(probeId);
    }
    else if (sourceButtons.isSelected(ProbeSource.BUILT_IN))
    {
      ProbeType probe = builtInChooser.getSelectedValue();
      // For a built-in probe, the display name comes from toString, the meta data key from getName
      // and the payload id from getCode.
      probeName = probe.toString();
      metaDataKey = probe.getName();
      payloadId = probe.getCode();
    }
    else
    {
      Probe3 probe = customChooser.getSelectedValue();
      probeName = probe.getName();
      metaDataKey = probe.getKey();
      payloadId = probe.getPayloadId();
    }
    if (probeName != null)
    {
      comparison.getParameters().put(PROBE_KEY, new ParameterValue("Probe", probeName));
    }
    comparison.getParameters().put(META_DATA_KEY, new ParameterValue(null, metaDataKey));
    comparison.getParameters().put(PAYLOAD_ID_KEY, new ParameterValue(null, payloadId));
  }

  public void addCliOptions(List<CliOption> options)
  {
    options.add(ProbeManager.PROBE_OPTION);
  }

  public boolean applyOptions(Properties settings)
  {
    // A missing or empty probeid makes option parsing fail, with a message on standard error.
    probeId = settings.getProperty("probeid", null);
    if (probeId == null || probeId.length() == 0)
    {
      System.err.println("Please specify the view option probeid to select a specific probe.");
      return false;
    }
    return true;
  }

  @Override
  protected void initialize()
  {
    super.initialize();
    customChooser = new CustomProbeChooser();
    builtInChooser = new BuiltInProbeChooser();
    sourceButtons = new RadioButtonGroup<ProbeSource>(ProbeSource.values());
    // Records the initially selected button, so that a cancelled switch has something to restore.
    selectedButton = sourceButtons.getSelected();
  }

  @Override
  protected void registerListeners()
  {
    super.registerListeners();
    customChooser.addActionListener(this);
    sourceButtons.addActionListener(this);
  }

  @Override
  protected JPanel createPanel()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]para[]"));
    panel.add(new PlainTextArea("Please select the probe for which the comparison should be performed:"),
      "spanx, growx");
    JRadioButton buttonForBuiltIn = sourceButtons.getButton(ProbeSource.BUILT_IN);
    panel.add(buttonForBuiltIn);
    panel.add(SwingLafUtils.bindToToggleInverted(builtInChooser, buttonForBuiltIn), "growx");
    JRadioButton buttonForCustom = sourceButtons.getButton(ProbeSource.CUSTOM);
    panel.add(buttonForCustom);
    panel.add(SwingLafUtils.bindToToggleInverted(customChooser, buttonForCustom), "growx");
    panel.add(new PlainTextArea("Only probes that were recorded in all selected snapshots are listed in the drop-down "
      + "lists above."), "spanx, growx");
    return panel;
  }

  public void setProbes(List<Probe3> probes, List<ProbeType> builtInProbes)
  {
    // Computed on the calling thread because it depends only on the argument; a null custom list
    // marks the snapshots as not all analyzed.
    allSnapshotsAnalyzed = probes != null;
    // Chooser contents are Swing state, so the updates go through runOnEdt, whatever thread
    // delivers the lists.
    SwingLafUtils.runOnEdt(() ->
    {
      customChooser.setItems(probes);
      builtInChooser.setItems(builtInProbes);
      updateSourceButtons();
    });
  }

  /**
   * Keeps only the chooser entries that also appear in the given lists. Called once for each later
   * snapshot, it leaves the probes common to all of them.
   */
  public void removeProbes(List<Probe3> probes, List<ProbeType> builtInProbes)
  {
    SwingLafUtils.runOnEdt(() ->
    {
      customChooser.removeMissing(probes);
      builtInChooser.removeMissing(builtInProbes);
      updateSourceButtons();
    });
  }

  /**
   * Each source is available only if its chooser has entries. If exactly one has entries, that one
   * is selected; for example, 0 custom and 3 built-in selects BUILT_IN. If both or neither have
   * entries, the selection is left as it is.
   */
  private void updateSourceButtons()
  {
    boolean hasCustom = customChooser.getItemCount() > 0;
    sourceButtons.setOptionAvailable(ProbeSource.CUSTOM, hasCustom);
    boolean hasBuiltIn = builtInChooser.getItemCount() > 0;
    sourceButtons.setOptionAvailable(ProbeSource.BUILT_IN, hasBuiltIn);
    if (!hasCustom && hasBuiltIn)
    {
      sourceButtons.select(ProbeSource.BUILT_IN);
    }
    else if (!hasBuiltIn && hasCustom)
    {
      sourceButtons.select(ProbeSource.CUSTOM);
    }
  }

  @Override
  public String getTitle()
  {
    return "Select probe";
  }

  @Override
  protected String getHint()
  {
    return "Select the probe that should be compared";
  }
}
