/*
 * Defines what a settings panel may ask of the dialog that hosts it: the frame session, other
 * panels by class, JDK and filter data sources, the excluded-names list and navigation to a panel
 * by class or category. isNewSession and isSaveAllowed let panels adapt to a session with no frame
 * or one that cannot be modified.
 */
package com.zendeno.frontend.settings;

import com.welneria.bundle.jdk.model.JdkManager;
import com.welneria.bundle.jdk.model.JdkSelection;
import com.welneria.framework.gui.DialogHost;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.backend.SessionProvider;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.core.config.filters.FilterSettings;
import com.zendeno.frontend.settings.filters.tabs.ConfigTab;
import com.zendeno.frontend.windows.FrameSession;

import java.util.List;

public interface SettingsHost extends DialogHost, SessionProvider {
  FrameSession getFrontendContext();

  <T extends SettingsPanel> T getView(Class<T> c);

  JdkManager<JreConfigItem> getEventFilter();

  JdkSelection<JdkType> getRecordSource();

  FilterSettings getSessionSource();

  List<String> getExcludedNames();
  void setExcludedNames(List<String> names);

  ConfigTab getPendingTab();

  /**
   * openView targets a panel class and selectViewFor a category; SettingsPanel's hyperlink handler
   * uses both.
   */
  void openView(Class<? extends SettingsPanel> value);
  void selectViewFor(ConfigCategory value);

  boolean isNewSession();

  boolean isSaveAllowed();
}
