/*
 * Class-list section that also carries a classObjects flag, exposed through isClassObjects for
 * subclass titles and written to XML as a "classObjects" attribute of "true" or "false".
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public abstract class ClassObjectsSection extends ClassListSection
{
  private boolean classObjects;

  public ClassObjectsSection(HeapItemSummary[] aHeapItemSummaries, boolean aClassObjects, HeapWalkerView heapWalkerView)
  {
    super(aHeapItemSummaries, heapWalkerView);
    classObjects = aClassObjects;
  }

  public boolean isClassObjects()
  {
    return classObjects;
  }

  @Override
  protected void addXmlAttributes(Element element)
  {
    super.addXmlAttributes(element);
    element.setAttribute("classObjects", Boolean.toString(classObjects));
  }
}
