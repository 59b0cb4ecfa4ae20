/*
 * Provides a settings page that builds one page-specific panel through createPanel during
 * initPage. That panel goes first in the sub-page list, ahead of the shared thread, heap and CPU
 * settings.
 */
package com.zendeno.frontend.settings.editor.page;

import com.zendeno.frontend.triggers.ui.SettingsPage;
import com.zendeno.frontend.settings.triggers.ui.panel.ConfigSettingsPanel;
import com.zendeno.frontend.settings.triggers.ui.panel.SettingsPanel;

public abstract class AbstractSettingsPage extends SettingsPage {
  private ConfigSettingsPanel panel;


  protected AbstractSettingsPage() {
  }

  protected abstract ConfigSettingsPanel createPanel();

  protected void initPage() {
    super.initPage();
    // The panel stays null until initPage runs, so getSubPages before that would put null first.
    panel = createPanel();
  }

  protected SettingsPanel[] getSubPages() {
    return new SettingsPanel[] {panel, getThreadSettings(), getHeapSettings(), getCpuSettings()};
  }
}
