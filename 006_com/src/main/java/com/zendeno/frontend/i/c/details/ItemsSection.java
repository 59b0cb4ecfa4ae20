/*
 * Aggregated selection step listing one PathItem per allocation tree node, kept in input order.
 * The constructor builds the items through the createItem hook, buildContent creates the
 * ItemsTable that later writes the HTML list, and XML output adds one element per item holding its
 * path nodes. Subclasses supply the titles and list label and may change item type, element name,
 * item attributes and path order.
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.heapwalker.AbstractSelectorPanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import org.jdom2.Element;

public abstract class ItemsSection extends AggregationSection
{
  private List items = new ArrayList();
  private AbstractSelectorPanel table;

  protected ItemsSection(GroupingType aggregation, AllocationTreeNode[] aAllocationTreeNodes, HeapWalkerView heapWalkerView)
  {
    super(aggregation, heapWalkerView);

    // createItem and isReversed run here, from the constructor, before any subclass field is
    // assigned, so overrides must not depend on subclass state.
    for (int i = 0; i < aAllocationTreeNodes.length; i++) {
      items.add(createItem(aAllocationTreeNodes, i));
    }
  }

  protected abstract String getTitle(boolean plural);

  protected abstract String getListLabel();

  protected PathItem createItem(AllocationTreeNode[] aAllocationTreeNodes, int i)
  {
    return new PathItem(this, aAllocationTreeNodes[i]);
  }

  @Override
  protected String getTitle()
  {
    // Exactly one item gives the capitalised singular title; zero or several give "Multiple " plus
    // the plural title.
    return items.size() == 1 ? StringUtils.capitalize(getTitle(false)) : "Multiple " + getTitle(true);
  }

  protected boolean isReversed()
  {
    return false;
  }

  @Override
  protected void buildContent(JPanel panel)
  {
    super.buildContent(panel);
    table = new ItemsTable(this, panel, StringUtils.capitalize(getTitle(false)), items, getListLabel());
  }

  @Override
  protected void writeDetailHtml(PrintWriter printWriter, File file)
  {
    super.writeDetailHtml(printWriter, file);
    // table is set in buildContent, so that must run first or this throws NullPointerException.
    table.writeHtml(printWriter, file);
  }

  @Override
  protected void addXmlChildren(Element element)
  {
    super.addXmlChildren(element);
    for (Iterator iterator = items.iterator(); iterator.hasNext();) {
      PathItem pathItem = (PathItem) iterator.next();
      Element stackTraceElement = new Element(getElementName());
      addXmlItemAttributes(stackTraceElement, pathItem);
      addXmlList(pathItem.getNodes(), stackTraceElement);
      element.addContent(stackTraceElement);
    }
  }

  protected String getElementName()
  {
    return "stackTrace";
  }

  protected void addXmlItemAttributes(Element element, PathItem pathItem)
  {
  }
}
