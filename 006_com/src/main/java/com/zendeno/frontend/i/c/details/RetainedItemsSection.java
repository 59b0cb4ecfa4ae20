/*
 * Reference section titled with the prefix "Retained items of " and written to XML as
 * "retainedItems", the same value as RetainedItemsSummary.KEY.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

public class RetainedItemsSection extends ReferenceSection
{
  public RetainedItemsSection(List list, HeapWalkerView heapWalkerView, ReferenceView view)
  {
    super(list, heapWalkerView, view);
  }

  @Override
  protected String getTitlePrefix()
  {
    return "Retained items of ";
  }

  @Override
  public String getXmlName()
  {
    return "retainedItems";
  }
}
