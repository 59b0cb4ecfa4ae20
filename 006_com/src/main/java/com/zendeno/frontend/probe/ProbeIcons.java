/*
 * Gives small and large icons per probe type, loading "<probe key>_16.png" or "<probe key>_24.png"
 * the first time a type is asked for and keeping it in one map per size. StandardProbeDescriptor
 * gets its icons from here. A null load result is not kept, so that type is loaded again on the
 * next call.
 */
package com.zendeno.frontend.probe;

import com.zendeno.session.ProbeType;
import com.zendeno.frontend.FrontendUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class ProbeIcons
{
  private static EnumMap icons16 = new EnumMap(ProbeType.class);
  private static EnumMap icons24 = new EnumMap(ProbeType.class);

  public static Icon smallIcon(ProbeType probeType)
  {
    Icon icon = (Icon)icons16.get(probeType);
    if (icon == null) {
      icon = loadIcon(probeType, "_16");
      icons16.put(probeType, icon);
    }
    return icon;
  }

  public static Icon largeIcon(ProbeType probeType)
  {
    Icon icon = (Icon)icons24.get(probeType);
    if (icon == null) {
      icon = loadIcon(probeType, "_24");
      icons24.put(probeType, icon);
    }
    return icon;
  }

  private static Icon loadIcon(ProbeType probeType, String str)
  {
    return FrontendUtil.loadImage(new StringBuffer().append(probeType.getProbeKey()).append(str).append(".png").toString());
  }
}
