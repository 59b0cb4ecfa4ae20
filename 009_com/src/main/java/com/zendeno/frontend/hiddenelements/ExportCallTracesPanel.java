/*
 * Options dialog for exporting call traces. It adds one checkbox ahead of the components added by
 * super.addComponents, and keeps that checkbox in step with the target view's export-call-traces
 * flag.
 */
package com.zendeno.frontend.hiddenelements;

import com.zendeno.config.export.ContentType;
import com.zendeno.frontend.common.result.OptionsDialog;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Export options with a checkbox for including the call traces.
 */
public class ExportCallTracesPanel extends OptionsDialog<CallTracerView>
{
  /**
   * Created only in addComponents, so loadSettings and saveSettings depend on addComponents having
   * run first.
   */
  private JCheckBox exportCheckBox;

  public ExportCallTracesPanel(Window parent, CallTracerView view)
  {
    super(parent, view);
  }

  @Override
  protected void addComponents(JPanel panel)
  {
    exportCheckBox = new JCheckBox(CpuMessages.getString("export.call.traces.checkbox"));
    panel.add(exportCheckBox);
    // The checkbox is entered in the content-type map under ContentType.HTML before the superclass
    // adds its own components.
    getContentTypes().put(exportCheckBox, ContentType.HTML);
    super.addComponents(panel);
  }

  @Override
  protected void loadSettings()
  {
    super.loadSettings();
    exportCheckBox.setSelected(getTarget().isExportCallTraces());
  }

  @Override
  protected void saveSettings()
  {
    super.saveSettings();
    getTarget().setExportCallTraces(exportCheckBox.isSelected());
  }
}
