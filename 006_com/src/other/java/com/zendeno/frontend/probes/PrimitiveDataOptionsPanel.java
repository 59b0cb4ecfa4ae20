/*
 * Adds one check box for keeping primitive data in the query descriptions of single events, backed
 * by the keepPrimitive flag of the probe's MongoProbeSettings. The box is created in
 * initCellRenderer, placed on an indented full-width row in createExtraComponent, loaded in build
 * and written back in commit.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.probe.hooks.MongoProbeSettings;
import com.zendeno.session.ProbeType;
import com.zendeno.probe.config.ProbeConfig;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel for specifying options for primitive data resolution.
 */
public class PrimitiveDataOptionsPanel extends ProbeSettingsPanel {

  private JCheckBox keepPrimitivesBox;

  public PrimitiveDataOptionsPanel(ProbeType probeType, ProbeTablePanel tableModel) {
    super(probeType, tableModel);
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    keepPrimitivesBox = (JCheckBox)addComponent(new JCheckBox("Keep primitive data in query descriptions for single events"));
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel extraPanel = (JPanel)super.createExtraComponent();
    extraPanel.add(wrapWithLabel(keepPrimitivesBox), "newline 0, spanx, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
    return extraPanel;
  }

  @Override
  protected void build() {
    super.build();
    keepPrimitivesBox.setSelected(getProbe().getKeepPrimitive());
  }

  @Override
  public void commit() {
    super.commit();

    MongoProbeSettings probe = getProbe();
    ProbeSetPanel panel = getParentPanel();
    // Compares the box with the stored flag before overwriting it; after the setter the two would
    // always match and no change would show.
    panel.checkBooleanChanged(keepPrimitivesBox.isSelected(), probe.getKeepPrimitive());
    probe.setKeepPrimitive(keepPrimitivesBox.isSelected());
  }

  private MongoProbeSettings getProbe() {
    return (MongoProbeSettings)((ProbeConfig)getConfig()).getProbeDefinition();
  }

}
