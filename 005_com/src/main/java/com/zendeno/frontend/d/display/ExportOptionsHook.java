package com.zendeno.frontend.d.display;

import com.google.common.collect.Multimap;
import com.zendeno.settings3.ExportFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Lets a view add its own controls to the export dialog and take part in loading and saving the
 * options.
 */
public interface ExportOptionsHook
{
  public void setTarget(ExportTarget target);

  /**
   * Each added component can be mapped to the formats it applies to so it is enabled only for
   * those.
   */
  public void addOptions(JPanel panel, Multimap<JComponent, ExportFormat> componentFormats);

  /**
   * Called when the export options are saved.
   */
  public void onSave();

  /**
   * Called when the export options are shown in the UI.
   */
  public void onLoad();
}
