/*
 * Loads the small and large icon for each trigger type the first time it is requested and caches
 * it in one of two EnumMaps. The file name is built from the type's action name in lowercase plus
 * a size suffix; for example, an action name "Foo" gives "trigger_foo_16.png" or
 * "trigger_foo_32.png".
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.trigger.TriggerType;

import java.util.EnumMap;

import javax.swing.Icon;

/**
 * Loads and caches small and large icons for the different trigger types.
 */
public class TriggerIcons {

  private static EnumMap smallIcons=new EnumMap(TriggerType.class);
  private static EnumMap largeIcons=new EnumMap(TriggerType.class);

  public static Icon getSmallIcon(TriggerType type) {
    Icon res=(Icon)smallIcons.get(type);
    // A null from the map triggers a load; if the load itself returns null, that null is stored,
    // so the next call loads again.
    if (res==null) {
      res=loadIcon(type,"_16");
      smallIcons.put(type,res);
    }
    return res;
  }

  public static Icon getLargeIcon(TriggerType type) {
    Icon res=(Icon)largeIcons.get(type);
    if (res==null) {
      res=loadIcon(type,"_32");
      largeIcons.put(type,res);
    }
    return res;
  }

  private static Icon loadIcon(TriggerType type, String res) {
    return FrontendUtil.loadImage("trigger_"+type.getActionName().toLowerCase()+res+".png");
  }

}
