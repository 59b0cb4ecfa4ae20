/*
 * Base selection step for a list of reference chains, each a TreeSelectionHelper. The constructor
 * collects the distinct source reference types into a sorted set, which then drives the title
 * wording and the referenceDirection XML attribute; an optional ReferenceView adds a title suffix
 * and a view attribute. buildContent creates the ReferenceChainTable that writeDetailHtml needs,
 * and XML output lists each chain's settings-bearing nodes.
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.frontend.tree.SettingsProvider;
import com.zendeno.frontend.heapwalker.AbstractSelectorPanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker.references.ReferenceView;
import com.zendeno.frontend.heapwalker.references.TreeSelectionHelper;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

public abstract class ReferenceSection extends SelectionStep
{
  private List references;
  private ReferenceView view;
  private SortedSet directions;
  private AbstractSelectorPanel table;

  protected ReferenceSection(List references, HeapWalkerView aHeapWalkerView, ReferenceView view)
  {
    super(aHeapWalkerView);
    this.references = references;
    this.view = view;

    // A TreeSet sorts and removes duplicates, so the sources must be mutually comparable;
    // directions.size() is the number of distinct types.
    directions = new TreeSet();
    for (Iterator iterator = references.iterator(); iterator.hasNext();) {
      TreeSelectionHelper helper = (TreeSelectionHelper) iterator.next();
      directions.add(helper.getSource());
    }
  }

  protected abstract String getTitlePrefix();

  @Override
  protected String getTitle()
  {
    StringBuilder sb = new StringBuilder(getTitlePrefix());
    // Example with prefix "Retained items of ": one reference gives the prefix plus the singular
    // label; several of one type give "multiple " plus the plural label; mixed types or an empty
    // list give "multiple references".
    if (references.size() == 1) {
      appendName(((ReferenceType) directions.first()).getLabel(false), sb);
    }
    else {
      sb.append("multiple ");
      if (directions.size() == 1) {
        sb.append(((ReferenceType) directions.first()).getLabel(true));
      }
      else {
        sb.append("references");
      }
    }

    if (view != null) {
      sb.append(" in the ");
      sb.append(view.toString().toLowerCase());
    }

    return sb.toString();
  }

  private void appendName(String s1, StringBuilder sb)
  {
    // Capitalises only when the prefix is empty, as with ReferencesSection, so the title starts
    // upper case.
    if (sb.length() == 0) {
      sb.append(StringUtils.capitalize(s1));
    }
    else {
      sb.append(s1);
    }
  }

  @Override
  protected void buildContent(JPanel panel)
  {
    table = new ReferenceChainTable(this, panel, references, "Reference chain");
  }

  @Override
  protected void writeDetailHtml(PrintWriter printWriter, File file)
  {
    table.writeHtml(printWriter, file);
  }

  @Override
  protected void addXmlAttributes(Element element)
  {
    super.addXmlAttributes(element);
    if (view != null) {
      element.setAttribute("view", view.getKey());
    }
    // "mixed" covers both several types and no references at all.
    element.setAttribute("referenceDirection", directions.size() == 1 ? ((ReferenceType) directions.first()).getXmlValue() : "mixed");
  }

  @Override
  protected void addXmlChildren(Element element)
  {
    super.addXmlChildren(element);
    for (Iterator iterator = references.iterator(); iterator.hasNext();) {
      TreeSelectionHelper treeSelectionHelper = (TreeSelectionHelper) iterator.next();
      Element referenceChainElement = new Element("referenceChain");
      for (Iterator iterator2 = treeSelectionHelper.getPathNodes().iterator(); iterator2.hasNext();) {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) iterator2.next();
        // Path nodes that are not SettingsProvider are left out of the chain element; all must be
        // DefaultMutableTreeNode or the cast throws.
        if (treeNode instanceof SettingsProvider) {
          addXmlItem((SettingsProvider) treeNode, referenceChainElement);
        }
      }
      element.addContent(referenceChainElement);
    }
  }
}
