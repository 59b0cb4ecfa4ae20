/*
 * Creates a HeapdumpSettingsPanel in initPage and lists it ahead of the shared thread, heap and
 * CPU sub-pages. The page reports TriggerType.TIMER as its category.
 */
package com.zendeno.frontend.settings.editor.page;

import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.triggers.ui.SettingsPage;
import com.zendeno.frontend.settings.triggers.ui.panel.HeapdumpSettingsPanel;
import com.zendeno.frontend.settings.triggers.ui.panel.SettingsPanel;

public class ProbeSettingsPage extends SettingsPage {
  private HeapdumpSettingsPanel heapdumpSettings;


  public TriggerType getCategory() {
    return TriggerType.TIMER;
  }

  protected void initPage() {
    super.initPage();
    // heapdumpSettings is null until this runs, so getSubPages depends on initPage having been
    // called first.
    heapdumpSettings = new HeapdumpSettingsPanel(getHost());
  }

  protected SettingsPanel[] getSubPages() {
    return new SettingsPanel[] {heapdumpSettings, getThreadSettings(), getHeapSettings(), getCpuSettings()};
  }
}
