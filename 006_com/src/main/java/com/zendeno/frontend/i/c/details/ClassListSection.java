/*
 * Selection step for a list of HeapItemSummary entries. Names resolved through the session's index
 * feed the LabelListSection labels, while the summaries themselves are kept to write one XML child
 * per entry, named by getItemElementName.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.util.LinkedHashMap;

import org.jdom2.Element;

public abstract class ClassListSection extends LabelListSection
{
  private HeapItemSummary[] classes;

  /**
   * Static because it runs inside the super(...) call, before the instance exists; the session
   * must be a FrontendFrame or the cast fails.
   */
  private static String[] getClassNames(HeapItemSummary[] aHeapItemSummaries, HeapWalkerView aHeapWalkerView)
  {
    String[] names = new String[aHeapItemSummaries.length];
    for (int i = 0; i < aHeapItemSummaries.length; i++) {
      names[i] = aHeapItemSummaries[i].getName(((FrontendFrame) aHeapWalkerView.getSession()).getSessionView().getIndex());
    }
    return names;
  }

  protected ClassListSection(HeapItemSummary[] aHeapItemSummaries, HeapWalkerView aHeapWalkerView)
  {
    super(getClassNames(aHeapItemSummaries, aHeapWalkerView), aHeapWalkerView);
    this.classes = aHeapItemSummaries;
  }

  protected abstract String getItemElementName();

  @Override
  protected void addXmlChildren(Element element)
  {
    super.addXmlChildren(element);
    for (int i = 0; i < classes.length; i++) {
      HeapItemSummary summary = classes[i];
      Element itemsElement = new Element(getItemElementName());
      // A LinkedHashMap keeps the order in which describeInto adds entries when addXmlMap writes
      // them.
      LinkedHashMap itemMap = new LinkedHashMap();
      summary.describeInto(itemMap);
      addXmlMap(itemMap, itemsElement);
      element.addContent(itemsElement);
    }
  }
}
