/*
 * Tree node for hot spot views whose record stats are only the localized invocation prefix, which
 * the backtrace panel also uses.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.threadtree.TimeTreeNodeBase;

public class TimesView extends TimeTreeNodeBase {

  /**
   * Ends with a space so it can be joined directly to the following text.
   */
  public static final String invocationPrefix = FrontendMessages.getMessage("hot.spot.invocation.prefix") + " ";

  public TimesView(CallTreeNode2 callTree, ThreadTreeModel model) {
    super(callTree, model);
  }

  @Override
  public String getRecordStats() {
    return invocationPrefix;
  }
}
