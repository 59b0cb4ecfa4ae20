/*
 * Settings panel for the event histograms of one probe. It adds a per-probe logarithmic-scale
 * section to the shared grid settings. onShow copies the stored duration and throughput flags for
 * the selected probe name into two checkboxes, and shouldShow writes them back before deferring to
 * the base, so the same probe name keys both directions. Every settings accessor returns the
 * session's event histogram settings, and scale-to-fit, the time axis and bookmarks are switched
 * off.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.zendeno.agent.probe.meta.ProbeType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.view.settings.EventHistogramSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class EventHistogramSettingsPanel extends AbstractGridSettingsPanel<FrontendContext>
{
  private JCheckBox durationCheckBox;
  private JCheckBox throughputCheckBox;
  /**
   * Supplies the probe name that keys the stored flags and the probe type that decides whether the
   * throughput option appears.
   */
  private final ProbeModel probeSelection;

  @Override
  protected void onShow()
  {
    super.onShow();
    EventHistogramSettings settings = getSettings16();
    String probeName = probeSelection.getProbeName();
    durationCheckBox.setSelected(settings.isDurationLogarithmic(probeName));
    throughputCheckBox.setSelected(settings.isThroughputLogarithmic(probeName));
  }

  @Override
  protected boolean shouldShow()
  {
    String probeName = probeSelection.getProbeName();
    EventHistogramSettings settings = getSettings16();
    // Both flags are written even when the throughput checkbox is not in the layout, so a
    // non-throughput probe stores that box's current state, which is whatever onShow loaded into
    // it.
    settings.setDurationLogarithmic(durationCheckBox.isSelected(), probeName);
    settings.setThroughputLogarithmic(throughputCheckBox.isSelected(), probeName);
    return super.shouldShow();
  }


  @Override
  protected boolean showsBookmarks()
  {
    return false;
  }

  public EventHistogramSettings getSettings16()
  {
    return getSession().getEventHistogramSettings();
  }

  public EventHistogramSettingsPanel(FrontendContext frontend, ProbeModel probeSelection)
  {
    super(frontend);
    // createCountsPanel dereferences probeSelection, so the field is assigned before initialize()
    // builds the panel.
    this.probeSelection = probeSelection;
    initialize();
  }

  @Override protected String getScaleToFitDescription()
  {
    return FrontendMessages.getMessage("event.histograms.title");
  }

  @Override protected void createComponents()
  {
    super.createComponents();
    durationCheckBox = new JCheckBox(FrontendMessages.getMessage("logarithmic.duration.checkbox"));
    throughputCheckBox = new JCheckBox(FrontendMessages.getMessage("logarithmic.throughput.checkbox"));
  }

  @Override protected boolean showsScaleToFit()
  {
    return false;
  }

  @Override protected boolean isTimeAxis()
  {
    return false;
  }

  @Override protected void addExtraSettings(JPanel panel)
  {
    super.addExtraSettings(panel);
    panel.add(createCountsPanel());
  }

  private JPanel createCountsPanel()
  {
    JPanel panel = ComponentFactory.createSectionPanel(
        FrontendMessages.getMessage("event.counts.title"),
        FrontendMessages.getMessage("event.count.settings.probe.specific.label"));
    panel.add(durationCheckBox);
    // Only throughput-type probes get the throughput checkbox; the duration checkbox is added for
    // every probe.
    if (probeSelection.getProbeDef().getEventMetaData().getProbeType() == ProbeType.THROUGHPUT)
    {
      panel.add(throughputCheckBox);
    }
    return panel;
  }

  @Override public TimelineGridSettings createScaleToFitPanel()
  {
    return getSettings16();
  }

  @Override public TimelineViewSettings getSettings3()
  {
    return getSettings16();
  }

  @Override public ViewSettings getSettings()
  {
    return getSettings16();
  }
}
