/*
 * Supplies the backward and forward descriptions, looked up by key in CommonMessages, that this
 * NavigationDescriptor gives for ThreadTreeHistoryItem entries of the call tree.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.navigation.NavigationDescriptor;
import com.zendeno.frontend.bookmarks.CommonMessages;

public class CallTreeDirectionLegend extends NavigationDescriptor<ThreadTreeHistoryItem>
{
  @Override
  public String getBackwardDescription()
  {
    return CommonMessages.getString("call.tree.backward.description");
  }


  @Override
  public String getForwardDescription()
  {
    return CommonMessages.getString("call.tree.forward.description");
  }


  @Override
  protected Class<ThreadTreeHistoryItem> getItemClass()
  {
    // Runtime class token that matches the generic item type.
    return ThreadTreeHistoryItem.class;
  }
}
