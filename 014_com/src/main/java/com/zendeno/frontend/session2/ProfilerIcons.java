/*
 * Caches one icon per launch mode. The icon is loaded from the mode's icon path on the first
 * request, and the same instance is returned on every later request.
 */
package com.zendeno.frontend.session2;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.launch.LaunchMode;

import java.util.EnumMap;

import javax.swing.Icon;

public class ProfilerIcons {
  private static EnumMap<LaunchMode,Icon> iconCache=new EnumMap<LaunchMode,Icon>(LaunchMode.class);

  public static Icon getIcon(LaunchMode launchMode) {
    return iconCache.computeIfAbsent(launchMode,k->DialogUtil.loadIcon(k.getIconPath()));
  }
}
