/*
 * Extends the generic probe settings panel with one checkbox for recording exceptions in filtered
 * methods. initComponents must run before buildContent and the refresh and save methods, because
 * they all dereference the checkbox it creates. Refreshing reads the flag from the probe's
 * FilteredMethodsSettings. Saving reports the old and new flag to the probe view, then writes the
 * new one.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.agent.probe.builtin.FilteredMethodsSettings;
import com.zendeno.core.Probe;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FilteredMethodsPanel extends ProbeConfigPanel {
  private JCheckBox recordExceptionsBox;

  public FilteredMethodsPanel(Probe probe, ProbeConfigView context) {
    super(probe, context);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    recordExceptionsBox =
        addControl(new JCheckBox(FrontendMessages.getMessage("record.exceptions.in.filtered.methods.checkbox")));
  }

  @Override
  protected JComponent buildContent() {
    JPanel panel = (JPanel) super.buildContent();
    panel.add(bindEnabled(recordExceptionsBox), "newline, spanx, gapleft " + LayoutConstants.INDENT);
    return panel;
  }

  @Override
  protected void refreshFromConfig() {
    super.refreshFromConfig();
    FilteredMethodsSettings config = getFilteredMethodsConfig();
    recordExceptionsBox.setSelected(config.isRecordExceptionsInFilteredMethods());
  }

  @Override
  public void saveToConfig() {
    super.saveToConfig();
    FilteredMethodsSettings config = getFilteredMethodsConfig();
    // The change is recorded before the setter runs, because afterwards the getter would return
    // the new value and both arguments would be equal.
    getProbeView().recordChange(recordExceptionsBox.isSelected(), config.isRecordExceptionsInFilteredMethods());
    config.setRecordExceptionsInFilteredMethods(recordExceptionsBox.isSelected());
  }

  /**
   * If the probe's settings object is not a FilteredMethodsSettings, this cast throws
   * ClassCastException.
   */
  private FilteredMethodsSettings getFilteredMethodsConfig() {
    return (FilteredMethodsSettings) getProbeConfig().getSettings();
  }
}
