/*
 * Class-list section with fixed titles for one or several classes, XML name "retainedItems" and
 * one "classes" child per summary. It shares that XML name with RetainedItemsSection and
 * RetainedItemsSummary.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class RetainedClassesSection extends ClassListSection
{
  public RetainedClassesSection(HeapItemSummary[] heapItemSummary, HeapWalkerView heapWalkerView)
  {
    super(heapItemSummary, heapWalkerView);
  }

  @Override
  protected String getPluralTitle()
  {
    return "Retained objects by multiple classes";
  }

  @Override
  protected String getSingularTitle()
  {
    return "Retained objects by classes";
  }

  @Override
  protected String getXmlName()
  {
    return "retainedItems";
  }

  @Override
  protected String getItemElementName()
  {
    return "classes";
  }
}
