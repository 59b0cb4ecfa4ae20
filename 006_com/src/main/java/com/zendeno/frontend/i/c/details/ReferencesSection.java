/*
 * Reference section with an empty title prefix, so the title starts with the capitalised direction
 * label; its XML name is "references".
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

public class ReferencesSection extends ReferenceSection
{
  public ReferencesSection(List list, HeapWalkerView heapWalkerView, ReferenceView view)
  {
    super(list, heapWalkerView, view);
  }

  @Override
  protected String getTitlePrefix()
  {
    return "";
  }

  @Override
  public String getXmlName()
  {
    return "references";
  }
}
