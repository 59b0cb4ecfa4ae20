/*
 * Adds a message resolution script editor to the JMS probe settings. The editor is created in
 * initCellRenderer, loaded from the "jmsResolver" script entry in build, and saved back to it in
 * commit after the inherited settings.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.session.ProbeType;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel for configuration of message resolution in JMS probes.
 */
public class JmsResolverPanel extends ProbeSettingsPanel {

  private ProbeSettingsTab scriptEditor;

  public JmsResolverPanel(ProbeType probeType, ProbeTablePanel tableModel) {
    super(probeType, tableModel);
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    scriptEditor = new ProbeSettingsTab(this, "Message resolution script:");
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel extraPanel = (JPanel)super.createExtraComponent();
    wrapWithLabel(scriptEditor.getComponent());
    // The editor sits on its own row, spans all columns and grows horizontally, indented by one
    // check-box width.
    extraPanel.add(scriptEditor, "newline, spanx, growx, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
    return extraPanel;
  }

  @Override
  protected void build() {
    super.build();
    loadEntry(scriptEditor, "jmsResolver");
  }

  @Override
  public void commit() {
    super.commit();
    saveEntry(scriptEditor, "jmsResolver");
  }
}
