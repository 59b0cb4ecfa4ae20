/*
 * Target dialog specialized for script probes: it supplies the target name, a renderer that lists
 * probes by name, and a subtitle.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.probe.config.ScriptProbe;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Dialog for choosing the target for a script probe.
 */
public class ScriptProbeTargetDialog extends ProbeTargetDialog<ScriptProbe> {
  private static final String settingsKey = "zendeno.customProbes.scriptProbes";

  public ScriptProbeTargetDialog(SessionFrame sessionFrame) {
    super(sessionFrame);
  }

  @Override
  protected String getTargetName() {
    return "script probe";
  }

  @Override
  protected ListCellRenderer createCellRenderer() {
    return new ScriptProbeRenderer();
  }

  /**
   * The subtitle shown is the settings key constant itself.
   */
  @Override
  protected String getSubtitle() {
    return settingsKey;
  }

  private static class ScriptProbeRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Each value must be a ScriptProbe; its name is passed on as the displayed value, and the
      // configured base renderer is returned.
      super.getListCellRendererComponent(list, ((ScriptProbe) value).getName(), index, isSelected, cellHasFocus);
      return this;
    }
  }
}
