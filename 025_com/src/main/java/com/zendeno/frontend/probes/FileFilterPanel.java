/*
 * Adds a single-entry editor for a file filter script header below the inherited probe settings
 * rows. initComponents creates the editor and buildContent places it. refreshFromConfig and
 * saveToConfig move its text to and from the entry keyed "fileFilter". release calls release on it
 * after the inherited release.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.core.Probe;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FileFilterPanel extends ProbeConfigPanel {
  private SingleEntryEditor scriptHeader;

  public FileFilterPanel(Probe probe, ProbeConfigView context) {
    super(probe, context);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    scriptHeader = new SingleEntryEditor(FrontendMessages.getMessage("file.filter.script.header.label"));
  }

  @Override
  protected JComponent buildContent() {
    JPanel panel = (JPanel) super.buildContent();
    bindEnabled(scriptHeader.getComponent());
    panel.add(scriptHeader, "newline, spanx, growx, gapleft " + LayoutConstants.INDENT);
    return panel;
  }

  @Override
  protected void refreshFromConfig() {
    super.refreshFromConfig();
    // The key must match the one used in saveToConfig, or loaded and saved values would diverge.
    addEntry(scriptHeader, "fileFilter");
    scriptHeader.setEditable(getContext().isEditable());
  }

  @Override
  public void saveToConfig() {
    super.saveToConfig();
    addEntryWithRecord(scriptHeader, "fileFilter");
  }

  @Override
  public void release() {
    super.release();
    scriptHeader.release();
  }
}
