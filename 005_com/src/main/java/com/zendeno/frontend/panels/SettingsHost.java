/*
 * Callback surface a settings view uses to reach its hosting dialog. It gives access to the owning
 * frontend, sibling views, the JDK and recording settings being edited, navigation to a probe
 * category or a view, and whether the session is the default one and whether it may be modified.
 */
package com.zendeno.frontend.panels;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.DialogHost;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.filter.tree.FilterSource;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;

import java.util.List;

public interface SettingsHost extends DialogHost, ConfigSource
{
  public ActiveViewHolder getFrontend();

  public <T extends SettingsView> T getView(Class<T> cls);

  public SettingsHolder<JdkInfo> getRecordSource();

  public EnumSelector<JdkMode> getRecorder();

  public MethodCallRecordingType getSnapshotSource();

  /**
   * Paired with setSelectedNames; SettingsView routes its class-path entries through these two
   * methods.
   */
  public List<String> getSelectedNames();

  public void setSelectedNames(List<String> value);

  public FilterSource getConfigurationView();

  public void selectCategory(ProbeCategory cat);

  public void showView(Class<? extends SettingsView> view);

  public boolean isDefaultSession();

  boolean isModifiable();
}
