/*
 * Per-probe scale selector built from two enum radio groups, one for duration (TimeScale) and one
 * for throughput (SizeScale). The layout shows the duration group only for timed probes and the
 * throughput group only for throughput-type probes. loadSettings and saveSettings still transfer
 * both values, keyed by the selected probe name, and saving always reports success.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.meta.ProbeType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.view.settings.ProbeEventsSettings2;
import com.zendeno.display.units.SizeScale;
import com.zendeno.display.units.TimeScale;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScaleSettingsPanel extends JPanel
{
  private final ProbeModel probeSelection;

  private EnumRadioButtonGroup<TimeScale> durationScale;
  private EnumRadioButtonGroup<SizeScale> throughputScale;

  public ScaleSettingsPanel(ProbeModel probeSelection)
  {
    this.probeSelection = probeSelection;
    // The models must exist before buildLayout, which wraps them in section panels.
    createModels();
    buildLayout();
  }

  private void createModels()
  {
    durationScale = new EnumRadioButtonGroup<>(TimeScale.values());
    throughputScale = new EnumRadioButtonGroup<>(SizeScale.values());
  }

  private void buildLayout()
  {
    setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
    ProbeConfig probeConfig = probeSelection.getProbeDef();
    // An untimed probe gets no duration group, and a timed probe that is not of throughput type
    // ends up with only the duration group.
    if (!probeConfig.isUntimed())
    {
      add(createScalePanel(FrontendMessages.getMessage("duration.scale.title"), durationScale));
    }
    if (probeConfig.getEventMetaData().getProbeType() == ProbeType.THROUGHPUT)
    {
      add(createScalePanel(FrontendMessages.getMessage("throughput.scale.title"), throughputScale));
    }
  }

  private JPanel createScalePanel(String title, EnumRadioButtonGroup<?> scaleBox)
  {
    return ComponentFactory.createSectionPanel(title, scaleBox, FrontendMessages.getMessage("setting.probe.specific.label"));
  }

  public void loadSettings(ProbeEventsSettings2 settings)
  {
    String probeName = probeSelection.getProbeName();
    durationScale.setSelected(settings.getDurationScale(probeName));
    throughputScale.setSelected(settings.getThroughputScale(probeName));
  }

  public boolean saveSettings(ProbeEventsSettings2 settings)
  {
    String probeName = probeSelection.getProbeName();
    settings.setDurationScale(durationScale.getSelected(), probeName);
    // The throughput scale is stored even when its group is not displayed, carrying back whatever
    // loadSettings put into it.
    settings.setThroughputScale(throughputScale.getSelected(), probeName);
    return true;
  }
}
