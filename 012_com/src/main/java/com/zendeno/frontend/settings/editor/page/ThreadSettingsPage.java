/*
 * Reports TriggerType.OOM as its category and shows only the shared thread, heap and CPU
 * sub-pages, with no panel of its own.
 */
package com.zendeno.frontend.settings.editor.page;

import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.triggers.ui.SettingsPage;
import com.zendeno.frontend.settings.triggers.ui.panel.SettingsPanel;

public class ThreadSettingsPage extends SettingsPage {
  public TriggerType getCategory() {
    return TriggerType.OOM;
  }

  protected SettingsPanel[] getSubPages() {
    return new SettingsPanel[] {getThreadSettings(), getHeapSettings(), getCpuSettings()};
  }
}
