/*
 * Builds a CpuSettingsPanel during initPage and lists it ahead of the shared thread, heap and CPU
 * sub-pages. The page reports TriggerType.METHOD_INVOCATION as its category.
 */
package com.zendeno.frontend.settings.editor.page;

import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.triggers.ui.SettingsPage;
import com.zendeno.frontend.settings.triggers.ui.panel.CpuSettingsPanel;
import com.zendeno.frontend.settings.triggers.ui.panel.SettingsPanel;

public class CpuSettingsPage extends SettingsPage {
  private CpuSettingsPanel configPanel;


  public TriggerType getCategory() {
    return TriggerType.METHOD_INVOCATION;
  }

  protected void initPage() {
    super.initPage();

    // The panel is created after the base initialisation, which is when getHost is used.
    configPanel = new CpuSettingsPanel(getHost());
  }

  protected SettingsPanel[] getSubPages() {
    return new SettingsPanel[] {configPanel, getThreadSettings(), getHeapSettings(), getCpuSettings()};
  }
}
