/*
 * Reference section titled with the prefix "Loaded instances of " and written to XML as
 * "loadedInstances"; one reference yields that prefix plus the direction's singular label.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

public class LoadedInstancesSection extends ReferenceSection
{
  public LoadedInstancesSection(List list, HeapWalkerView heapWalkerView, ReferenceView view)
  {
    super(list, heapWalkerView, view);
  }

  @Override
  protected String getTitlePrefix()
  {
    return "Loaded instances of ";
  }

  @Override
  public String getXmlName()
  {
    return "loadedInstances";
  }
}
