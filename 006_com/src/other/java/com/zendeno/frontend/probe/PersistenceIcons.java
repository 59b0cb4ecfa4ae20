/*
 * Operation icons for persistence payloads, each loaded once when the class initializes. Codes 0
 * to 3 share the query icon, 4 gets the get icon, 5 and 8 get remove, 6 gets insert, and 7 and 9
 * get update. Any other code, including a negative one, yields null.
 */
package com.zendeno.frontend.probe;

import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public class PersistenceIcons
{
  private static final Icon removeIcon = FrontendUtil.loadImage("persistence_remove_16.png");
  private static final Icon updateIcon = FrontendUtil.loadImage("persistence_update_16.png");
  private static final Icon insertIcon = FrontendUtil.loadImage("persistence_insert_16.png");
  private static final Icon queryIcon = FrontendUtil.loadImage("persistence_query_16.png");
  private static final Icon getIcon = FrontendUtil.loadImage("persistence_get_16.png");

  public static Icon iconForOperation(int i)
  {
    switch (i) {
    case 0:
    case 1:
    case 2:
    case 3:
      return queryIcon;
    case 4:
      return getIcon;
    case 8:
    case 5:
      return removeIcon;
    case 6:
      return insertIcon;
    case 7:
      return updateIcon;
    case 9:
      return updateIcon;
    }
    return null;
  }
}
