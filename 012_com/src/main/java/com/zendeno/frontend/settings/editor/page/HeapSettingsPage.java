/*
 * Shows the heap settings panel as this page's own sub-page and reports TriggerType.CPU_THRESHOLD
 * as its category.
 */
package com.zendeno.frontend.settings.editor.page;

import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.settings.triggers.ui.panel.ConfigSettingsPanel;
import com.zendeno.frontend.settings.triggers.ui.panel.HeapSettingsPanel;

public class HeapSettingsPage extends AbstractSettingsPage {
  public TriggerType getCategory() {
    return TriggerType.CPU_THRESHOLD;
  }

  protected ConfigSettingsPanel createPanel() {
    return new HeapSettingsPanel(getHost());
  }
}
