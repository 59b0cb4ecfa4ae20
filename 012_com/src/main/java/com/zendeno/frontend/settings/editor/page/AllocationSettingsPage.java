/*
 * Shows the allocation settings panel as this page's own sub-page and reports
 * TriggerType.HEAP_THRESHOLD as its category.
 */
package com.zendeno.frontend.settings.editor.page;

import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.settings.triggers.ui.panel.AllocationSettingsPanel;
import com.zendeno.frontend.settings.triggers.ui.panel.ConfigSettingsPanel;

public class AllocationSettingsPage extends AbstractSettingsPage {
  public TriggerType getCategory() {
    return TriggerType.HEAP_THRESHOLD;
  }

  protected ConfigSettingsPanel createPanel() {
    return new AllocationSettingsPanel(getHost());
  }
}
